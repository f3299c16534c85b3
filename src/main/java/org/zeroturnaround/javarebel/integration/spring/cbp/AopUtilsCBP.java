/*
 * Inserts a check at the start of canApply(Advisor, Class, boolean) that returns true at once for
 * a JrForcedAdvisor when the target class is reloadable, is not a CGLIB proxy class and is
 * accepted by jrShouldApplyTo; in every other case Spring's own logic runs unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.spring.JrForcedAdvisor;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AopUtilsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass[] paramTypes = new CtClass[] {
      cp.get("org.springframework.aop.Advisor"),
      cp.get(Class.class.getName()),
      CtClass.booleanType
    };

    // Uses the class's own isCglibProxyClass when it is declared here, otherwise the ClassUtils
    // method of that name, written fully qualified so the inserted source resolves it.
    String proxyCheckMethod = "isCglibProxyClass";
    if (!JavassistUtil.hasDeclaredMethod(ctClass, proxyCheckMethod)) {
      proxyCheckMethod = "org.springframework.util.ClassUtils.isCglibProxyClass";
    }

    // The conditions short-circuit in order, so the cast and the jrShouldApplyTo call run only
    // after the instanceof test passes.
    CBPs.process(cp, ctClass).
      importClass(ReloaderFactory.class).
      importClass(JrForcedAdvisor.class).
      insertBefore(
              "canApply",
              paramTypes,
              "{" +
              "  if ($1 instanceof JrForcedAdvisor" +
              "      && ReloaderFactory.getInstance().isReloadableClass($2)" +
              "      && !" + proxyCheckMethod + "($2)" +
              "      && ((JrForcedAdvisor) $1).jrShouldApplyTo($2))" +
              "    return true;" +
              "}"
        );
  }
}
