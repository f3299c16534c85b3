/*
 * Reads and writes an MBean registration behaviour as a plain int ordinal.
 */
package org.zeroturnaround.javarebel.integration.spring;

public interface JrMBeanRegistrationSupport {
  public int jrGetRegistrationBehavior();

  public void jrSetRegistrationBehavior(int behaviorOrdinal);
}
