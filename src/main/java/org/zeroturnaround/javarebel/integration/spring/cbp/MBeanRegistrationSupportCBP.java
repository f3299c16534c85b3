/*
 * Makes the class implement JrMBeanRegistrationSupport by adding int accessors over whichever
 * registration setting it has. If it declares registrationPolicy, a RegistrationPolicy enum, the
 * accessors read and write that field by ordinal. If not, they use an int registrationBehavior
 * field directly. This lets the exporter's save, set-to-2, restore sequence work on both forms.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.spring.JrMBeanRegistrationSupport;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class MBeanRegistrationSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage("org.springframework.jmx.support");
    
    ctClass.addInterface(cp.get(JrMBeanRegistrationSupport.class.getName()));
    
    if (JavassistUtil.hasDeclaredField(ctClass, "registrationPolicy")) { // RegistrationPolicy enum
      ctClass.addMethod(CtMethod.make(
          "public int jrGetRegistrationBehavior() { " +
          "return registrationPolicy.ordinal();" +
          " }", ctClass));
      
      // The ordinal indexes RegistrationPolicy.values(), so ordinal 2 selects the third constant;
      // an ordinal outside that array's range throws ArrayIndexOutOfBoundsException.
      ctClass.addMethod(CtMethod.make(
          "public void jrSetRegistrationBehavior(int ordinal) { " +
          "registrationPolicy = RegistrationPolicy.values()[ordinal];" +
          " }", ctClass));
    }
    else { // int registrationBehavior
      // Here the ordinal is stored unchanged, so the get and set pair restores exactly the value
      // it read.
      ctClass.addMethod(CtMethod.make(
          "public int jrGetRegistrationBehavior() { " +
          "return registrationBehavior;" +
          " }", ctClass));
      
      ctClass.addMethod(CtMethod.make(
          "public void jrSetRegistrationBehavior(int ordinal) { " +
          "registrationBehavior = ordinal;" +
          " }", ctClass));
    }
  }
}
