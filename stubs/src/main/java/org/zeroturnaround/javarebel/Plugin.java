// Stand-in for the agent SDK's plug-in interface: the host calls checkDependencies, then preinit.
package org.zeroturnaround.javarebel;

public interface Plugin {
  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  void preinit();

  String getId();

  String getName();
}
