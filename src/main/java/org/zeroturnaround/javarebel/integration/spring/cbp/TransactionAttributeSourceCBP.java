/*
 * Adds a call to every leaf constructor of the processed class that reports the spring-tx package
 * implementation version, keyed by the processed class itself.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class TransactionAttributeSourceCBP extends CacheAwareJavassistClassBytecodeProcessor{

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception{
    // importClass lets the injected source use the short name VersionStats, and the class literal
    // is built from ctClass.getName() so the report names the concrete processed class.
    CBPs.process(cp, ctClass).importClass(VersionStats.class)
        .insertAfterLeafCtors("{ VersionStats.reportPackageImplVersion(\"spring-tx\", " + ctClass.getName() + ".class); }");
  }
}
