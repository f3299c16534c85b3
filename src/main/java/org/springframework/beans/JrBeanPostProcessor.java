package org.springframework.beans;

/**
 * A bean post-processor that tells whether it applied to the last bean it saw.
 */
public interface JrBeanPostProcessor {

  boolean jrIsEligible(Class c, Object bean, String beanName);

  /**
   * Called before a bean is reconfigured, so jrWasEligible covers only that bean.
   */
  void jrReset();

  boolean jrWasEligible();

}
