// Stand-in for the agent SDK's directory watcher: compares snapshots (relative path -> lastModified)
// of the accepted files under one directory; the first snapshot is taken by make.
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirWatcher implements Watcher {
  private final File dir;
  private final PathFilter filter;
  private Map<String, Long> snapshot;

  private DirWatcher(File dir, PathFilter filter) {
    this.dir = dir;
    this.filter = filter;
    this.snapshot = scan();
  }

  public static Watcher make(File dir, PathFilter filter) {
    return new DirWatcher(dir, filter);
  }

  public synchronized Collection<String> getAddedOrChangedPaths() {
    Map<String, Long> now = scan();
    List<String> result = new ArrayList<String>();
    for (Map.Entry<String, Long> e : now.entrySet()) {
      if (!e.getValue().equals(snapshot.get(e.getKey()))) result.add(e.getKey());
    }
    snapshot = now;
    return result;
  }

  public synchronized boolean hasChanged() {
    Map<String, Long> now = scan();
    boolean changed = !now.equals(snapshot);
    snapshot = now;
    return changed;
  }

  private Map<String, Long> scan() {
    Map<String, Long> result = new HashMap<String, Long>();
    scan(dir, "", result);
    return result;
  }

  private void scan(File d, String relDir, Map<String, Long> into) {
    File[] children = d.listFiles();
    if (children == null) return;
    for (File c : children) {
      String path = relDir + c.getName();
      if (c.isDirectory()) scan(c, path + "/", into);
      else if (filter.accept(path)) into.put(path, c.lastModified());
    }
  }
}
