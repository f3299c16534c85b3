// Stand-in for the agent SDK's file event listener: events from a directory watched by ResourceIntegrationFactory.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {
  void onFileAdd(File file);

  void onFileChange(File file);

  void onFileRemove(File file);
}
