package org.zeroturnaround.javarebel.integration.spring.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * A singleton together with the merged definition it was built from.
 */
public class BeanWithDefinition {

  private final RootBeanDefinition beanDefinition;

  private final Object bean;

  /**
   * Both references are kept as given; neither is checked for null.
   */
  public BeanWithDefinition(RootBeanDefinition beanDefinition, Object bean) {
    this.beanDefinition = beanDefinition;
    this.bean = bean;
  }

  public Object getBean() {
    return bean;
  }

}
