// Stand-in for the agent SDK's class resource source: where a loader's class files and resources come from.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
  /** The class file of a dotted class name ("a.b.C" is "a/b/C.class"), or null. */
  Resource getClassResource(String className);

  Resource getLocalResource(String name);

  Resource[] getLocalResources(String name);
}
