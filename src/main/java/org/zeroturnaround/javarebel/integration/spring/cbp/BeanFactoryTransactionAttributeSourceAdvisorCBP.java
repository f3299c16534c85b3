/*
 * Turns the advisor into a JrForcedAdvisor whose jrShouldApplyTo accepts a class only if the
 * pointcut's class filter matches it, the attribute source is an
 * AnnotationTransactionAttributeSource, the CGLIB and constructor conditions hold, and the class
 * has no interface other than SpringProxy. The CGLIB and constructor conditions are chosen at
 * instrumentation time from which Spring classes the pool can find, then spliced into the method
 * as source text.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.spring.JrForcedAdvisor;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Fixes CGLib-less @Transactional support.
 */
public class BeanFactoryTransactionAttributeSourceAdvisorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Processing is skipped when StaticMethodMatcherPointcut is absent. In jrNoInterfaces, an
    // empty interface array or exactly [SpringProxy] gives true, while [SpringProxy, Serializable]
    // gives false.
    CBPs.process(cp, ctClass).
      skipIfNoClass("org.springframework.aop.support.StaticMethodMatcherPointcut").
      importPackage("org.springframework.transaction.annotation.AnnotationTransactionAttributeSource").
      importPackage("org.springframework.util.ClassUtils").
      importPackage("org.springframework.aop.SpringProxy").
      addInterface(JrForcedAdvisor.class).
      addMethod("private boolean jrNoInterfaces(Class klass) {" +
                "  Class[] ifcs = ClassUtils.getAllInterfacesForClass(klass);" +
                "  return ifcs.length == 0 || ifcs.length == 1 && SpringProxy.class.equals(ifcs[0]);" +
                "}").
      addMethod("public boolean jrShouldApplyTo(Class klass) {" +
                "  return pointcut.getClassFilter().matches(klass)" +
                "      && transactionAttributeSource instanceof AnnotationTransactionAttributeSource" +
                "      && " + getCgLibCondition(cp) +
                "      && " + getRestrictionCheck(cp) +
                "      && jrNoInterfaces(klass);" +
                "}");
  }

  /**
   * Returns a source expression: when DefaultAopProxyFactory declares cglibAvailable, that static
   * field is read reflectively on every jrShouldApplyTo call; otherwise the literal true, which
   * leaves the condition without effect.
   */
  private String getCgLibCondition(ClassPool cp) {
    String defaultAopProxyFactory = "org.springframework.aop.framework.DefaultAopProxyFactory";
    CtClass factoryClass = cp.getOrNull(defaultAopProxyFactory);
    if (factoryClass != null && JavassistUtil.hasDeclaredField(factoryClass, "cglibAvailable")) {
      return "((Boolean) " + ReflectionUtil.class.getName() + ".getFieldValue(" + defaultAopProxyFactory + ".class, \"cglibAvailable\"))" +
              ".booleanValue()";
    }
    return "true";
  }

  /**
   * Returns source text for the constructor condition: the reflective no-arg constructor lookup
   * must be non-null when ObjenesisCglibAopProxy is not on the pool, and the literal true when it
   * is.
   */
  private String getRestrictionCheck(ClassPool cp) {
      CtClass ctObjenesisProxy = cp.getOrNull("org.springframework.aop.framework.ObjenesisCglibAopProxy");
    if (ctObjenesisProxy == null) {
      // without Objenesis the proxied class needs a no-arg constructor
      return ReflectionUtil.class.getName() + ".getDeclaredConstructor(klass, new Class[0]) != null";
    }

    return "true";
  }
}
