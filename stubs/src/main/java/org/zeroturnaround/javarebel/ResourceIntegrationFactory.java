// Stand-in for the agent SDK's resource integration, and for the host agent's file poller: one
// daemon thread polls every registered file or directory tree each check interval
// (ConfigurationFactory.getCheckInterval()) and reports added, changed and removed files.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceIntegrationFactory {
  private static final ResourceIntegrationFactory INSTANCE = new ResourceIntegrationFactory();
  private final List<Watch> watches = new CopyOnWriteArrayList<Watch>();
  private Thread poller;

  public static ResourceIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public boolean isEnabled() {
    return true;
  }

  /** Watches dir and everything below it; false if dir does not exist. */
  public boolean addFileListener(File dir, FileEventListener listener) {
    if (dir == null || listener == null || !dir.exists()) return false;
    watches.add(new Watch(dir, listener));
    synchronized (this) {
      if (poller == null) {
        poller = new Thread(new Runnable() {
          public void run() {
            poll();
          }
        }, "agent-file-poller");
        poller.setDaemon(true);
        poller.start();
      }
    }
    return true;
  }

  public void removeFileListener(FileEventListener listener) {
    for (Watch w : watches) {
      if (w.listener == listener) watches.remove(w);
    }
  }

  private void poll() {
    while (true) {
      try {
        Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
      }
      catch (InterruptedException e) {
        return;
      }
      for (Watch w : watches) {
        w.check();
      }
    }
  }

  private static final class Watch {
    final File root;
    final FileEventListener listener;
    Map<File, Long> snapshot;

    Watch(File root, FileEventListener listener) {
      this.root = root;
      this.listener = listener;
      this.snapshot = scan(root, new HashMap<File, Long>());
    }

    void check() {
      Map<File, Long> now = scan(root, new HashMap<File, Long>());
      try {
        for (Map.Entry<File, Long> e : now.entrySet()) {
          Long before = snapshot.get(e.getKey());
          if (before == null) listener.onFileAdd(e.getKey());
          else if (!before.equals(e.getValue())) listener.onFileChange(e.getKey());
        }
        for (File f : snapshot.keySet()) {
          if (!now.containsKey(f)) listener.onFileRemove(f);
        }
      }
      catch (Throwable e) {
        LoggerFactory.getInstance().error(e);
      }
      snapshot = now;
    }

    private static Map<File, Long> scan(File f, Map<File, Long> into) {
      if (!f.exists()) return into;
      into.put(f, f.lastModified());
      File[] children = f.listFiles();
      if (children != null) {
        for (File c : children) scan(c, into);
      }
      return into;
    }
  }
}
