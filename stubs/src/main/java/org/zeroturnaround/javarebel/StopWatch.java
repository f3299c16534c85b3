// Stand-in for the agent SDK's stop watch: times a named section and logs its duration at trace level.
package org.zeroturnaround.javarebel;

public class StopWatch {
  private final Logger logger;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger logger, String name) {
    this.logger = logger;
    this.name = name;
  }

  public void stop() {
    if (logger.isTraceEnabled()) logger.trace(name + " took " + (System.nanoTime() - start) / 1000000 + " ms");
  }
}
