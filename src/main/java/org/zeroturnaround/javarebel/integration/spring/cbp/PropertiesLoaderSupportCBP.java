/*
 * Rewrites the processed class so that its mergeProperties result is wrapped in a
 * ReloadingProperties that keeps a reference back to the instance. The original body survives as
 * __mergeProperties, and the added __reload calls it again to fetch fresh properties. Patching
 * only happens when PropertySourcesPropertyResolver is present in the class pool.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.annotations.JrReloadablePropertiesLoader;
import org.zeroturnaround.javarebel.integration.spring.annotations.ReloadingProperties;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PropertiesLoaderSupportCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// Lets the compiled source strings use short names such as Properties from java.util.
		cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    // check new version of spring
    CtClass klass = cp.getOrNull("org.springframework.core.env.PropertySourcesPropertyResolver");
    if (klass == null) {
      // old version do nothing
      LoggerFactory.getLogger("Spring").debug("PropertiesLoaderSupport patching skipped. Old spring version");
      return;
    }

		try {
			CtMethod method = ctClass.getDeclaredMethod("mergeProperties");
			// The copy must be taken before setBody, since it preserves the original body that
			// both the new mergeProperties and __reload delegate to.
			CtMethod origMethod = CtNewMethod.copy(method, "__mergeProperties", ctClass, null);
			ctClass.addMethod(origMethod);

      ctClass.addInterface(cp.get(JrReloadablePropertiesLoader.class.getName()));
			// In Javassist source, $0 means this, so the wrapper receives the loader itself.
			method.setBody("return new " + ReloadingProperties.class.getName() + "(__mergeProperties(), $0);");
      CtMethod methodReload = CtNewMethod.make(
          "public Properties __reload() {" +
              "  return __mergeProperties();" +
              "}", ctClass);
      ctClass.addMethod(methodReload);
		} catch (Exception e) {
			LoggerFactory.getLogger("Spring").warn("Skip patching PropertiesLoaderSupport: " + e.getMessage());
		}
	}
}
