package org.springframework.core.annotation;

import org.zeroturnaround.javarebel.integration.spring.annotations.AnnotationBeanDefinitionManager;

public class JrScannerManager {

  /**
   * True on the thread that re-runs the component scans of a bean factory.
   */
  public static boolean isScanning() {
    // Delegates to AnnotationBeanDefinitionManager, which keeps the scanning flag.
    return AnnotationBeanDefinitionManager.isScanning();
  }

}
