// Stand-in for the agent SDK's version statistics: records the implementation version reported for each library.
package org.zeroturnaround.javarebel.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VersionStats {
  private static final Map<String, String> versions = new ConcurrentHashMap<String, String>();

  public static void reportPackageImplVersion(String artifact, Class klass) {
    Package p = klass.getPackage();
    String version = p == null ? null : p.getImplementationVersion();
    versions.put(artifact, version == null ? "unknown" : version);
  }
}
