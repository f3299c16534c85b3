/*
 * Wraps refreshBeanFactory so the original body, kept as a renamed copy, runs between
 * MonitorUtil.enter and MonitorUtil.exit with the key "created_through_appcontext". After the copy
 * returns or throws, one context class named in the new body also clears the spring-initializing
 * flag on its bean factory's reloader.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractRefreshableApplicationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the source text below compile with short names such as MonitorUtil,
    // BeanFactory, JrDefaultListableBeanFactory and JrBeanReloader.
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util.MonitorUtil");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.springframework.beans");
    classPool.importPackage("org.springframework.beans.factory.BeanFactory");

    CtMethod method = ctClass.getDeclaredMethod("refreshBeanFactory");
    // The copy keeps the original body under a double-underscore name, e.g. __refreshBeanFactory,
    // and is added before setBody so the new body can call it.
    CtMethod copy = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);
    ctClass.addMethod(copy);

    // The finally block keeps enter and exit paired even when the copy throws; the flag is cleared
    // only when getBeanFactory returns a JrDefaultListableBeanFactory whose reloader is non-null.
    method.setBody("{" +
            "  try {" +
            "    MonitorUtil.enter(\"created_through_appcontext\");" +
            "    return " + copy.getName() + "();" +
            "  } finally {" +
            "    MonitorUtil.exit(\"created_through_appcontext\");" +
            "    if (this.getClass().getName().equals(\"org.eclipse.gemini.blueprint.context.support.OsgiBundleXmlApplicationContext\")) {" +
            "      BeanFactory __factory = getBeanFactory();" +
            "      if (__factory != null && __factory instanceof JrDefaultListableBeanFactory) {" +
            "        JrBeanReloader jrReloader = ((JrDefaultListableBeanFactory)__factory).getReloader();" +
            "        if (jrReloader != null) {" +
            "          jrReloader.setSpringInitializing(false);" +
            "        }" +
            "      }" +
            "    }" +
            "  }" +
            "}");
  }
}
