/*
 * Rewrites Spring Boot's postProcessBeforeInitialization(Object, String, ConfigurationProperties)
 * at class load so that, once a bean's properties are bound, the bean's name is handed to
 * SpringBootRegistry for reload on property change. The injected source refers to beanFactory and
 * beanName by name, so both must resolve inside the target method.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.boot;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.SpringBootRegistry;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This is {@code ClassBytecodeProcessor} for Spring Boot's
 * {@code ConfigurationPropertiesBindingPostProcessor}
 * class. It registers beans to be reloaded in case their properties have
 * changed.
 *
 *
 */
public class ConfigurationPropertiesBindingPostProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These three parameter types select one exact overload; if it is absent, getDeclaredMethod
    // throws and the exception leaves process.
    CtClass[] arguments = new CtClass[] {
      cp.get(Object.class.getName()),
      cp.get(String.class.getName()),
      cp.get("org.springframework.boot.context.properties.ConfigurationProperties")};
    
    CtMethod method = ctClass.getDeclaredMethod("postProcessBeforeInitialization", arguments);
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("bindPropertiesToTarget")) {
              // $proceed($$) runs the original bindPropertiesToTarget call with its own arguments
              // and keeps its result. The instanceof guard skips registration for any other
              // factory type instead of failing on the cast.
              m.replace("$_ = $proceed($$);"
                      + "if(beanFactory instanceof " + JrDefaultListableBeanFactory.class.getName() + ") {"
                      + "  " + SpringBootRegistry.class.getName() +".registerForReloadOnPropertyChange(("+
                              JrDefaultListableBeanFactory.class.getName()+")beanFactory, beanName);}");
        }
      }
    });
  }
}
