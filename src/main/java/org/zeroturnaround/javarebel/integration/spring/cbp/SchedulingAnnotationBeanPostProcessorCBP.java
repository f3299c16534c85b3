package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SchedulingAnnotationBeanPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring");
    // Runs the destruction callback of the bean's earlier instances and proxies before it is
    // processed again during a reload, so schedules registered on the earlier pass do not remain
    // alongside the new ones.
    removeTimersBeforeReprocessing(ctClass);
    // A reload's ContextRefreshedEvent would schedule every registered task once more.
    for (CtMethod m : ctClass.getDeclaredMethods("onApplicationEvent"))
      m.insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions()) return;");
  }

  private void removeTimersBeforeReprocessing(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Stop and destroy all existing timers if bean definitions are being reloaded
    CtMethod method = ctClass.getDeclaredMethod("postProcessAfterInitialization");
    // Without a declared postProcessBeforeDestruction, postProcessAfterInitialization is left
    // unchanged.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "postProcessBeforeDestruction")) {
      ctClass.addField(CtField.make("private final SchedulingUtil jrSchedulingUtil = new SchedulingUtil(this);", ctClass));
      method.insertBefore("jrSchedulingUtil.postProcessAfterInitializationCallback(bean, beanName);");
    }
  }
}
