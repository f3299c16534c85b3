package org.zeroturnaround.javarebel.integration.spring.cbp.boot;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.spring.annotations.JrReloadablePropertiesLoader;
import org.zeroturnaround.javarebel.integration.spring.annotations.ResourceReloadingProperties;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Spring Boot will try to load property resources based on configs possible
 * locations. The loader is made to keep the {@code Resource} object for later
 * use, so that we could use it to reload
 * {@code Properties} if file content changes. This
 * processing may be turned off by setting property
 * {@code rebel.spring.ignore_properties} to {@code true}.
 *
 *
 */
public class PropertiesPropertySourceLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Read once when this class initializes; changing the setting afterwards has no effect.
   */
  private final static boolean IGNORE_PROPERTIES = ConfigurationFactory.getInstance().getBoolean("rebel.spring.ignore_properties");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Leaves the loader class untouched, so no marker interface, field or __reload is added.
    if (IGNORE_PROPERTIES) {
      return;
    }

    // Import the reloading properties wrapper
    cp.importPackage(ResourceReloadingProperties.class.getName());
    // These imports let the generated source use short names. __reload reads jrResource again on
    // each call. With no resource it logs an error and returns empty Properties rather than null.
    cp.importPackage("java.util.Properties");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.core.io.support.PropertiesLoaderUtils");
    cp.importPackage("org.springframework.core.io.Resource");

    // Add interface for marker
    ctClass.addInterface(cp.get(JrReloadablePropertiesLoader.class.getName()));
    // Add "jrResource" field to hold the resource
    ctClass.addField(CtField.make(
            "private org.springframework.core.io.Resource jrResource;", ctClass));
    // Add reloading method
    ctClass.addMethod(CtNewMethod.make(
            "public Properties __reload() {"
                    + "  if(jrResource != null) {"
                    + "    Properties props = PropertiesLoaderUtils.loadProperties(jrResource);"
                    + "    return props;"
                    + "  }"
                    + "  LoggerFactory.getLogger(\"Spring-Boot\").error(\"jrResource == null;\");"
                    + "  return new Properties();"
                    + "}",
            ctClass));

    CtMethod method = ctClass.getDeclaredMethod("load");
    // Each load call overwrites jrResource, so __reload always reads the resource of the latest
    // load on this loader instance.
    method.insertBefore("jrResource = resource;");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every loadProperties call inside load is wrapped, and the wrapper is handed this loader
        // and the resource.
        if (m.getMethodName().equals("loadProperties")) {
          // Wrap the loaded properties
          m.replace(
                  "$_ = new ResourceReloadingProperties($proceed($$), this, resource);");
        }
      }
    });
  }
}
