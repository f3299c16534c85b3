/*
 * Rewrites a bean definition class with Javassist so it implements `JrBeanDefinition`. A private
 * boolean backs `isScanned` and `setScanned`, and classes extending the rewritten one inherit both
 * methods.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrBeanDefinition;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Bean definitions remember whether a rescan registered them (see ClassPathBeanDefinitionScannerCBP).
 */
public class AbstractBeanDefinitionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBeanDefinition.class.getName()));
    // The field is added before the methods because their source is compiled against it; it starts
    // false, so each definition counts as unscanned until `setScanned(true)`.
    ctClass.addField(CtField.make("private boolean jrScanned;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean isScanned() { return jrScanned; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setScanned(boolean scanned) { jrScanned = scanned; }", ctClass));
  }

}
