/*
 * Turns a fallback cache operation source into a class event listener that empties its attribute
 * cache on each class event, so cached lookups are rebuilt after classes change. The no-arg
 * constructor registers each new instance with the reloader. The added priority and onClassEvent
 * methods implement the listener interface.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Clears the attribute cache of the operation source whenever a class event is received.
 */
public class AbstractFallbackCacheOperationSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.lang.ref");
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    CtConstructor constructor = ctClass.getDeclaredConstructor(new CtClass[] { });
    // The listener is registered through a WeakReference, so the registration alone does not keep
    // the instance reachable.
    constructor.insertAfter(
      "ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));");
    
    
    CtMethod priority = CtMethod.make("public int priority() {" + 
                                      "  return 0; " +
                                      "}", ctClass);
    ctClass.addMethod(priority);
    
    // Event type and class are ignored, so every event clears the whole cache.
    CtMethod onClassEvent = CtMethod.make(
      "public void onClassEvent(int eventType, Class beanClass) {" +
      "  attributeCache.clear();" +
      "}", ctClass);
    ctClass.addMethod(onClassEvent);
  }
}
