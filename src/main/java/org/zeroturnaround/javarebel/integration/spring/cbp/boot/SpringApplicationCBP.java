/*
 * Instruments SpringApplication so that run(String[]) records its arguments in an added jrArgs
 * field. When createApplicationContext returns, a JrRunCmdLineOnReload built from jrArgs is added
 * as a bean creation listener on the context's bean factory. The listener takes jrArgs as they are
 * at that moment, so if run(String[]) has not yet stored them, it receives null.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.boot;

import org.springframework.beans.JrBeanCreationListener;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.spring.boot.JrRunCmdLineOnReload;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
* Add {@link JrRunCmdLineOnReload} as a {@link JrBeanCreationListener} to
* {@link JrDefaultListableBeanFactory} to execute {@code CommandLineRunner}
* after bean reload. The listener is injected into SpringApplication, which
* keeps the command line arguments.
*
*
*/
public class SpringApplicationCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.context.ConfigurableApplicationContext");

    // Add field to store args
    ctClass.addField(CtField.make(
            "private String[] jrArgs;", ctClass));

    final CtMethod runMethod = ctClass.getDeclaredMethod("run", new CtClass[] {cp.get(String[].class .getName())});
    // insertBefore puts this ahead of the original body, so the arguments are stored even if the
    // rest of run throws.
    runMethod.insertBefore("jrArgs = args;");

    ctClass.addMethod(CtNewMethod.make(
            "public " + JrBeanCreationListener.class.getName() + " jrGetProcessor() {" +
                    "  return new " + JrRunCmdLineOnReload.class.getName() + "(jrArgs);" +
                    "}", ctClass));

    final CtMethod method = ctClass.getDeclaredMethod("createApplicationContext");
    // $_ is the context that createApplicationContext returns. Code from insertAfter runs only on
    // a normal return, so no listener is added if context creation throws.
    method.insertAfter(
            "((" + JrDefaultListableBeanFactory.class.getName() + ")$_.getBeanFactory())" +
                    ".getReloader().addBeanCreationListener(jrGetProcessor());");
  }
}
