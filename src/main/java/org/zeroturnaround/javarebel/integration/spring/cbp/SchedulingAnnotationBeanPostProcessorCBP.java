package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SchedulingAnnotationBeanPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    // Runs the bean's destruction callback before it is processed again during a reload, so
    // schedules registered on the earlier pass do not remain alongside the new ones.
    removeTimersBeforeReprocessing(ctClass);
  }

  private void removeTimersBeforeReprocessing(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Stop and destroy all existing timers if bean definitions are being reloaded
    CtMethod method = ctClass.getDeclaredMethod("postProcessAfterInitialization");
    // Without a declared postProcessBeforeDestruction, postProcessAfterInitialization is left
    // unchanged.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "postProcessBeforeDestruction")) {
      method.insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions()) {"
          + "    postProcessBeforeDestruction(bean, beanName);"
          + "}");
    }
  }
}
