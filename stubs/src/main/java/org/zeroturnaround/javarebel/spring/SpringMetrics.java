// Stand-in for the agent SDK's Spring metrics: on when the system property rebel.metrics is true;
// counts functional bean registrations.
package org.zeroturnaround.javarebel.spring;

import java.util.concurrent.atomic.AtomicInteger;

public class SpringMetrics {
  private static final SpringMetrics METRICS = new SpringMetrics();
  private final AtomicInteger functionalRegistrations = new AtomicInteger();

  public static boolean isEnabled() {
    return Boolean.getBoolean("rebel.metrics");
  }

  public static SpringMetrics getMetrics() {
    return METRICS;
  }

  public void functionalRegisterBean(Class beanClass) {
    functionalRegistrations.incrementAndGet();
  }
}
