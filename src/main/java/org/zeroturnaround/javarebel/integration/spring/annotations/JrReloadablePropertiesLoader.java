package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.util.Properties;

/**
 * A properties loader that can read its properties again.
 */
public interface JrReloadablePropertiesLoader {

  /**
   * Reads the properties again and returns the newly read values.
   */
  Properties __reload();

}
