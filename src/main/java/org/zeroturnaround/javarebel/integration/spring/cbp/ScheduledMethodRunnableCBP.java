/*
 * Wraps each run of a scheduled method in service request events: a before-request event at the
 * start of run and a finally event at its end.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Service request events should be fired also for scheduled method invocations.
 */
public class ScheduledMethodRunnableCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.service");
    
    CtMethod run = ctClass.getDeclaredMethod("run");
    run.insertBefore("ServiceRequestIntegrationFactory.getInstance().fireBeforeRequest();");
    // Passing true makes the inserted code act as a finally block, so the finish event also fires
    // when the scheduled method throws.
    run.insertAfter("ServiceRequestIntegrationFactory.getInstance().fireRequestFinally();", true);
  }
}
