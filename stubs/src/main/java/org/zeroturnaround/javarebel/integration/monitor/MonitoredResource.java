// Stand-in for the agent SDK's monitored resource: modified() is true once per change of the
// resource's lastModified (the baseline is taken at construction).
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

public class MonitoredResource {
  private final Resource resource;
  private long lastModified;

  public MonitoredResource(Resource resource) {
    this.resource = resource;
    this.lastModified = resource.lastModified();
  }

  public synchronized boolean modified() {
    long now = resource.lastModified();
    if (now == lastModified) return false;
    lastModified = now;
    return true;
  }
}
