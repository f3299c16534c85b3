// Stand-in for the host agent: premain loads the plug-in named in the agent argument and, if its
// dependencies are there, calls preinit; the ClassFileTransformer runs the registered bytecode
// processors on every class defined or redefined; the agent also records the class file times
// that class reloading compares against, and fires request cycles to the request listeners.
package org.zeroturnaround.javarebel.host;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class Agent implements ClassFileTransformer {
  /** Kept by RequestIntegrationFactory; fired by fireBeforeRequest/fireRequestFinally. */
  public static final List<RequestListener> REQUEST_LISTENERS = new CopyOnWriteArrayList<RequestListener>();

  private static final Logger log = LoggerFactory.getInstance();
  private static volatile Instrumentation instrumentation;
  /** Dotted class name -> processors registered for it, in registration order. */
  private static final Map<String, List<Registration>> processors = new ConcurrentHashMap<String, List<Registration>>();
  private static final List<WeakReference<ClassBytecodeProcessor>> allClassProcessors = new CopyOnWriteArrayList<WeakReference<ClassBytecodeProcessor>>();
  /** Defining loader -> dotted class name -> lastModified of the class file the class was defined from. */
  private static final Map<ClassLoader, Map<String, Long>> classFileTimes = new WeakHashMap<ClassLoader, Map<String, Long>>();
  private static final ThreadLocal<Set<String>> inProgress = new ThreadLocal<Set<String>>() {
    protected Set<String> initialValue() {
      return new HashSet<String>();
    }
  };

  private static final class Registration {
    final ClassLoader loader;
    final ClassBytecodeProcessor processor;

    Registration(ClassLoader loader, ClassBytecodeProcessor processor) {
      this.loader = loader;
      this.processor = processor;
    }
  }

  public static void premain(String args, Instrumentation inst) {
    instrumentation = inst;
    inst.addTransformer(new Agent(), false);
    if (args == null || args.trim().isEmpty()) {
      log.echo("No plug-in named in the agent argument: nothing to initialise");
      return;
    }
    try {
      ClassLoader cl = ClassLoader.getSystemClassLoader();
      Plugin plugin = (Plugin) Class.forName(args.trim(), true, cl).getDeclaredConstructor().newInstance();
      String name = plugin.getName() + " (" + plugin.getId() + ")";
      if (plugin.checkDependencies(cl, resourceSource(cl))) {
        plugin.preinit();
        log.echo(name + " plug-in initialised");
      }
      else {
        log.echo(name + " plug-in inactive: the classes it needs (Spring) were not found");
      }
    }
    catch (Throwable e) {
      log.error("Could not start plug-in " + args, e);
    }
  }

  /** Null unless started as an agent. */
  public static Instrumentation getInstrumentation() {
    return instrumentation;
  }

  public static void addProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String name : classNames) {
      synchronized (processors) {
        List<Registration> list = processors.get(name);
        if (list == null) processors.put(name, list = new CopyOnWriteArrayList<Registration>());
        list.add(new Registration(cl, processor));
      }
    }
  }

  /** A processor for every class, held weakly. */
  public static void addProcessor(ClassBytecodeProcessor processor) {
    allClassProcessors.add(new WeakReference<ClassBytecodeProcessor>(processor));
  }

  public static Long getClassFileTime(ClassLoader cl, String className) {
    synchronized (classFileTimes) {
      Map<String, Long> times = classFileTimes.get(cl);
      return times == null ? null : times.get(className);
    }
  }

  public static void setClassFileTime(ClassLoader cl, String className, long time) {
    synchronized (classFileTimes) {
      Map<String, Long> times = classFileTimes.get(cl);
      if (times == null) classFileTimes.put(cl, times = new HashMap<String, Long>());
      times.put(className, time);
    }
  }

  public static void fireBeforeRequest() {
    for (RequestListener l : requestListenersByPriority()) {
      try {
        l.beforeRequest();
      }
      catch (Throwable e) {
        log.error(e);
      }
    }
  }

  public static void fireRequestFinally() {
    for (RequestListener l : requestListenersByPriority()) {
      try {
        l.requestFinally();
      }
      catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private static List<RequestListener> requestListenersByPriority() {
    List<RequestListener> result = new ArrayList<RequestListener>(REQUEST_LISTENERS);
    Collections.sort(result, new Comparator<RequestListener>() {
      public int compare(RequestListener a, RequestListener b) {
        return Integer.compare(b.priority(), a.priority());
      }
    });
    return result;
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (internalName == null) return null;
    try {
      String className = internalName.replace('/', '.');
      if (redefined == null) recordClassFileTime(loader, internalName, className, pd);
      List<Registration> named = processors.get(className);
      if (named == null && allClassProcessors.isEmpty()) return null;
      Set<String> active = inProgress.get();
      if (!active.add(className)) return null;
      try {
        byte[] result = bytes;
        if (named != null) {
          for (Registration r : named) {
            if (sees(r.loader, loader)) result = run(r.processor, loader, className, result);
          }
          if (result != bytes) log.info("Processed " + className);
        }
        for (WeakReference<ClassBytecodeProcessor> ref : allClassProcessors) {
          ClassBytecodeProcessor p = ref.get();
          if (p == null) allClassProcessors.remove(ref);
          else result = run(p, loader, className, result);
        }
        return result == bytes ? null : result;
      }
      finally {
        active.remove(className);
      }
    }
    catch (Throwable e) {
      log.error("Transforming " + internalName + " failed", e);
      return null;
    }
  }

  /** Whether a processor registered with registered applies to a class defined by defining. */
  private static boolean sees(ClassLoader registered, ClassLoader defining) {
    if (registered == null) return true;
    for (ClassLoader l = defining; l != null; l = l.getParent()) {
      if (l == registered) return true;
    }
    return false;
  }

  /** A failing processor is logged, and the class goes on as it was before that processor. */
  private static byte[] run(ClassBytecodeProcessor processor, ClassLoader loader, String className, byte[] bytes) {
    try {
      byte[] result = processor.process(loader, className, bytes);
      return result != null ? result : bytes;
    }
    catch (Throwable e) {
      log.error("Processor " + processor.getClass().getName() + " failed on " + className + "; that processor's changes are left out", e);
      return bytes;
    }
  }

  /** For classes defined from a class file in a directory. */
  private static void recordClassFileTime(ClassLoader loader, String internalName, String className, ProtectionDomain pd) {
    CodeSource cs = pd == null ? null : pd.getCodeSource();
    URL location = cs == null ? null : cs.getLocation();
    if (loader == null || !ResourceUtils.isFileURL(location) || !location.getPath().endsWith("/")) return;
    long time = new File(ResourceUtils.getFile(location), internalName + ".class").lastModified();
    if (time > 0) setClassFileTime(loader, className, time);
  }

  /** The loader's resources as a ClassResourceSource. */
  private static ClassResourceSource resourceSource(final ClassLoader cl) {
    return new ClassResourceSource() {
      public Resource getClassResource(String className) {
        return getLocalResource(className.replace('.', '/') + ".class");
      }

      public Resource getLocalResource(String name) {
        return ResourceUtil.asResource(cl.getResource(name));
      }

      public Resource[] getLocalResources(String name) {
        List<Resource> result = new ArrayList<Resource>();
        try {
          for (Enumeration<URL> e = cl.getResources(name); e.hasMoreElements();) result.add(ResourceUtil.asResource(e.nextElement()));
        }
        catch (IOException e) {
          log.error(e);
        }
        return result.toArray(new Resource[0]);
      }
    };
  }
}
