// Stand-in for the agent SDK's logger factory: the default logger and named loggers (the name is the line prefix).
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final Logger DEFAULT = new Logger(null);

  public static Logger getInstance() {
    return DEFAULT;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
