package org.zeroturnaround.javarebel.integration.spring;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.spring.annotations.ComponentScanExecutorWrapper;
import org.zeroturnaround.javarebel.integration.support.AtomicBoolean;

/**
 * Holds the data kept for a
 * <pre><code>
 * org.springframework.beans.factory.support.DefaultListableBeanFactory
 * </code></pre>
 * instance
 */
public class BeanFactoryData {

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

  public BeanFactoryData() {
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

}
