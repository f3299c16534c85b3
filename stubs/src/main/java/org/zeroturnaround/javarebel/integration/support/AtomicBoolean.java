// Stand-in for the agent SDK's AtomicBoolean: the JDK's one.
package org.zeroturnaround.javarebel.integration.support;

public class AtomicBoolean extends java.util.concurrent.atomic.AtomicBoolean {
  public AtomicBoolean(boolean initialValue) {
    super(initialValue);
  }
}
