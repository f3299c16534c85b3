/*
 * Edits the intercept method so the calls it makes record dependencies between configuration beans
 * through ConfigurationReloaderSpring3. Each invokeSuper call registers beanName as a dependency
 * and makes it the current config bean for the length of that call, restoring the previous one
 * afterwards. getBean calls and the bean lookup calls register the bean name they request.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanMethodInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.annotations");
    CtMethod intercept = ctClass.getDeclaredMethod("intercept");
    // getParameterTypes is called only as a probe; its result is discarded.
    try {
      intercept.getParameterTypes();
    } catch (NotFoundException e) {
      return; // parameter types cannot be resolved
    }
    intercept.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("invokeSuper".equals(methodName)) {
          // The finally block restores the parent even when the super call throws, so nested calls
          // unwind like a stack: A calling B sets current to B, and back to A once B returns.
          m.replace(
              "ConfigurationReloaderSpring3.registerConfigBeanDependency(beanFactory, beanName);" +
              "String parentName = ConfigurationReloaderSpring3.setCurrentConfigBean(beanFactory, beanName);" +
              "try {" +
              "  $_ = $proceed($$);" +
              "} finally {" +
              "  ConfigurationReloaderSpring3.setCurrentConfigBean(beanFactory, parentName);" +
              "}");
        } else if ("getBean".equals(methodName)) {
          // $1 is the requested bean name for getBean, while the two lookup methods below receive
          // it as their fourth argument.
          m.replace("ConfigurationReloaderSpring3.registerConfigBeanDependency(beanFactory, $1);" +
              "$_ = $proceed($$);");
        } else if ("obtainBeanInstanceFromFactory".equals(methodName) ||
            "resolveBeanReference".equals(methodName)) {
          // the bean lookup method is named differently across Spring versions
          m.replace("ConfigurationReloaderSpring3.registerConfigBeanDependency(beanFactory, $4);" +
              "$_ = $proceed($$);");
        }
      }
    });
  }

}
