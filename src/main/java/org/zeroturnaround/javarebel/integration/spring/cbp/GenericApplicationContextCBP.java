/*
 * Rewrites GenericApplicationContext as it is loaded. The class gains the
 * JrGenericApplicationContext interface, and its no-argument constructor is wrapped in MonitorUtil
 * enter and exit calls on the "created_through_appcontext" key. When metrics are enabled, Java 8
 * is present and the Spring 5 marker class resolves, every functional registerBean call also
 * reports its bean class to SpringMetrics. A failure while building that hook is logged and does
 * not undo the changes already made.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrGenericApplicationContext;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.SpringMetrics;

public class GenericApplicationContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(classPool.get(JrGenericApplicationContext.class.getName()));

    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage(SpringMetrics.class.getName());

    // Only the no-argument constructor is wrapped. If it is absent, getDeclaredConstructor throws
    // NotFoundException and process fails.
    CtConstructor c = ctClass.getDeclaredConstructor(new CtClass[0]);
    // Passing true makes the exit code run like a finally block, so it runs even when the
    // constructor throws and each enter keeps its matching exit.
    c.insertAfter("MonitorUtil.exit(\"created_through_appcontext\");", true);
    c.insertBeforeBody("MonitorUtil.enter(\"created_through_appcontext\");");

    // The metrics hook is optional: any exception from adding it is logged under "Metrics-Spring"
    // and swallowed, so the class still loads with the interface and monitor calls.
    if (canSendMetrics(classPool)) {
      try {
        addMetricsHooks(classPool, ctClass);
      }
      catch (Exception ex) {
        LoggerFactory.getLogger("Metrics-Spring").error("Unable to create metrics hook in GenericApplicationContext", ex);
      }
    }
  }

  private boolean canSendMetrics(ClassPool classPool) {
    return SpringMetrics.isEnabled()
        && EnvironmentUtil.hasJava8()
        && isSpring5(classPool);
  }

  private boolean isSpring5(ClassPool classPool) {
    // Spring 5 is detected by whether BeanDefinitionCustomizer can be found in the class pool.
    return JavassistUtil.hasClass(classPool, "org.springframework.beans.factory.config.BeanDefinitionCustomizer");
  }

  private void addMetricsHooks(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The lookup uses the exact signature (String, Class, Supplier, BeanDefinitionCustomizer[]),
    // with the array type written as a JVM descriptor. A missing overload throws
    // NotFoundException, which the catch in process logs.
    CtMethod method = ctClass.getDeclaredMethod("registerBean",
        cp.get(new String[]{String.class.getName(),
                            Class.class.getName(),
                            "java.util.function.Supplier",
                            "[Lorg.springframework.beans.factory.config.BeanDefinitionCustomizer;"}));
    // $2 is the Class argument. Plain insertAfter runs only when the method returns normally.
    method.insertAfter("SpringMetrics.getMetrics().functionalRegisterBean($2);");
  }
}
