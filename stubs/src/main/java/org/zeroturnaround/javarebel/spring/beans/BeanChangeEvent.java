// Stand-in for the agent SDK's bean change event: the classes of the changed beans.
package org.zeroturnaround.javarebel.spring.beans;

import java.util.Set;

public class BeanChangeEvent {
  public final Set classes;

  public BeanChangeEvent(Set classes) {
    this.classes = classes;
  }
}
