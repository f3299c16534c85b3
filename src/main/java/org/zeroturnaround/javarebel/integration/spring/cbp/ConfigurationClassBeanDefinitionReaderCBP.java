/*
 * Instruments the reader that turns bean methods into bean definitions so that, on reload, a
 * definition this reader registered earlier can be replaced rather than kept as an existing one.
 * Every definition it registers is remembered in a per-reader set and reported to
 * ConfigurationReloaderSpring3 first. Loading of imported resources is bracketed by
 * XmlBeanDefinitionManager enter and exit calls.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.xml.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigurationClassBeanDefinitionReaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.context.annotation");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.annotations");
    // The set comes from WeakUtil and is wrapped in synchronizedSet, so adds and lookups from
    // different threads are serialized.
    ctClass.addField(CtField.make("private final Set createdByThis = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());", ctClass));

    CtMethod loadBeanDefinitionsForModelMethod;
    // Tries loadBeanDefinitionsForBeanMethod first and falls back to
    // loadBeanDefinitionsForModelMethod; if neither exists, the second lookup's NotFoundException
    // propagates out of process.
    try {
      loadBeanDefinitionsForModelMethod =
          ctClass.getDeclaredMethod("loadBeanDefinitionsForBeanMethod");
    } catch (NotFoundException e) {
      loadBeanDefinitionsForModelMethod =
          ctClass.getDeclaredMethod("loadBeanDefinitionsForModelMethod");
    }

    // The helpers compile only if both BeanMethod and ConfigurationClass.getBeanMethods exist;
    // without them the existing-definition checks are left unchanged.
    final boolean hasBeanMethod =
      cp.getOrNull("org.springframework.context.annotation.BeanMethod") != null &&
      JavassistUtil.hasDeclaredMethod(cp, "org.springframework.context.annotation.ConfigurationClass", "getBeanMethods");
    if (hasBeanMethod) {
      // True when another BeanMethod object of the same configuration class has the same method
      // name; the method itself is skipped by reference comparison.
      ctClass.addMethod(CtMethod.make("private boolean hasOverloads(BeanMethod bm) {" +
              "  String name = bm.getMetadata().getMethodName();" +
              "  for (Iterator it = bm.getConfigurationClass().getBeanMethods().iterator(); it.hasNext(); ) {" +
              "    BeanMethod other = (BeanMethod) it.next();" +
              "    if (bm != other && name.equals(other.getMetadata().getMethodName()))" +
              "      return true;" +
              "  }" +
              "  return false;" +
              "}", ctClass));
      // Follows originating definitions to the root, e.g. a definition D1 whose origin is D0
      // yields D0's factory method name.
      ctClass.addMethod(CtMethod.make("private String getFactoryMethodName(BeanDefinition def) {" +
              "  while (def.getOriginatingBeanDefinition() != null)" +
              "    def = def.getOriginatingBeanDefinition();" +
              "  return def.getFactoryMethodName();" +
              "}", ctClass));
      // Overwriting is forced only for a non-overloaded method whose old definition this reader
      // created and whose root factory method name equals the method name.
      ctClass.addMethod(CtMethod.make("private boolean forceOverwrite(BeanMethod beanMethod, String beanName) {" +
              "  BeanDefinition oldDef = registry.getBeanDefinition(beanName);" +
              "  return !hasOverloads(beanMethod)" +
              "      && createdByThis.contains(oldDef)" +
              "      && MiscUtil.objectEquals(beanMethod.getMetadata().getMethodName(), getFactoryMethodName(oldDef));" +
              "}", ctClass));
    }

    loadBeanDefinitionsForModelMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if (hasBeanMethod && (
            "containsBeanDefinition".equals(methodName) ||
            "isOverriddenByExistingDefinition".equals(methodName))) {
          // Joining with !forceOverwrite turns an "already exists" or "overridden" answer into
          // false, so registration proceeds; beanMethod and beanName must be names in scope in the
          // instrumented method.
          m.replace("$_ = $proceed($$) && !forceOverwrite(beanMethod, beanName);");
        }
        if ("registerBeanDefinition".equals(methodName)) {
          // The registry, name ($1) and definition ($2) are reported and recorded before $proceed,
          // so the set holds the definition even if registration then throws.
          m.replace("ConfigurationReloaderSpring3.beforeRegisterConfigBean(registry, $1, $2);" +
                    "createdByThis.add($2);" +
                    "$proceed($$);");
        }
      }
    });


    CtMethod m = ctClass.getDeclaredMethod("loadBeanDefinitionsFromImportedResources");
    m.insertBefore(XmlBeanDefinitionManager.class.getName() + ".enterParseImportedXml();");
    // The true flag places the exit call in a finally block, so it runs when loading throws and
    // enter and exit stay paired.
    m.insertAfter(XmlBeanDefinitionManager.class.getName() + ".exitParseImportedXml();", true);
  }

}
