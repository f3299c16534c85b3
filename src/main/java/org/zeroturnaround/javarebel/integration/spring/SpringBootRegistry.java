/*
 * Keeps, for each bean factory, the names of beans that had configuration properties bound, and
 * queues them again for autowiring when asked. A static identity map holds one registry per
 * factory, created lazily under the class lock. Registering adds a name to that registry's set.
 * autowire and autowireAll walk the set of one registry or of all registries and pass each name to
 * the factory's reloader. Names are never removed, so a bean is queued on every later pass.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SpringBootRegistry {
  private static Logger log = LoggerFactory.getLogger("Spring-Boot");
  /**
   * Identity keys mean two factories that are equal() but distinct objects still get separate
   * registries.
   */
  private static Map factories = new IdentityHashMap();
  private JrDefaultListableBeanFactory factory;
  private Set names = new HashSet();

  private SpringBootRegistry(JrDefaultListableBeanFactory factory) {
    this.factory = factory;
  }

  private static synchronized SpringBootRegistry getInstance(JrDefaultListableBeanFactory factory) {
    SpringBootRegistry reg = (SpringBootRegistry)factories.get(factory);
    if (reg == null) {
      reg = new SpringBootRegistry(factory);
      factories.put(factory, reg);
    }

    return reg;
  }

  public static synchronized void registerForReloadOnPropertyChange(JrDefaultListableBeanFactory factory, String beanName) {
    SpringBootRegistry reg = getInstance(factory);

    // The lock order here is class then instance, the same as autowireAll. autowire takes the
    // instance lock only after getInstance has released the class lock.
    synchronized (reg) {
      // Because names is a set, a bean bound several times is queued once per autowire pass.
      reg.names.add(beanName);
    }
  }

  public static void autowire(JrDefaultListableBeanFactory factory) {
    getInstance(factory).autowireInstance();
  }

  public static synchronized void autowireAll() {
    Iterator it = factories.values().iterator();
    while (it.hasNext()) {
      SpringBootRegistry registry = (SpringBootRegistry)it.next();
      registry.autowireInstance();
    }
  }

  public synchronized void autowireInstance() {
    Iterator it = names.iterator();
    log.trace("Queuing beans for autowire: {}", names);
    while (it.hasNext()) {
      String name = (String)it.next();
      factory.getReloader().addNeedsAutowire(name);
    }
  }
}
