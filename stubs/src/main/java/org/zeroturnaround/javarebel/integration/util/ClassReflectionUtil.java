// Stand-in for the agent SDK's class reflection helper.
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClassReflectionUtil {
  /** The class, its superclasses and all their interfaces. */
  public static Collection getClassHierarchy(Class klass) {
    Set<Class> result = new LinkedHashSet<Class>();
    for (Class c = klass; c != null; c = c.getSuperclass()) addWithInterfaces(c, result);
    return result;
  }

  private static void addWithInterfaces(Class c, Set<Class> into) {
    if (!into.add(c)) return;
    for (Class i : c.getInterfaces()) addWithInterfaces(i, into);
  }
}
