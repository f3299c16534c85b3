/*
 * Rewrites a class with Javassist so each of its instances acts as a JavaRebel class bytecode
 * processor. The class gains the ClassBytecodeProcessor interface, and each constructor ends by
 * registering the new instance with IntegrationFactory. A generated process method hands bytecode
 * to the class's own transformIfNecessary, but only for its matching class loader.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.instrument;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WeavingTransformerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source below name IntegrationFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");

    // Implement ClassBytecodeProcessor
    ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));

    // Register the instance as an integration processor after every constructor
    CtConstructor[] cs = ctClass.getConstructors();
    for (int i = 0; i < cs.length; i++)
      cs[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, false);");

    // Add the ClassBytecodeProcessor interface method process(ClassLoader, String, byte[])
    String methodSrc =
      "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { " +
          "  if (classLoader.equals(cl)) " +
          "   return transformIfNecessary(classname, bytecode);" +
          "  return bytecode;" +
          "}";

    // Compiled against ctClass, so the class must already declare a classLoader field and
    // transformIfNecessary(String, byte[]).
    CtMethod m = CtNewMethod.make(methodSrc, ctClass);
    ctClass.addMethod(m);
  }
}
