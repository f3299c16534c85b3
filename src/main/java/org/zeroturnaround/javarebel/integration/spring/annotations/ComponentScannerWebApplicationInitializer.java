/*
 * Keeps a Spring classpath scanner and its base packages, and re-scans those same packages each
 * time scan is called. getSpec exposes the package array as this scanner's description. The
 * constructor logs the packages and scanner identity once.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import org.springframework.beans.JrComponentScanner;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * This scanner implementation re-scans the given base packages with the given scanner.
 */
public class ComponentScannerWebApplicationInitializer implements JrComponentScanner {
  private static final Logger jrLogger = LoggerFactory.getLogger("Spring");

  private ClassPathBeanDefinitionScanner scanner;
  private String[] basePackages;

  public ComponentScannerWebApplicationInitializer(ClassPathBeanDefinitionScanner scanner, String[] basePackages) {
    this.scanner = scanner;
    this.basePackages = basePackages;
    jrLogger.info("Will be scanning packages {} by {}", basePackages, MiscUtil.identityToString(scanner));
  }

  /**
   * Returns the same array given to the constructor.
   */
  public Object getSpec() {
    return basePackages;
  }

  public void scan() throws Exception {
    // The count of registered beans returned by scan is discarded.
    scanner.scan(basePackages);
  }
}
