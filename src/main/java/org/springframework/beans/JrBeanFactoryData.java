package org.springframework.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.spring.annotations.ComponentScanExecutorWrapper;
import org.zeroturnaround.javarebel.integration.spring.annotations.ScannedClassManager;
import org.zeroturnaround.javarebel.integration.spring.xml.XmlBeanDefinitionResource;
import org.zeroturnaround.javarebel.integration.support.AtomicBoolean;

/**
 * Holds the data kept for a
 * <pre><code>
 * org.springframework.beans.factory.support.DefaultListableBeanFactory
 * </code></pre>
 * instance
 */
public class JrBeanFactoryData {

  /**
   * Each getter below returns the live synchronized collection itself, so callers share it and
   * must synchronize on it while iterating.
   */
  private final List componentScanners = Collections.synchronizedList(new ArrayList());

  private final Map componentScanExecutors = Collections.synchronizedMap(new HashMap());

  private final AtomicBoolean scanInProgress = new AtomicBoolean(false);

  // for keeping track of changed XML beans
  private final Map monitoredXmls = Collections.synchronizedMap(new HashMap());

  // the time of the last component scan
  private volatile long lastComponentScan = 0;

  private final ScannedClassManager scannedClassManager = new ScannedClassManager();

  private volatile long lastXmlCheck = 0;

  /**
   * The XML resources being read, innermost last; null entries stand for untracked resources.
   */
  private final LinkedList resources = new LinkedList();

  // the @Bean method being invoked, and which config beans fetched or produced which beans
  private String currentConfigBean;
  /**
   * Only these maps are synchronized. Callers that share a value set have to guard it themselves.
   */
  private final Map<String, Set<String>> configBeanDependencies = Collections.synchronizedMap(new HashMap<String, Set<String>>());
  private final Map<String, Set<String>> configBeanFactories = Collections.synchronizedMap(new HashMap<String, Set<String>>());
  private final Map<String, String> configBeanToFactory = Collections.synchronizedMap(new HashMap<String, String>());

  // configuration class name to whether it was originally imported
  private final Map processedConfigurationClasses = Collections.synchronizedMap(new HashMap());

  // base package to its ClassPathScanningDirManager
  private final Map packagesToMonitoredClassesMap = Collections.synchronizedMap(new HashMap());

  // bean class name to the first name generated for it
  private final Map reuseBeanNames = Collections.synchronizedMap(new HashMap());

  public JrBeanFactoryData() {
  }

  public List getComponentScanners() {
    return componentScanners;
  }

  public AtomicBoolean getScanInProgress() {
    return scanInProgress;
  }

  public Map getMonitoredXmls() {
    return monitoredXmls;
  }

  public long getLastComponentScan() {
    return lastComponentScan;
  }

  public void setLastComponentScan(long lastComponentScan) {
    this.lastComponentScan = lastComponentScan;
  }

  /**
   * Only the first wrapper per spec is kept. Later calls with an equal spec are ignored, even if
   * they pass a different executor or context.
   */
  public void addExecutorWrapper(Object executor, Object spec, Object specificationContext) {
    // Spec is the map key, so its equals and hashCode decide which calls count as duplicates.
    if (!componentScanExecutors.containsKey(spec)) {
      ComponentScanExecutorWrapper executorWrapper = new ComponentScanExecutorWrapper(executor, spec, specificationContext);
      componentScanExecutors.put(spec, executorWrapper);
    }
  }

  /**
   * This is a live view backed by the synchronized map, so iterate over it while holding the map's
   * lock.
   */
  public Collection getComponentScanExecutors() {
    return componentScanExecutors.values();
  }

  public ScannedClassManager getScannedClassManager() {
    return scannedClassManager;
  }

  public long getLastXmlCheck() {
    return lastXmlCheck;
  }

  public void setLastXmlCheck(long lastXmlCheck) {
    this.lastXmlCheck = lastXmlCheck;
  }

  /**
   * Null when nothing is pushed, and also when the innermost pushed entry is null.
   */
  public synchronized XmlBeanDefinitionResource getCurrentResource() {
    return resources.isEmpty() ? null : (XmlBeanDefinitionResource) resources.getLast();
  }

  /**
   * The list is guarded by this object's monitor. Each push needs a matching popResource, or later
   * reads return a resource that is no longer being read.
   */
  public synchronized void pushResource(XmlBeanDefinitionResource resource) {
    resources.addLast(resource);
  }

  /**
   * LinkedList.removeLast throws NoSuchElementException when nothing was pushed.
   */
  public synchronized void popResource() {
    resources.removeLast();
  }

  /**
   * Returns the previous value, so the caller can restore it.
   */
  public synchronized String setCurrentConfigBean(String name) {
    String previous = currentConfigBean;
    currentConfigBean = name;
    return previous;
  }

  public synchronized String getCurrentConfigBean() {
    return currentConfigBean;
  }

  public Map<String, Set<String>> getConfigBeanDependencies() {
    return configBeanDependencies;
  }

  public Map<String, Set<String>> getConfigBeanFactories() {
    return configBeanFactories;
  }

  public Map<String, String> getConfigBeanToFactory() {
    return configBeanToFactory;
  }

  public Map getProcessedConfigurationClasses() {
    return processedConfigurationClasses;
  }

  public Map getPackagesToMonitoredClassesMap() {
    return packagesToMonitoredClassesMap;
  }

  /**
   * The first name generated for a bean class is kept, so a rescanned class keeps its earlier name.
   */
  public String getReuseBeanName(String beanClassName, String generatedName) {
    // The lookup and the put run under the map's own lock, so two threads asking for the same
    // class get the same name. For example, ("a.B", "b") returns "b", and a later ("a.B", "b2")
    // still returns "b".
    synchronized (reuseBeanNames) {
      String name = (String) reuseBeanNames.get(beanClassName);
      if (name == null) {
        reuseBeanNames.put(beanClassName, generatedName);
        name = generatedName;
      }
      return name;
    }
  }

}
