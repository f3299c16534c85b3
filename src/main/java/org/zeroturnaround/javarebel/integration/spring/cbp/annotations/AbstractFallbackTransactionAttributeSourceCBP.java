/*
 * Turns the processed class into a class reload listener that empties its attribute cache on each
 * class event. The no-argument constructor registers each new instance through a weak reference,
 * so registration alone does not keep it reachable. A priority method and an onClassEvent method
 * are added, the latter clearing whichever cache field the class declares.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class AbstractFallbackTransactionAttributeSourceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(VersionStats.class.getName());
    // The added interface is satisfied by the priority and onClassEvent methods made below.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Registers current callback impl.
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[0]);
    // insertAfter runs once the constructor body has finished, so the instance is fully built
    // before it can receive events.
    init.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    
    // Returns specific plugin priority.
    ctClass.addMethod(CtNewMethod.make(""
            + "public int priority() {"
            + "   return PRIORITY_CORE + 9900;"
            + " }", ctClass));

    // Tried in order, so a class declaring both fields has attributeCache cleared, not cache.
    String[] cacheFields =
    {
      "attributeCache",
      "cache"
    };
    String cacheField = findExistingField(ctClass, cacheFields);

    // Any event type clears the whole cache; eventType and beanClass are not inspected.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class beanClass) {"
            + cacheField + ".clear();"
            + "}", ctClass));
  }

  /**
   * Returns the first listed name that is a declared field of ctClass; if none is, rethrows the
   * NotFoundException from the last name tried.
   */
  private String findExistingField(CtClass ctClass, String[] cacheFields) throws NotFoundException {
    NotFoundException exception = null;
    for (int i = 0; i < cacheFields.length; i++) {
      try {
        return ctClass.getDeclaredField(cacheFields[i]).getName();
      } catch (NotFoundException e) {
        exception = e;
      }
    }
    throw exception;
  }

}
