/*
 * Rewrites Spring Boot's YAML property source loader so that the properties it loads can be
 * reloaded later. The class gains the JrReloadablePropertiesLoader interface, fields for a profile
 * and a resource, and a __reload method that parses that resource again for that profile. load
 * stores its profile and resource on entry. Each getObject result inside load is wrapped in
 * ResourceReloadingProperties, together with a new loader carrying the same profile and resource.
 * With rebel.spring.ignore_properties set, the class is left unchanged.
 */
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

public class YamlPropertySourceLoaderCBP extends JavassistClassBytecodeProcessor {
  private static final boolean IGNORE_PROPERTIES = ConfigurationFactory.getInstance().getBoolean("rebel.spring.ignore_properties");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (IGNORE_PROPERTIES) return;

    // These imports let the Javassist source strings below use short names such as Properties,
    // YamlPropertiesFactoryBean and SpringProfileDocumentMatcher.
    cp.importPackage(ResourceReloadingProperties.class.getName());
    cp.importPackage("java.util.Properties");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.boot.yaml");
    // Spring's YamlPropertiesFactoryBean, for Boot versions without their own (1.2 and later)
    cp.importPackage("org.springframework.beans.factory.config");

    ctClass.addInterface(cp.get(JrReloadablePropertiesLoader.class.getName()));
    ctClass.addField(CtField.make("private String __profile;", ctClass));
    ctClass.addField(CtField.make("private org.springframework.core.io.Resource __resource;", ctClass));

    // A null profile uses a matcher with no profiles and turns matchDefault on. A named profile,
    // for example "dev", uses a matcher for that name with matchDefault off. This mirrors how load
    // chose documents for the same profile.
    String code =
            "public Properties __reload() {" +
            "  YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();" +
            "  if (__profile == null) {" +
            "    factory.setMatchDefault(true);" +
            "    factory.setDocumentMatchers(new SpringProfileDocumentMatcher[] { new SpringProfileDocumentMatcher() });" +
            "  }" +
            "  else {" +
            "    factory.setMatchDefault(false);" +
            "    factory.setDocumentMatchers(new SpringProfileDocumentMatcher[] { new SpringProfileDocumentMatcher( new String[] {__profile}) });" +
            "  }" +
            "  factory.setResources(new org.springframework.core.io.Resource[] { __resource });" +
            "  return factory.getObject();" +
            "}";
    ctClass.addMethod(CtNewMethod.make(code, ctClass));

    CtMethod method = ctClass.getDeclaredMethod("load");

    // insertBefore prepends, so the resource assignment below runs first. The order is harmless
    // because both are plain stores of load's parameters.
    method.insertBefore("__profile = profile;");
    method.insertBefore("__resource = resource;");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        // Every getObject result in load is wrapped, so the returned properties can reload from
        // the same resource and profile through a new loader of them, since one loader loads many.
        if (m.getMethodName().equals("getObject")) {
          // profile and resource are load's parameters here, so each wrapper's loader replays
          // exactly the arguments of the load that produced it.
          m.replace("{ " + ctClass.getName() + " jrLoader = new " + ctClass.getName() + "(); jrLoader.__profile = profile;"
              + " jrLoader.__resource = resource; $_ = new ResourceReloadingProperties($proceed($$), jrLoader, resource); }");
        }
      }
    });
  }
}
