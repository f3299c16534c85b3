/*
 * Makes each instance of a class that declares methodCache a class-event listener that empties
 * that cache on any event; a class without the field is returned unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AdvisedSupportCBP extends JavassistClassBytecodeProcessor{

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    // getDeclaredField throws NotFoundException for a missing field, which ends processing before
    // any change is made.
    try {
      ctClass.getDeclaredField("methodCache");
    }catch(NotFoundException e){
      return;
    }
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i=0; i<constructors.length;i++){
      CtConstructor c= constructors[i];
      // Constructors that delegate through this(...) are skipped, so each instance registers one
      // WeakReference to itself ($0).
      if (c.callsSuper()){
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }
    ctClass.addMethod (CtNewMethod.make(
            "public int priority() {"+
            "   return PRIORITY_CORE + 9900;"+
            " }", ctClass));
    // Both arguments are ignored: every event clears the whole cache.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class beanClass) {"+
            "  methodCache.clear();"+
            "}", ctClass));
  }
}
