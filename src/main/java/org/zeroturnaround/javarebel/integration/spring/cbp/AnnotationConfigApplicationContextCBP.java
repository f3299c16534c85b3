package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.SpringMetrics;

/**
 * Reports functional bean registrations to Spring metrics.
 */
public class AnnotationConfigApplicationContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage(SpringMetrics.class.getName());

    // Hook failures are logged and not rethrown, so a metrics problem never stops this class from
    // being processed.
    if (canSendMetrics(classPool)) {
      try {
        addMetricsHooks(classPool, ctClass);
      }
      catch (Exception ex) {
        LoggerFactory.getLogger("Metrics-Spring").error("Unable to create metrics hook in AnnotationConfigApplicationContext", ex);
      }
    }
  }

  private boolean canSendMetrics(ClassPool classPool) {
    // The hooks name java.util.function.Supplier and the Spring 5 registerBean overloads, so all
    // three conditions must hold.
    return SpringMetrics.isEnabled() && EnvironmentUtil.hasJava8() && isSpring5(classPool);
  }

  private boolean isSpring5(ClassPool classPool) {
    // BeanDefinitionCustomizer only needs to be present; it serves as the marker for Spring 5.
    return JavassistUtil.hasClass(classPool, "org.springframework.beans.factory.config.BeanDefinitionCustomizer");
  }

  private void addMetricsHooks(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // $2 is the bean class argument. insertAfter without the finally flag reports only
    // registrations that return normally.
    // This is the Supplier overload, whose last parameter is a BeanDefinitionCustomizer array. It
    // is hooked first: every Spring 5 declares it here, the other one only up to 5.1 (its lookup
    // fails from 5.2 on, after this hook is in place).
    ctClass.getDeclaredMethod("registerBean", cp.get(new String[] {String.class.getName(), Class.class.getName(), "java.util.function.Supplier", "[Lorg.springframework.beans.factory.config.BeanDefinitionCustomizer;"}))
           .insertAfter("SpringMetrics.getMetrics().functionalRegisterBean($2);");
    ctClass.getDeclaredMethod("registerBean", cp.get(new String[] {String.class.getName(), Class.class.getName(), Object[].class.getName()}))
           .insertAfter("SpringMetrics.getMetrics().functionalRegisterBean($2);");
  }
}
