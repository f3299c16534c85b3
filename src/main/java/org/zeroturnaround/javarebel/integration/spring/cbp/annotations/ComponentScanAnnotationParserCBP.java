/*
 * Wraps the parse method so its component-scan call is recorded and its work is bracketed by
 * scanner enter and exit calls on AnnotationBeanDefinitionManager.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ComponentScanAnnotationParserCBP extends CacheAwareJavassistClassBytecodeProcessor{

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception{
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.annotations");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util.HashMap");
    cp.importPackage("java.util.Map");
    
    CtMethod m = ctClass.getDeclaredMethod("parse");
    // The two-parameter form passes its second argument through; other forms pass null in its
    // place.
    if (m.getParameterTypes().length == 2) {
      m.insertBefore("AnnotationBeanDefinitionManager.registerComponentScan($0, $1, $2, registry);");
    } else {
      m.insertBefore("AnnotationBeanDefinitionManager.registerComponentScan($0, $1, null, registry);");
    }
    
    // Inserted last, so it runs first: enterScanner precedes registerComponentScan.
    m.insertBefore("AnnotationBeanDefinitionManager.enterScanner(registry);");
    // The true flag adds this as a finally block, so exitScanner runs even when parse throws.
    m.insertAfter("AnnotationBeanDefinitionManager.exitScanner();", true);
  }
}
