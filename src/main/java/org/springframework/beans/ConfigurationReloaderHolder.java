package org.springframework.beans;

/**
 * Holds the configuration reloader that the bean reloaders drive.
 */
public class ConfigurationReloaderHolder {

  private static volatile JrConfigurationReloader instance;

  public static void setInstance(JrConfigurationReloader reloader) {
    instance = reloader;
  }

  /**
   * Null until setInstance is called; reloads then skip the configuration steps.
   */
  public static JrConfigurationReloader getInstance() {
    return instance;
  }

}
