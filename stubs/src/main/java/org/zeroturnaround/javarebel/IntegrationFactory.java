// Stand-in for the agent SDK's integration factory: the entry point to the agent's integration services.
package org.zeroturnaround.javarebel;

public class IntegrationFactory {
  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }
}
