/*
 * Chooses the configuration reloader once, at class load: the Spring 3 variant when
 * ConfigurationClassPostProcessor is on the classpath, otherwise this class, whose
 * runPostProcessor does nothing.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import org.springframework.beans.JrConfigurationReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;

public class ConfigurationReloader extends JrConfigurationReloader {

  private static JrConfigurationReloader INSTANCE;
  static {
    try {
      Class.forName("org.springframework.context.annotation.ConfigurationClassPostProcessor");
      INSTANCE = new ConfigurationReloaderSpring3();
    } catch (ClassNotFoundException e) {
      INSTANCE = new ConfigurationReloader();
    }
  }

  public static JrConfigurationReloader getInstance() {
    return INSTANCE;
  }

  public void runPostProcessor(JrDefaultListableBeanFactory beanFactory) {
  }
}
