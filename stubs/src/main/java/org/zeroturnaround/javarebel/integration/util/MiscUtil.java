// Stand-in for the agent SDK's misc helpers.
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;

public class MiscUtil {
  /** ClassName@hexIdentityHash. */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static String toString(Collection c) {
    return String.valueOf(c);
  }

  public static boolean objectEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
