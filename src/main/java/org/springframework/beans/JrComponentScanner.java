package org.springframework.beans;

/**
 * Repeats one component scan of a bean factory when its bean definitions are reloaded.
 */
public interface JrComponentScanner {

  /**
   * What identifies this scan.
   */
  Object getSpec();

  /**
   * Runs the same scan again; any exception is left to the caller.
   */
  void scan() throws Exception;

}
