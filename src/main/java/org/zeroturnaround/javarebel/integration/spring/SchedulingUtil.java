/*
 * Keeps, per bean name, the bean instances that have passed initialization. When bean definitions
 * are being reloaded, it runs the given post-processor's destruction callback on the older
 * instances of that name before it records the new one. Each name's instances are held in an
 * identity-keyed set backed by WeakIdentityHashMap.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class SchedulingUtil {
  
  private static final Logger jrLogger = LoggerFactory.getLogger("Spring");
  
  /**
   * Maps a bean name to its recorded instances; a name's set is created the first time that name
   * is seen.
   */
  private final Map<String, Collection<Object>> beansByName = Collections.synchronizedMap(new HashMap<String, Collection<Object>>());
  
  private final DestructionAwareBeanPostProcessor processor;
  
  public SchedulingUtil(DestructionAwareBeanPostProcessor processor) {
    this.processor = processor;
  }
  
  
  public void postProcessAfterInitializationCallback(Object bean, String beanName) {
    Collection<Object> beans = beansByName.get(beanName);
    if (beans == null) {
      beans = Collections.synchronizedCollection(Collections.newSetFromMap(new WeakIdentityHashMap<Object, Boolean>())); 
      beansByName.put(beanName, beans);
    }
    // During a reload every recorded instance gets postProcessBeforeDestruction, and then the set
    // is emptied. For example, if 2 old instances are recorded, both are cleaned up and afterwards
    // the set holds only the new bean.
    if (JrBeanReloader.isReloadingBeanDefinitions()) {
      jrLogger.info("Cleaning up " + beans.size() + " old Schedulings for {}", beanName);
      for (Object oldBean : beans) {
        processor.postProcessBeforeDestruction(oldBean, beanName);
      }
      beans.clear();
    } 
    // Outside a reload the set only grows, so every instance recorded since the last reload is
    // destroyed at the next one.
    beans.add(bean);
  }
}
