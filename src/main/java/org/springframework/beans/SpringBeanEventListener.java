package org.springframework.beans;

/**
 * Something that can react to changes in Spring beans.
 */
public interface SpringBeanEventListener {

  /**
   * Beans may have changed.
   */
  void beansMayHaveChanged();

}
