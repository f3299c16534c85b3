// Stand-in for the agent SDK's integration services: registers bytecode processors with the host
// agent's transformer, keeps cache cleaners (cleared on every class reload), loader registrations
// and loader destruction listeners (nothing destroys loaders here).
package org.zeroturnaround.javarebel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.host.Agent;

public class Integration {
  /** Read by ReloaderFactory after each reload. */
  static final List<WeakReference<CacheCleaner>> cacheCleaners = new CopyOnWriteArrayList<WeakReference<CacheCleaner>>();
  private final Map<ClassLoader, ClassResourceSource> registeredLoaders = Collections.synchronizedMap(new WeakHashMap<ClassLoader, ClassResourceSource>());
  private final Map<ClassLoader, List<ClassLoaderDestructionListener>> destructionListeners =
      Collections.synchronizedMap(new WeakHashMap<ClassLoader, List<ClassLoaderDestructionListener>>());

  Integration() {
  }

  /** Runs the processor on the named class when a loader that sees cl (cl or a child) defines it. */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    Agent.addProcessor(cl, new String[] {className}, processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    Agent.addProcessor(cl, classNames, processor);
  }

  /** Runs the processor (held weakly) on every class defined from now on; the flag is not used. */
  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean flag) {
    Agent.addProcessor(processor);
  }

  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    if (cl == null) return;
    synchronized (destructionListeners) {
      List<ClassLoaderDestructionListener> list = destructionListeners.get(cl);
      if (list == null) destructionListeners.put(cl, list = new ArrayList<ClassLoaderDestructionListener>());
      list.add(listener);
    }
  }

  /** The agent adds no resource folders of its own, so there are none. */
  public Enumeration findRebelResources(ClassLoader cl, String path) {
    return Collections.emptyEnumeration();
  }

  /** The loader's own resources for path (the system loader's for null). */
  public Enumeration<URL> getTransparentResources(ClassLoader cl, String path) {
    try {
      return (cl != null ? cl : ClassLoader.getSystemClassLoader()).getResources(path);
    }
    catch (IOException e) {
      LoggerFactory.getInstance().error(e);
      return null;
    }
  }

  public void addCacheCleaner(CacheCleaner cleaner) {
    cacheCleaners.add(new WeakReference<CacheCleaner>(cleaner));
  }

  public void registerClassLoader(ClassLoader cl, ClassResourceSource crs) {
    registeredLoaders.put(cl, crs);
  }

  /** This agent generates and manages no classes of its own, so none is found: the loader defines the class itself. */
  public Class findReloadableClass(ClassLoader cl, String name) {
    return null;
  }
}
