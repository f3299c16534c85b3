// Stand-in for the agent SDK's web source folder.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface RebelSource {
  boolean isDir();

  boolean acceptPath(String path);

  File getDir();
}
