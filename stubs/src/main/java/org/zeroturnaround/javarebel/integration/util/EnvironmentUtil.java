// Stand-in for the agent SDK's environment helper.
package org.zeroturnaround.javarebel.integration.util;

public class EnvironmentUtil {
  /** The running JVM is Java 8 or later. */
  public static boolean hasJava8() {
    String v = System.getProperty("java.specification.version", "");
    return !v.startsWith("1.") || Integer.parseInt(v.substring(2)) >= 8;
  }
}
