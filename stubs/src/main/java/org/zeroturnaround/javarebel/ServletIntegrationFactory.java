// Stand-in for the agent SDK's servlet integration: this host wraps no servlet contexts, so no
// context has extra source folders.
package org.zeroturnaround.javarebel;

public class ServletIntegrationFactory {
  private static final ServletIntegrationFactory INSTANCE = new ServletIntegrationFactory();

  public static ServletIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public RebelSource[] getRebelSources(RebelServletContext context) {
    return new RebelSource[0];
  }
}
