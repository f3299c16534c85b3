package org.springframework.beans;

/**
 * A bean definition that knows whether it came from a component scan.
 */
public interface JrBeanDefinition {

  boolean isScanned();

  void setScanned(boolean scanned);

}
