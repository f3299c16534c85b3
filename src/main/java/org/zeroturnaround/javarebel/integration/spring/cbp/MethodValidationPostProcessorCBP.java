/*
 * Prepares MethodValidationPostProcessor so that eligibility can be rechecked after classes
 * reload. The class gains JrBeanPostProcessor, and it gets its own copy of
 * postProcessAfterInitialization when it only inherits one. It also gains a jrIsEligible method
 * that recomputes eligibility for a class and stores the answer in Spring's eligibleBeans map.
 * Inside postProcessAfterInitialization, each isEligible call that returns true sets a per-thread
 * marker. A caller resets the marker with jrReset, runs the post-processor, then reads the marker
 * with jrWasEligible.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrBeanPostProcessor;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class MethodValidationPostProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // superclass cannot be resolved -> skip
    try {
      // getSuperclass throws NotFoundException when the superclass is not in the pool. The class
      // is then returned unchanged, because the inherited-method lookup below needs the
      // superclass.
      ctClass.getSuperclass();
    }
    catch (NotFoundException e) {
      return;
    }

    ctClass.addInterface(cp.get(JrBeanPostProcessor.class.getName()));

    // Spring 3.2 and later inherit postProcessAfterInitialization: a copy declared here is
    // instrumented below.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "postProcessAfterInitialization"))
      ctClass.addMethod(CtNewMethod.copy(ctClass.getMethod("postProcessAfterInitialization", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;"), ctClass, null));

    // Every addition below depends on a declared postProcessAfterInitialization that can be
    // instrumented.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "postProcessAfterInitialization")) {
      cp.importPackage("org.springframework.aop.support");
      cp.importPackage("org.zeroturnaround.javarebel.integration.util");
      // An AopInfrastructureBean is never eligible. Otherwise the result depends on whether the
      // advisor applies to the given class; a reloaded class keeps its identity, so the answer
      // Spring cached for it is replaced.
      ctClass.addMethod(CtNewMethod.make("public boolean jrIsEligible(Class c, Object bean, String beanName) {"
          + "  if (bean instanceof org.springframework.aop.framework.AopInfrastructureBean) {"
          + "    return false;"
          + "  }"
          + "  boolean eligible = AopUtils.canApply(this.advisor, c);"
          + "  ((java.util.Map) ReflectionUtil.getFieldValue(this, \"eligibleBeans\")).put(c, Boolean.valueOf(eligible));"
          + "  return eligible;"
          + "}", ctClass));

      // A ThreadLocal keeps flags from post-processing on different threads apart. Any non-null
      // value means some isEligible check passed on this thread.
      ctClass.addField(CtField.make("private final ThreadLocal jrMarker = new ThreadLocal();", ctClass));

      // The instrumented code only ever sets the marker and never clears it, so jrReset must be
      // called before each run or an earlier true result carries over.
      ctClass.addMethod(CtNewMethod.make("public void jrReset() {  jrMarker.set(null);}", ctClass));
      ctClass.addMethod(CtNewMethod.make("public boolean jrWasEligible() {  return jrMarker.get() != null;}", ctClass));

      ctClass.getDeclaredMethod("postProcessAfterInitialization")
          .instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
              // The replacement keeps the original result and only adds the side effect. A false
              // result leaves the marker as it was.
              if ("isEligible".equals(m.getMethodName())) {
                m.replace("$_ = $proceed($$);"
                    + "if ($_) "
                    + " jrMarker.set(Boolean.TRUE);");
              }
            }
          });
    }
  }
}
