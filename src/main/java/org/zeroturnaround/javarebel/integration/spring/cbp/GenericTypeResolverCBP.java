/*
 * Rewrites Spring's `GenericTypeResolver` so that when the class initializes, a listener over its
 * type variable cache is built and registered with the reloader. The listener can then drop
 * entries for reloaded classes.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.spring.GenericTypeResolverCEL;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Drops a reloaded class from GenericTypeResolver.typeVariableCache.
 */
public class GenericTypeResolverCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imported package lets the inserted source name `ReloaderFactory` without qualification.
    cp.importPackage("org.zeroturnaround.javarebel");
    // The reloader holds the listener weakly, so the class keeps it in a static field.
    ctClass.addField(CtField.make("private static " + GenericTypeResolverCEL.class.getName() + " jrCacheListener;", ctClass));
    // `makeClassInitializer` creates a static initializer if the class has none, and `insertAfter`
    // runs the code once `typeVariableCache` has already been assigned, so the listener receives
    // the real cache rather than null.
    ctClass.makeClassInitializer().insertAfter(
        "jrCacheListener = new " + GenericTypeResolverCEL.class.getName() + "(typeVariableCache);" +
        "ReloaderFactory.getInstance().addClassReloadListener(new java.lang.ref.WeakReference(jrCacheListener));");
  }

}
