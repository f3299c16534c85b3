package org.zeroturnaround.javarebel.integration.spring.cbp;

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

public class PropertiesPropertySourceLoaderCBP extends
    JavassistClassBytecodeProcessor {
  /**
   * Read once when the class loads; when true, loader classes are left unchanged.
   */
  private static final boolean IGNORE_PROPERTIES =
      ConfigurationFactory.getInstance().getBoolean("rebel.spring.ignore_properties");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (IGNORE_PROPERTIES)
      return;
    // Lets the injected source strings below use simple names such as Properties,
    // PropertiesLoaderUtils and LoggerFactory.
    cp.importPackage(ResourceReloadingProperties.class.getName());
    cp.importPackage("java.util.Properties");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.core.io.support.PropertiesLoaderUtils");
    cp.importPackage("org.springframework.core.io.Resource");

    // A loader of this class that holds one resource becomes the reload source handed to
    // ResourceReloadingProperties, through the added __reload method.
    ctClass.addInterface(cp.get(JrReloadablePropertiesLoader.class.getName()));
    ctClass.addField(CtField
        .make("private org.springframework.core.io.Resource jrResource;", ctClass));

    // Rereads the resource stored by load. If load has not run yet, this logs an error and returns
    // empty Properties rather than failing.
    String code =
        "public Properties __reload() {" +
            "  if(jrResource != null) {" +
            "    Properties props = PropertiesLoaderUtils.loadProperties(jrResource);" +
            "    return props;" +
            "  }" +
            "  LoggerFactory.getLogger(\"Spring-Boot\").error(\"jrResource == null;\");" +
            "  return new Properties();" +
            "}";
    ctClass.addMethod(CtNewMethod.make(code, ctClass));

    CtMethod method = ctClass.getDeclaredMethod("load");

    // Stored before the body runs; __reload on this loader reads the resource of its latest load.
    method.insertBefore("jrResource = resource;");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("loadProperties")) {
          // Wraps the loaded properties so later reads can reload from the same resource, with a
          // new loader of this resource as the reload source, since one loader loads many files.
          m.replace("{ " + ctClass.getName() + " jrLoader = new " + ctClass.getName() + "(); jrLoader.jrResource = resource;"
              + " $_ = new ResourceReloadingProperties($proceed($$), jrLoader, resource); }");
        }
      }
    });
  }
}
