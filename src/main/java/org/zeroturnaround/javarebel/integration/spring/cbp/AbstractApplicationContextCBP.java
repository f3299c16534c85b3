/*
 * Makes the class call ConfigurationReloaderInitializer.initConfigurationReloader() right after
 * its static initializer has run, so the configuration reloader is set up once, when the processed
 * class is initialized.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.spring.ConfigurationReloaderInitializer;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractApplicationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass).
      insertAfterClinit(ConfigurationReloaderInitializer.class.getName() + ".initConfigurationReloader();");
  }

}
