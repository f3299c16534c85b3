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
 * locations. The loader is made to keep the {@code Resource} object and the
 * profile for later use, so that we could use them to reload
 * {@code Properties} if file content changes. This
 * processing may be turned off by setting property
 * {@code rebel.spring.ignore_properties} to {@code true}.
 *
 *
 */
public class YamlPropertySourceLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Read once when this class initializes; later changes to the setting have no effect.
   */
  private final static boolean IGNORE_PROPERTIES = ConfigurationFactory.getInstance().getBoolean("rebel.spring.ignore_properties");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Leaves the class unmodified: no marker interface, fields or __reload are added.
    if (IGNORE_PROPERTIES) {
      return;
    }

    // Import the reloading properties wrapper
    cp.importPackage(ResourceReloadingProperties.class.getName());
    cp.importPackage("java.util.Properties");
    cp.importPackage("org.zeroturnaround.javarebel");
    // Imports for the generated __reload, which parses __resource again on each call. With a null
    // __profile, matchDefault is on and the matcher has no profiles; otherwise matchDefault is off
    // and the matcher gets only __profile.
    cp.importPackage("org.springframework.boot.yaml");
    cp.importPackage("org.springframework.beans.factory.config");

    // Add interface for marker
    ctClass.addInterface(cp.get(JrReloadablePropertiesLoader.class.getName()));
    // Add "__profile" field to hold the profile
    ctClass.addField(CtField.make(
            "private String __profile;", ctClass));

    // Add "__resource" field to keep resource
    ctClass.addField(CtField.make(
            "private org.springframework.core.io.Resource __resource;", ctClass));
    // Add reloading method
    ctClass.addMethod(CtNewMethod.make(
            "public Properties __reload() {"
                    + "  YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();"
                    + "  if (__profile == null) {"
                    + "    factory.setMatchDefault(true);"
                    + "    factory.setDocumentMatchers(new SpringProfileDocumentMatcher[] { new SpringProfileDocumentMatcher() });"
                    + "  }"
                    + "  else {"
                    + "    factory.setMatchDefault(false);"
                    + "    factory.setDocumentMatchers(new SpringProfileDocumentMatcher[] { new SpringProfileDocumentMatcher( new String[] {__profile}) });"
                    + "  }"
                    + "  factory.setResources(new org.springframework.core.io.Resource[] { __resource });"
                    + "  return factory.getObject();"
                    + "}",
            ctClass));

    CtMethod method = ctClass.getDeclaredMethod("load");
    method.insertBefore("__profile = profile;");
    // insertBefore prepends, so this assignment runs before the one above; the order does not
    // matter because they are independent. Both fields are overwritten on each load call, so
    // __reload uses the latest profile and resource pair.
    method.insertBefore("__resource = resource;");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every getObject call inside load is wrapped; the wrapper takes the original result
        // together with this loader and the resource.
        if (m.getMethodName().equals("getObject")) {
          // Wrap the loaded properties
          m.replace(
                  "$_ = new ResourceReloadingProperties($proceed($$), this, resource);");
        }
      }
    });
  }
}
