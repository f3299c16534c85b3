/*
 * Patches a class that has a parameterNamesCache field so that cached parameter names are dropped
 * when a class is reloaded. The class is made a ClassEventListener with default priority, and each
 * constructor registers the new instance as a reload listener. The added onClassEvent method
 * depends on the class shape: if a classReaderCache field exists, the method clears the
 * Member-keyed entries of the reloaded class; otherwise it removes that class's own entry.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class LocalVariableTableParameterNameDiscovererCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as ReloaderFactory,
    // WeakReference, List and Member.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.lang.ref");

    try {
      // The injected code reads this field, so a class without it is left unchanged.
      ctClass.getDeclaredField("parameterNamesCache");
    } catch (NotFoundException e) {
      // we can do nothing
      return;
    }

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      final CtConstructor constructor = constructors[i];
      // Wrapping the instance in a WeakReference means the registration itself holds no strong
      // reference to it.
      constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    ctClass.addMethod(
        CtNewMethod.make("public int priority() {\t return ClassEventListener.PRIORITY_DEFAULT;}",
            ctClass)
    );

    // The absence of classReaderCache selects the variant whose cache is keyed directly by class.
    boolean isSpring3 = false;
    try {
      ctClass.getDeclaredField("classReaderCache");
    } catch (NotFoundException e) {
      // spring3
      isSpring3 = true;
    }

    if (isSpring3) {
      processSpring3(ctClass);
    } else {
      processSpring2(ctClass);
    }
  }

  private void processSpring2(CtClass ctClass) throws CannotCompileException {
    // Keys are copied into a list first so that entries can be removed without changing the key
    // set while it is being iterated.
    CtMethod onClassEventMethod = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
        "  if (classReaderCache.remove(clazz) != null) {" +
        "    List keys = Arrays.asList(parameterNamesCache.keySet().toArray());" +
        "    for (Iterator i = keys.iterator(); i.hasNext(); ) {" +
        "      Member m = (Member) i.next();" +
        "      if (clazz.equals(m.getDeclaringClass())) {" +
        "        parameterNamesCache.remove(m);" +
        "      }" +
        "    }" +
        "  }" +
        "}", ctClass);
    ctClass.addMethod(onClassEventMethod);
  }


  private void processSpring3(CtClass ctClass) throws CannotCompileException {
    CtMethod onClassEventMethod = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
        "  parameterNamesCache.remove(clazz);" +
        "}", ctClass);
    ctClass.addMethod(onClassEventMethod);
  }
}
