// Stand-in for the agent SDK's resource: something with a modification time.
package org.zeroturnaround.javarebel;

public interface Resource {
  /** Modification time in ms, 0 if missing. */
  long lastModified();
}
