package org.zeroturnaround.javarebel.integration.spring.annotations;

import org.zeroturnaround.javarebel.integration.spring.JrDefaultListableBeanFactory;

public class ConfigurationReloader {

  private static ConfigurationReloader INSTANCE;
  static {
    try {
      // The Spring 3 subclass is chosen only when ConfigurationClassPostProcessor is on the
      // classpath. Otherwise runPostProcessor does nothing.
      Class.forName("org.springframework.context.annotation.ConfigurationClassPostProcessor");
      INSTANCE = new ConfigurationReloaderSpring3();
    } catch (ClassNotFoundException e) {
      INSTANCE = new ConfigurationReloader();
    }
  }

  public static ConfigurationReloader getInstance() {
    return INSTANCE;
  }

  public void runPostProcessor(JrDefaultListableBeanFactory beanFactory) {
  }
}
