// Stand-in for the agent SDK's cache cleaner: the agent calls jrClearCache after every class reload.
package org.zeroturnaround.javarebel;

public interface CacheCleaner {
  void jrClearCache();
}
