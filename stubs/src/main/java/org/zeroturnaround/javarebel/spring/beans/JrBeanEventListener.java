// Stand-in for the agent SDK's bean event listener: told after beans may have been reloaded.
package org.zeroturnaround.javarebel.spring.beans;

public interface JrBeanEventListener {
  void beansMayHaveChanged(BeanChangeEvent event);
}
