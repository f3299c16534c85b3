/*
 * Spring 2 context reloader that logs its creation and keeps beans implementing Spring's Lifecycle
 * out of singleton destruction.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import org.springframework.beans.JrConfigurationReloader;
import org.springframework.context.Lifecycle;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ConfigurationReloaderSpring2 extends JrConfigurationReloader {
  
  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Spring-Context");
  
  public ConfigurationReloaderSpring2() {
    LOG.info("Initialized context reloader: {}", this.getClass().getName());
  }
  
  /**
   * Returns false for Lifecycle beans, so they survive a reload, and true for every other bean.
   */
  protected boolean shouldDestroySingleton(Object bean) {
    return !Lifecycle.class.isInstance(bean);
  }
  
}
