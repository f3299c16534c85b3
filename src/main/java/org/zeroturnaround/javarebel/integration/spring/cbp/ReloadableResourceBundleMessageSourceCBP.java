/*
 * Makes every constructor that calls super end by setting the message cache period to the agent's
 * configured check interval. It assigns the cacheMillis field directly when the class declares
 * that field, and calls setCacheMillis otherwise.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ReloadableResourceBundleMessageSourceCBP extends
    JavassistClassBytecodeProcessor {

  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String setMillisSrc;
    if (JavassistUtil.hasDeclaredField(ctClass, "cacheMillis")) {
      // The interval is read once and appended with an L suffix as a long literal. For example,
      // 3000 gives "this.cacheMillis = 3000L;".
      setMillisSrc = "this.cacheMillis = " + CHECK_INTERVAL + "L;";
    }
    else {
      setMillisSrc = "setCacheMillis(" + CHECK_INTERVAL + "L);";
    }

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      // Constructors that delegate through this(...) are skipped, so the value is set once per
      // construction.
      if (c.callsSuper()) {
        c.insertAfter(setMillisSrc);
      }
    }
  }

}
