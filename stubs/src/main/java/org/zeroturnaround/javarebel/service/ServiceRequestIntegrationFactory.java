// Stand-in for the agent SDK's service request integration: a scheduled task run is one request
// for the listeners kept by RequestIntegrationFactory.
package org.zeroturnaround.javarebel.service;

import org.zeroturnaround.javarebel.host.Agent;

public class ServiceRequestIntegrationFactory {
  private static final ServiceRequestIntegrationFactory INSTANCE = new ServiceRequestIntegrationFactory();

  public static ServiceRequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void fireBeforeRequest() {
    Agent.fireBeforeRequest();
  }

  public void fireRequestFinally() {
    Agent.fireRequestFinally();
  }
}
