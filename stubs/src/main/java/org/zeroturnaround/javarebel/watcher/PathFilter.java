// Stand-in for the agent SDK's path filter: which files a watcher looks at.
package org.zeroturnaround.javarebel.watcher;

public interface PathFilter {
  /** path is relative to the watched dir, '/'-separated. */
  boolean accept(String path);
}
