package org.springframework.beans;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * Reloads the beans of @Configuration classes for the bean reloader. This base class only
 * re-wires queued beans and destroys beans with their dependants; the Spring 3 subclass re-runs
 * the configuration class post-processor. A new instance becomes the one in
 * ConfigurationReloaderHolder.
 */
public class JrConfigurationReloader {

  /**
   * Remembers the beans already visited by one recursive destruction.
   */
  public static class CycleDetector {
    /**
     * Names of the beans seen during one destruction; start each destruction with a new detector.
     */
    private final Set<String> visited = new HashSet<String>();

    boolean visit(String beanName) {
      // False when the bean was seen before, so a cycle of dependants ends the recursion instead
      // of looping.
      return visited.add(beanName);
    }
  }

  public JrConfigurationReloader() {
    // Every new instance registers itself, so the most recently constructed reloader is the one in
    // the holder.
    ConfigurationReloaderHolder.setInstance(this);
  }

  /**
   * @return true if @Configuration beans were taken from the queue to be rebuilt
   */
  public boolean prepareRunPostProcessor(JrBeanReloader reloader, JrDefaultListableBeanFactory bf) {
    // This base class takes nothing from the queue.
    return false;
  }

  public void runPostProcessor(JrBeanReloader reloader, JrDefaultListableBeanFactory bf) {
    // Here the post-processor step only re-wires the beans queued for autowiring.
    reloader.processNeedsAutowire();
  }

  public void lifecycleStart(JrDefaultListableBeanFactory bf) {
  }

  public void beansChanged(JrDefaultListableBeanFactory bf, Collection<String> names) {
  }

  public void checkForRemovedBeanConfiguration(JrDefaultListableBeanFactory bf, String beanName, RootBeanDefinition bd) {
  }

  /**
   * Destroys the bean after the beans that depend on it.
   *
   * @return false if the bean was visited already or is kept
   */
  protected boolean destroyBeansRecursively(JrDefaultListableBeanFactory bf, String name, CycleDetector cycleDetector) {
    if (!cycleDetector.visit(name))
      return false;
    // Dependants go first. They are visited even when this bean turns out not to be a singleton or
    // is kept.
    destroyDependentBeansRecursively(bf, name, cycleDetector);
    if (!bf.containsSingleton(name) || !shouldDestroySingleton(bf.getSingleton(name)))
      return false;
    JrBeanReloader.jrDestroySingleton(bf, name);
    // the merged definition caches the resolved arguments, and Spring registers a dependant only
    // when it resolves them, so the bean is rebuilt from a fresh one
    bf.jrRemoveMergedBeanDefinition(name);
    return true;
  }

  protected void destroyDependentBeansRecursively(JrDefaultListableBeanFactory bf, String name, CycleDetector cycleDetector) {
    String[] dependents = bf.getDependentBeans(name);
    for (int i = 0; i < dependents.length; i++) {
      destroyBeansRecursively(bf, dependents[i], cycleDetector);
    }
  }

  /**
   * Hook for subclasses to keep a singleton by returning false; here every singleton is destroyed.
   */
  protected boolean shouldDestroySingleton(Object bean) {
    return true;
  }

}
