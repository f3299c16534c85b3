/*
 * Makes the properties of PropertySourcesPlaceholderConfigurer reloadable, but only when
 * PropertySourcesPropertyResolver resolves and rebel.spring.ignore_properties is off. After
 * postProcessBeanFactory, the configurer's property resources are registered with
 * PropertyResourceConfigurerHelper, unless a reload for this same instance is in progress. For
 * exact instances of the class, mergeProperties is overridden to keep its result in a props field.
 * __reload then merges a fresh super.mergeProperties() into that same Properties object, so code
 * holding it sees new values. Otherwise only a debug message is logged.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrReloadablePropertiesLoader;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PropertySourcesPlaceholderConfigurerCBP extends JavassistClassBytecodeProcessor {

  /**
   * The setting is read once, when this class is loaded.
   */
  private static final boolean IGNORE_PROPERTIES = ConfigurationFactory.getInstance().getBoolean("rebel.spring.ignore_properties");

  public static final Logger log = LoggerFactory.getLogger("Spring");
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("java.io.IOException");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.prop");

    // getOrNull returns null rather than throwing, so this serves as a presence check.
    CtClass klass = cp.getOrNull("org.springframework.core.env.PropertySourcesPropertyResolver");
    if (klass != null && !IGNORE_PROPERTIES) {
      // The MonitorUtil key includes this instance's identity string, so the guard is per
      // configurer. Registration is skipped only while a reload of this particular instance is
      // active.
      ctClass
        .getDeclaredMethod("postProcessBeanFactory")
        .insertAfter("if (!MonitorUtil.isActive(\"reload-properties-\" + MiscUtil.identityToString($0))) {"
            + "  PropertyResourceConfigurerHelper.registerPropertiesResources($0, $1);"
            + "}");


      makeReloadable(cp, ctClass);
    }
    else {
      log.debug("PropertiesLoaderSupport patching skipped.");
    }
  }

  private void makeReloadable(ClassPool cp, CtClass ctClass) {
    try {
      // volatile makes the value written by mergeProperties visible to another thread that later
      // calls __reload.
      ctClass.addField(CtField.make("private volatile Properties props;", ctClass));

      ctClass.addInterface(cp.get(JrReloadablePropertiesLoader.class.getName()));

      // merge only adds and overwrites, so keys dropped from the sources keep their old values.
      // Example: orig {a=1,b=2} merged with other {a=3} gives {a=3,b=2}.
      CtMethod methodMerge = CtNewMethod.make("public void merge (Properties orig, Properties other) {"
          + "  orig.putAll(other);"
          + "}", ctClass);
      ctClass.addMethod(methodMerge);

      // Until mergeProperties has run once, props is null and __reload does nothing.
      CtMethod methodReload = CtNewMethod.make("public void __reload() {"
          + "  if (props != null) {"
          + "    merge(props, super.mergeProperties());"
          + "  }"
          + "}", ctClass);
      ctClass.addMethod(methodReload);

      // The exact class-name check means subclasses never fill props. They get a fresh merge on
      // every call, and __reload does nothing for them.
      CtMethod method = CtNewMethod.make("protected Properties mergeProperties() throws IOException {"
          + "  if(getClass().getName().equals(\"org.springframework.context.support.PropertySourcesPlaceholderConfigurer\")) {"
          + "    props = super.mergeProperties();"
          + "    return props;"
          + "  }"
          + "  return super.mergeProperties();"
          + "} ", ctClass
      );
      ctClass.addMethod(method);
    }
    catch (CannotCompileException ex) {
      // A CannotCompileException is logged as an error with its stack trace, and any other
      // exception as a warning. Members added before the failure stay on the class.
      log.error("Patching PropertySourcesPlaceholderConfigurer failed: " + ex.getMessage());
      log.error(ex);
    }
    catch (Exception e) {
      log.warn("Skip patching PropertySourcesPlaceholderConfigurer: " + e.getMessage());
    }
  }
}
