package org.springframework.beans;

import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.spring.beans.BeanWithDefinition;

/**
 * Handles a changed class taken from the reloader's queue (see JrBeanReloader.processQueue).
 */
public interface JrBeanProcessor {

  /**
   * @return true if the class was handled; false after adding it to processLater, which leaves it
   *         for the normal reload pass
   */
  boolean reprocess(Class<?> klass, Map<String, BeanWithDefinition> singletonsForClass, Set<Class<?>> processLater);

}
