/*
 * Makes the class a ClassEventListener that removes a class's entry from configurationByClass
 * whenever a class event is reported for it. Each instance built by the boolean constructor
 * registers itself with the reloader through a WeakReference, so the registration alone does not
 * keep the instance reachable.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationBeanValidationConfigurationLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.ref");
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // Only the single-boolean constructor is instrumented; getDeclaredConstructor throws if it is
    // absent, and instances built by any other constructor are not registered.
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[] {CtClass.booleanType});
    init.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");

    CtMethod priorityMethod = CtNewMethod.make(
            " public int priority() {" +
            "    return PRIORITY_CORE + 9800;" +
            "  } ", ctClass);
    ctClass.addMethod(priorityMethod);

    // eventType is ignored, so every event type evicts the cached entry for beanClass.
    CtMethod onClassEventMethod = CtNewMethod.make(
            " public void onClassEvent(int eventType, Class beanClass) {" +
            "   configurationByClass.remove(beanClass); " +
            "}", ctClass);
    ctClass.addMethod(onClassEventMethod);
  }
}
