package org.zeroturnaround.javarebel.integration.spring;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public interface JrDefaultListableBeanFactory extends ConfigurableListableBeanFactory {

  boolean isPreInstantiateSingletonsCalled();

  BeanFactoryData getBeanFactoryData();

  Object getBeanFactoryLock();

  /**
   * While this is true, class events are ignored unless the current thread holds
   * getBeanFactoryLock().
   */
  boolean isLocked();

  void removeMergedBeanDefinition(String beanName, BeanDefinition def);

}
