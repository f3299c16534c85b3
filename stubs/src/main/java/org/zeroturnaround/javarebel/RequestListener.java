// Stand-in for the agent SDK's request listener: called around each request, higher priority first.
package org.zeroturnaround.javarebel;

public interface RequestListener {
  void beforeRequest();

  void requestFinally();

  default int priority() {
    return 0;
  }

  /** True if the listener handled the request itself; the stand-in host never passes raw requests. */
  default boolean rawRequest(Object request, Object response) {
    return false;
  }

  default boolean rawRequest(Object request, Object response, Object dispatcher) {
    return false;
  }
}
