// Stand-in for the agent SDK's class event listener: called after a class was reloaded, higher priority first.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int PRIORITY_CORE = 1000000;
  int PRIORITY_DEFAULT = 0;

  void onClassEvent(int eventType, Class klass);

  int priority();
}
