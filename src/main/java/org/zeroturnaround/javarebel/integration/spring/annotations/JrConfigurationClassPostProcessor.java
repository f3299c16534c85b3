package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.util.Collection;

/**
 * Facade to JR method for {@link org.springframework.context.annotation.ConfigurationClassPostProcessor}.
 */
public interface JrConfigurationClassPostProcessor {
  /**
   * Receives the names of beans the reloader destroyed or changed.
   */
  void beansChanged(Collection<String> names);
}
