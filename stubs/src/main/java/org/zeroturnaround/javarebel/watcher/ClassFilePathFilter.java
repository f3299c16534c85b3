// Stand-in for the agent SDK's class file filter: accepts *.class.
package org.zeroturnaround.javarebel.watcher;

public class ClassFilePathFilter implements PathFilter {
  public static final ClassFilePathFilter INSTANCE = new ClassFilePathFilter();

  public boolean accept(String path) {
    return path.endsWith(".class");
  }
}
