/*
 * Makes no change to the class it is given; instead it constructs one configuration reloader. It
 * chooses the Spring 3 variant when the plugin's class loader can find the
 * ConfigurationClassPostProcessor class file, and the Spring 2 variant otherwise.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.SpringPlugin;
import org.zeroturnaround.javarebel.integration.spring.annotations.ConfigurationReloaderSpring2;
import org.zeroturnaround.javarebel.integration.spring.annotations.ConfigurationReloaderSpring3;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class LifecycleCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // Pick the reloader by whether ConfigurationClassPostProcessor is available.
      if (SpringPlugin.class.getClassLoader().getResource("org/springframework/context/annotation/ConfigurationClassPostProcessor.class") != null) {
        new ConfigurationReloaderSpring3();
      } else {
        new ConfigurationReloaderSpring2();
      }
    } catch (Throwable e) {
      LoggerFactory.getInstance().productPrefix("Spring-Context").error(e);
    }
  }
  
}
