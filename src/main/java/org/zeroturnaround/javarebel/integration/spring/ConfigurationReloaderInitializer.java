/*
 * Picks the configuration reloader that fits the Spring version visible to this class's loader,
 * and installs it in ConfigurationReloaderHolder. It builds a Javassist class pool over that
 * loader and checks whether AbstractApplicationContext declares findAnnotationOnBean. If it does,
 * a Spring 3 reloader is installed; otherwise a Spring 2 one. Any Throwable is logged instead of
 * thrown, and then this call sets nothing in the holder.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.springframework.beans.ConfigurationReloaderHolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.annotations.ConfigurationReloaderSpring2;
import org.zeroturnaround.javarebel.integration.spring.annotations.ConfigurationReloaderSpring3;
import org.zeroturnaround.javarebel.integration.support.RestrictedLoaderClassPath;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigurationReloaderInitializer {
  public static void initConfigurationReloader() {
    try {
      ClassPool cp = new ClassPool();
      // Class lookups in the pool go through this class's own loader, so the probe checks the
      // Spring copy that loader can see.
      cp.appendClassPath(new RestrictedLoaderClassPath(ConfigurationReloaderInitializer.class.getClassLoader()));
      if (isAtLeastSpring3(cp)) {
        ConfigurationReloaderHolder.setInstance(new ConfigurationReloaderSpring3());
      }
      else {
        ConfigurationReloaderHolder.setInstance(new ConfigurationReloaderSpring2());
      }
    }
    catch (Throwable e) {
      LoggerFactory.getLogger("Spring-Context").error(e);
    }
  }
  /**
   * Takes a declared findAnnotationOnBean on AbstractApplicationContext as the mark of Spring 3 or
   * later.
   */
  private static boolean isAtLeastSpring3(ClassPool cp) {
    return JavassistUtil.hasDeclaredMethod(cp,
        "org.springframework.context.support.AbstractApplicationContext", "findAnnotationOnBean");
  }
}
