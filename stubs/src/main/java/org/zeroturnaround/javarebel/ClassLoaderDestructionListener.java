// Stand-in for the agent SDK's class loader destruction listener.
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {
  void onDestroy(ClassLoader cl);
}
