// Stand-in for the agent SDK's watcher: reports what changed under watched directories since the last call.
package org.zeroturnaround.javarebel.watcher;

import java.util.Collection;

public interface Watcher {
  /** Paths relative to the watched dir ('/'-separated) added or changed since the previous call (or since make). */
  Collection<String> getAddedOrChangedPaths();

  /** Whether anything was added, changed or removed since the previous call (or since make). */
  boolean hasChanged();
}
