// Stand-in for the agent SDK's weak helpers: weak sets, and forwarding listener wrappers that hold
// their target weakly and do nothing once it is collected.
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.RequestListener;

public class WeakUtil {

  public static Set createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap());
  }

  public static Set createWeakIdentityHashSet() {
    return Collections.newSetFromMap(new WeakIdentityHashMap());
  }

  public static RequestListener weak(RequestListener target) {
    final WeakReference<RequestListener> ref = new WeakReference<RequestListener>(target);
    return new RequestListener() {
      public void beforeRequest() {
        RequestListener l = ref.get();
        if (l != null) l.beforeRequest();
      }

      public void requestFinally() {
        RequestListener l = ref.get();
        if (l != null) l.requestFinally();
      }

      public int priority() {
        RequestListener l = ref.get();
        return l != null ? l.priority() : 0;
      }

      public boolean rawRequest(Object request, Object response) {
        RequestListener l = ref.get();
        return l != null && l.rawRequest(request, response);
      }

      public boolean rawRequest(Object request, Object response, Object dispatcher) {
        RequestListener l = ref.get();
        return l != null && l.rawRequest(request, response, dispatcher);
      }
    };
  }

  public static FileEventListener weak(FileEventListener target) {
    final WeakReference<FileEventListener> ref = new WeakReference<FileEventListener>(target);
    return new FileEventListener() {
      public void onFileAdd(File file) {
        FileEventListener l = ref.get();
        if (l != null) l.onFileAdd(file);
      }

      public void onFileChange(File file) {
        FileEventListener l = ref.get();
        if (l != null) l.onFileChange(file);
      }

      public void onFileRemove(File file) {
        FileEventListener l = ref.get();
        if (l != null) l.onFileRemove(file);
      }
    };
  }

  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener target) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<ClassLoaderDestructionListener>(target);
    return new ClassLoaderDestructionListener() {
      public void onDestroy(ClassLoader cl) {
        ClassLoaderDestructionListener l = ref.get();
        if (l != null) l.onDestroy(cl);
      }
    };
  }

  public static ClassEventListener weakCEL(ClassEventListener target) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(target);
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        ClassEventListener l = ref.get();
        if (l != null) l.onClassEvent(eventType, klass);
      }

      public int priority() {
        ClassEventListener l = ref.get();
        return l != null ? l.priority() : PRIORITY_DEFAULT;
      }
    };
  }
}
