package org.springframework.beans;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.zeroturnaround.javarebel.Logger;

/**
 * Told of each bean that a reload of bean definitions created again.
 */
public interface JrBeanCreationListener {

  boolean isApplicable(Object bean);

  /**
   * Called only when isApplicable returned true for the re-created singleton.
   */
  void process(Object bean, DefaultListableBeanFactory factory);

  Logger getLogger();

}
