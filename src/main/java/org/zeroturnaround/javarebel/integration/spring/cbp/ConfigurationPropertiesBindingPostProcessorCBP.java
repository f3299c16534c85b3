/*
 * Rewrites Spring Boot's configuration-properties post-processor so that each bean it binds is
 * recorded in SpringBootRegistry under its bean factory. Inside the three-argument
 * postProcessBeforeInitialization, every bindPropertiesToTarget call becomes that same call
 * followed by the registration. A later property reload can then queue the bean for re-autowiring.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.SpringBootRegistry;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ConfigurationPropertiesBindingPostProcessorCBP extends
    JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception {
    // These parameter types select the (Object, String, ConfigurationProperties) overload.
    // getDeclaredMethod throws NotFoundException when the class lacks it, so process fails.
    CtClass[] params =
        new CtClass[] {cp.get(Object.class.getName()),
            cp.get(String.class.getName()), cp.get("org.springframework.boot.context.properties.ConfigurationProperties")};
    CtMethod method = ctClass.getDeclaredMethod("postProcessBeforeInitialization", params);

    method.instrument(new ExprEditor() {

      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("bindPropertiesToTarget")) {
          // $proceed($$) runs the original call with its arguments, and $_ keeps its result.
          // beanFactory and beanName resolve in the instrumented method's scope. Factories that
          // are not JrDefaultListableBeanFactory are skipped.
          m.replace("$_ = $proceed($$);"
              + "if(beanFactory instanceof "
              + JrDefaultListableBeanFactory.class.getName()
              + ") {"
              + "  "
              + SpringBootRegistry.class.getName()
              + ".registerForReloadOnPropertyChange(("
              + JrDefaultListableBeanFactory.class.getName() + ")beanFactory, beanName);" 
              + "}");
        }
      }
    });
  }
}
