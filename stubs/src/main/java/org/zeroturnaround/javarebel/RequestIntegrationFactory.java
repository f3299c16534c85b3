// Stand-in for the agent SDK's request integration. Host side: where the agent would wrap an HTTP
// request, call RequestIntegrationFactory.getInstance().fireRequestCycle(), which runs beforeRequest
// on every listener (highest priority() first) and then requestFinally on each, in a finally.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.host.Agent;

public class RequestIntegrationFactory {
  private static final RequestIntegrationFactory INSTANCE = new RequestIntegrationFactory();

  public static RequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void addRequestListener(RequestListener listener) {
    Agent.REQUEST_LISTENERS.add(listener);
  }

  public void removeRequestListener(RequestListener listener) {
    Agent.REQUEST_LISTENERS.remove(listener);
  }

  /** Host-side call: runs one request cycle. */
  public void fireRequestCycle() {
    try {
      Agent.fireBeforeRequest();
    }
    finally {
      Agent.fireRequestFinally();
    }
  }
}
