/*
 * Tracks whether the directories visited by a component scan have changed since the last rescan.
 * addDir registers a weak listener once per directory, and each add, change or remove event sets
 * dirty. needsRescan also reports true when a listener registration failed or resource integration
 * is disabled, so every check then rescans. reset clears only dirty, so failed stays set for the
 * manager's life.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ScannedClassManager implements FileEventListener {

  /**
   * Read once when the class loads.
   */
  private static final boolean enabled = ResourceIntegrationFactory.getInstance().isEnabled();

  private Collection monitoredDirs = Collections.synchronizedSet(new HashSet());
  private volatile boolean dirty = false;
  private volatile boolean failed = false;

  // weak wrapper of this manager, registered as the file listener
  private final FileEventListener listener = WeakUtil.weak(this);

  public void onFileAdd(File file) {
    dirty = true;
  }

  public void onFileChange(File file) {
    dirty = true;
  }

  public void onFileRemove(File file) {
    // Removing the entry lets a later addDir register the same directory again.
    monitoredDirs.remove(file);
    dirty = true;
  }

  public boolean needsRescan() {
    return !enabled || dirty || failed;
  }

  public void reset() {
    dirty = false;
  }

  public void addDir(File f) {
    if (!enabled || failed) return;

    if (monitoredDirs.add(f)) {
      // A failed registration sets failed, and needsRescan then stays true, so each check past the
      // interval rescans.
      if (!ResourceIntegrationFactory.getInstance().addFileListener(f, listener)) {
        failed = true;
      }
    }
  }

  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listener);
  }
}
