/*
 * Re-runs one component scan that a `ComponentScanExecutor` carried out, by calling its
 * two-argument `doExecute` again with the spec and context it first ran with.
 * `JrBeanFactoryData.addExecutorWrapper` keeps one wrapper per spec, so each scan is repeated once
 * per reload.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Repeats one run of a ComponentScanExecutor (Spring 3.1 milestones) with its spec and context.
 */
public class ComponentScanExecutorWrapper {

  private final Object executor;
  private final Object spec;
  private final Object specificationContext;

  public ComponentScanExecutorWrapper(Object executor, Object spec, Object specificationContext) {
    this.executor = executor;
    this.spec = spec;
    this.specificationContext = specificationContext;
  }

  public void reExecute() {
    try {
      // Walks from the executor's own class up to `Object`, so a `doExecute` declared on a
      // superclass is found too; the first match ends the search.
      for (Class c = executor.getClass(); c != null; c = c.getSuperclass()) {
        Method[] methods = c.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
          if ("doExecute".equals(methods[i].getName()) && methods[i].getParameterTypes().length == 2) {
            // The method need not be public, so access is forced before the reflective call.
            methods[i].setAccessible(true);
            methods[i].invoke(executor, new Object[] { spec, specificationContext });
            return;
          }
        }
      }
    } catch (Exception e) {
      // Failures, including an exception thrown inside `doExecute`, are logged and not rethrown;
      // if no matching method exists, nothing runs and nothing is logged.
      LoggerFactory.getInstance().productPrefix("Spring").error(e);
    }
  }

}
