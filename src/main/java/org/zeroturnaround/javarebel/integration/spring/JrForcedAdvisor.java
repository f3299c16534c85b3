/*
 * Declares one boolean check that implementers answer for each given target class.
 */
package org.zeroturnaround.javarebel.integration.spring;

public interface JrForcedAdvisor {
  boolean jrShouldApplyTo(Class<?> targetClass);
}
