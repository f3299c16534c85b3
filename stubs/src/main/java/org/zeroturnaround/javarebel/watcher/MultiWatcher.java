// Stand-in for the agent SDK's combined watcher: the union of several watchers.
package org.zeroturnaround.javarebel.watcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiWatcher implements Watcher {
  private final List<Watcher> watchers;

  private MultiWatcher(List<Watcher> watchers) {
    this.watchers = watchers;
  }

  public static Watcher make(Collection watchers) {
    return new MultiWatcher(new ArrayList<Watcher>(watchers));
  }

  public Collection<String> getAddedOrChangedPaths() {
    List<String> result = new ArrayList<String>();
    for (Watcher w : watchers) result.addAll(w.getAddedOrChangedPaths());
    return result;
  }

  /** Asks every watcher, so that each one resets. */
  public boolean hasChanged() {
    boolean changed = false;
    for (Watcher w : watchers) changed |= w.hasChanged();
    return changed;
  }
}
