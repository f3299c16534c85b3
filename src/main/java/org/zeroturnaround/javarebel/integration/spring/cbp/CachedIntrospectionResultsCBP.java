/*
 * Turns each instance of a class that declares classCache into a class-event listener registered
 * for getBeanClass(), which empties classCache on any event. It also makes forClass check the
 * requested class for reload before doing its own lookup.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CachedIntrospectionResultsCBP extends JavassistClassBytecodeProcessor {

  public void process(
      ClassPool cp,
      ClassLoader cl,
      CtClass ctClass) throws Exception {
    
    // These imports let the injected snippets name ReloaderFactory and WeakUtil without their
    // packages.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Without classCache (Spring 4 and later) there is nothing to clear, so the class is left
    // unpatched.
    if (!JavassistUtil.hasDeclaredField(ctClass, "classCache"))
      return;
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    
    for (int i = 0; i < cs.length; i++) {
      // Every declared constructor registers, and the instance is handed over wrapped by
      // WeakUtil.weakCEL rather than directly.
      cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(getBeanClass(), WeakUtil.weakCEL(this));");
    }
    
    ctClass.addMethod (CtNewMethod.make(
        "public int priority() {" + 
        "  return PRIORITY_CORE + 9999;" +
        "}", ctClass));
    
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class beanClass) {" + 
        "  classCache.clear();" + 
        "}", ctClass));

    CtMethod forClass = ctClass.getDeclaredMethod("forClass");
    // checkAndReload($1) runs ahead of forClass's own body, so the class is checked before any
    // cached results for it are read.
    forClass.insertBefore("{" + 
        "  ReloaderFactory.getInstance().checkAndReload($1);" + 
        "}");

  }
}
