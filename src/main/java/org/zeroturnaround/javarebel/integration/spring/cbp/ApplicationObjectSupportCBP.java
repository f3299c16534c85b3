/*
 * During a bean definition reload, setApplicationContext first sets the stored context to null, so
 * the setter's own body then runs as if no context had been cached.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * <code>ApplicationObjectSupportCBP</code> stops
 * ApplicationObjectSupport instances to cache ApplicationContext instance.
 */
public class ApplicationObjectSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    CtField context = ctClass.getDeclaredField("applicationContext");
    // Volatile makes a context that one thread nulls or sets visible to other threads.
    context.setModifiers(context.getModifiers() | Modifier.VOLATILE);

    ctClass.getDeclaredMethod("setApplicationContext").
      insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
                   "  this.applicationContext = null;" +
                   "}");
  }
}
