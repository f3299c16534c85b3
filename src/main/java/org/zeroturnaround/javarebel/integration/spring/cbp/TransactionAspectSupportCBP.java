/*
 * Lets a class's transactionManagerCache be emptied on demand. When the field exists, the class
 * gains the CacheCleaner interface and a jrClearCache method that calls clear() on it, and each
 * instance registers itself as a cache cleaner at the end of construction.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes the transaction manager cache clearable by registering the instance as a cache cleaner.
 */
public class TransactionAspectSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    disableTransactionManagerCache(cp, ctClass);
  }

  private void disableTransactionManagerCache(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The added method refers to transactionManagerCache by name, so it would not compile without
    // the field; such classes are left untouched.
    if (!JavassistUtil.hasDeclaredField(ctClass, "transactionManagerCache"))
      return;

    ctClass.addInterface(cp.get(CacheCleaner.class.getName()));
    ctClass.addMethod(CtMethod.make("public void jrClearCache() { " +
        "  transactionManagerCache.clear(); }", ctClass));

    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super register; one that delegates through this(...) reaches a
      // super-calling constructor anyway, so each instance is added once.
      if (c.callsSuper())
        c.insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().addCacheCleaner(this);");
    }
  }
}
