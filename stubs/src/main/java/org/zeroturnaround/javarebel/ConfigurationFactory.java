// Stand-in for the agent SDK's configuration: settings are Java system properties; the check
// interval (ms) is rebel.check_interval, 1000 by default.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public String getProperty(String key) {
    return System.getProperty(key);
  }

  /** False when unset. */
  public boolean getBoolean(String key) {
    return Boolean.parseBoolean(System.getProperty(key));
  }

  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 1000);
  }
}
