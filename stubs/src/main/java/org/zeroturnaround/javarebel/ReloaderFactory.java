// Stand-in for the agent SDK's reloader, and for the host agent's class reload engine:
// checkAndReload redefines a class whose .class file (a file: URL) is newer than when it was
// loaded or last reloaded, then clears cache cleaners and calls the class event listeners,
// highest priority() first.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.host.Agent;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ReloaderFactory {
  private static final ReloaderFactory INSTANCE = new ReloaderFactory();
  /** The event type passed to listeners: the class was redefined. */
  private static final int EVENT_RELOADED = 1;
  private static final Logger log = LoggerFactory.getInstance();

  private final List<WeakReference> listeners = new CopyOnWriteArrayList<WeakReference>();
  private final Map<Class, List<ClassEventListener>> classListeners = Collections.synchronizedMap(new WeakHashMap<Class, List<ClassEventListener>>());

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  /** The listener (a ClassEventListener) is held weakly and dropped once cleared. */
  public void addClassReloadListener(WeakReference listenerRef) {
    listeners.add(listenerRef);
  }

  /** Called only for events about klass. */
  public void addClassReloadListener(Class klass, ClassEventListener listener) {
    synchronized (classListeners) {
      List<ClassEventListener> list = classListeners.get(klass);
      if (list == null) classListeners.put(klass, list = new CopyOnWriteArrayList<ClassEventListener>());
      list.add(listener);
    }
  }

  public void removeClassReloadListener(WeakReference listenerRef) {
    listeners.remove(listenerRef);
  }

  /** True if the class file is a file on disk that the agent can redefine the class from. */
  public boolean isReloadableClass(Class klass) {
    Instrumentation inst = Agent.getInstrumentation();
    return inst != null && inst.isModifiableClass(klass) && classFile(klass) != null;
  }

  /** Reloads the class now if its class file is newer, and fires the class events; true if reloaded. */
  public boolean checkAndReload(Class klass) {
    Instrumentation inst = Agent.getInstrumentation();
    File file = klass == null || inst == null ? null : classFile(klass);
    if (file == null) return false;
    ClassLoader cl = klass.getClassLoader();
    synchronized (this) {
      long modified = file.lastModified();
      Long known = Agent.getClassFileTime(cl, klass.getName());
      Agent.setClassFileTime(cl, klass.getName(), modified);
      if (known == null || modified <= known) return false;
      try {
        inst.redefineClasses(new ClassDefinition(klass, Files.readAllBytes(file.toPath())));
      }
      catch (Throwable e) {
        log.error("Could not reload class " + klass.getName() + " from " + file, e);
        return false;
      }
    }
    log.echo("Reloaded class " + klass.getName());
    fireReloaded(klass);
    return true;
  }

  private void fireReloaded(Class klass) {
    for (WeakReference<CacheCleaner> ref : Integration.cacheCleaners) {
      CacheCleaner cleaner = ref.get();
      if (cleaner == null) {
        Integration.cacheCleaners.remove(ref);
        continue;
      }
      try {
        cleaner.jrClearCache();
      }
      catch (Throwable e) {
        log.error(e);
      }
    }
    List<ClassEventListener> targets = new ArrayList<ClassEventListener>();
    for (WeakReference ref : listeners) {
      Object l = ref.get();
      if (l == null) listeners.remove(ref);
      else targets.add((ClassEventListener) l);
    }
    List<ClassEventListener> scoped = classListeners.get(klass);
    if (scoped != null) targets.addAll(scoped);
    Collections.sort(targets, new Comparator<ClassEventListener>() {
      public int compare(ClassEventListener a, ClassEventListener b) {
        return Integer.compare(b.priority(), a.priority());
      }
    });
    for (ClassEventListener l : targets) {
      try {
        l.onClassEvent(EVENT_RELOADED, klass);
      }
      catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private static File classFile(Class klass) {
    ClassLoader cl = klass.getClassLoader();
    URL url = cl == null ? null : cl.getResource(klass.getName().replace('.', '/') + ".class");
    return url != null && ResourceUtils.isFileURL(url) ? ResourceUtils.getFile(url) : null;
  }
}
