// Stand-in for the agent SDK's monitor helper: per thread, whether the thread is inside a named
// section (enter/exit pairs, which may nest).
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> depth = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    Map<String, Integer> m = depth.get();
    Integer n = m.get(key);
    m.put(key, n == null ? 1 : n + 1);
  }

  public static void exit(String key) {
    Map<String, Integer> m = depth.get();
    Integer n = m.get(key);
    if (n == null || n <= 1) m.remove(key);
    else m.put(key, n - 1);
  }

  public static boolean isActive(String key) {
    return depth.get().containsKey(key);
  }
}
