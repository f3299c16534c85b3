/*
 * Interface through which a scanning component provider receives its monitored-class directory
 * manager.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

public interface JrClassPathScanningCandidateComponentProvider {

  void setMonitoredClasses(ClassPathScanningDirManager manager);

}
