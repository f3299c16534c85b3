package org.springframework.beans;

/**
 * A properties loader whose cached properties can be read again in place.
 */
public interface JrReloadablePropertiesLoader {

  /**
   * Reads the properties again into the loader's own cache; nothing is returned.
   */
  void __reload();

}
