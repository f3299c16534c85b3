package org.springframework.beans;

import java.lang.annotation.Annotation;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

public interface JrDefaultListableBeanFactory extends ConfigurableListableBeanFactory, BeanDefinitionRegistry {

  boolean isPreInstantiateSingletonsCalled();

  JrBeanFactoryData getBeanFactoryData();

  Object getBeanFactoryLock();

  /**
   * While this is true, class events are ignored unless the current thread holds
   * getBeanFactoryLock().
   */
  boolean isLocked();

  /**
   * Drops the merged definition of the bean, so the next lookup merges it again.
   */
  void jrRemoveMergedBeanDefinition(String beanName);

  void jrRemoveBeanDefinition(String beanName);

  /**
   * The reloader of this factory, created with it.
   */
  JrBeanReloader getReloader();

  Annotation jrFindAnnotationOnBean(String beanName, Class<? extends Annotation> annotationType);

  /**
   * The lifecycle processor of the application context that owns this factory, or null.
   */
  Object jrGetLifecycleProcessor();

}
