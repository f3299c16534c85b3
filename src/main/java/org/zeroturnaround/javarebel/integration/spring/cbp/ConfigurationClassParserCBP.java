/*
 * Adds two reload behaviours to a configuration class parser. During a bean definition reload,
 * processConfigurationClass skips an imported configuration class that was first processed as not
 * imported, using flags stored in the bean factory data on the first pass. Also during reload, a
 * FileNotFoundException mentioning "does not exist" from a nested parse call is logged as a
 * warning instead of thrown. Each change is applied only when the methods and fields it needs
 * exist.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigurationClassParserCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    // Importing the parser's own package lets the added source name ConfigurationClass without
    // qualification.
    cp.importPackage(ctClass.getPackageName());

    // Static logger used by the source inserted into both instrumented methods.
    ctClass.addField(CtField.make("private static final Logger log = LoggerFactory.getLogger(\"Spring\");", ctClass));

    skipImportingScannedComponents(cp, ctClass);

    ignoreParsingErrorsForRemovedClassesOnReload(ctClass);
  }

   private void ignoreParsingErrorsForRemovedClassesOnReload(CtClass ctClass) throws CannotCompileException {
    // JavassistUtil returns null here when parse(Set) is not declared, which the check below
    // relies on.
    CtMethod parse = JavassistUtil.getDeclaredMethod(ctClass, "parse", new String[]{Set.class.getName()});
    if (parse == null) {
      return; // no parse(Set) method to instrument
    }

    // Every call named parse inside parse(Set) is wrapped; the exception is rethrown outside a
    // reload, when its message is null, or when the message lacks "does not exist". holder must be
    // a name in scope at each call site.
    parse.instrument(CBPs.replaceMethodCall("parse",
      "try {" +
      "  $_ = $proceed($$);" + // note that $$ magically refers to the actual param list
      "} catch(java.io.FileNotFoundException notFound) {" +
      "  if (!JrBeanReloader.isReloadingBeanDefinitions()) {" +
      "    throw notFound;" +
      "  }" +
      "  else if (notFound.getMessage() == null || !notFound.getMessage().contains(\"does not exist\")) {" +
      "    throw notFound;" +
      "  }" +
      "  else {" +
      "    log.warn(\"Failed to re-parse '\" + holder.getBeanName() + \"' during reload, most likely class was renamed or deleted!\");" +
      "  }" +
      "}"
      ));
  }

  private void skipImportingScannedComponents(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtClass configurationClass = cp.getOrNull("org.springframework.context.annotation.ConfigurationClass");

    if (!JavassistUtil.hasDeclaredMethod(configurationClass, "isImported")) {
      return; // ConfigurationClass does not track whether it was imported
    }

    if (!JavassistUtil.hasDeclaredField(ctClass, "registry")) {
      return; // no registry field to read the bean factory data from
    }

    // configurationClasses is either a Map or an iterable collection, and getExisting is compiled
    // to match, returning the stored equal instance or null.
    if (isOfType(ctClass.getDeclaredField("configurationClasses"), Map.class)) {
      ctClass.addMethod(CtMethod.make("private ConfigurationClass getExisting(ConfigurationClass key) {" +
              "  return (ConfigurationClass) configurationClasses.get(key);" +
              "}", ctClass));
    } else {
      // A linear equals search that returns the instance already recorded, not the argument, so
      // its isImported flag is the one first seen.
      ctClass.addMethod(CtMethod.make("private ConfigurationClass getExisting(ConfigurationClass key) {" +
              "  for (Iterator it = configurationClasses.iterator(); it.hasNext(); ) {" +
              "    ConfigurationClass cc = (ConfigurationClass) it.next();" +
              "    if (cc.equals(key))" +
              "      return cc;" +
              "  }" +
              "  return null;" +
              "}", ctClass));
    }
    // On the first pass an existing entry's imported flag is saved under the class name, e.g.
    // "a.Config" -> FALSE; on reload, that FALSE together with $1.isImported() true returns early.
    // A null flag never skips. The cast requires registry to be a JrDefaultListableBeanFactory.
    ctClass.getDeclaredMethod("processConfigurationClass").
        insertBefore(
                "JrBeanFactoryData data = ((JrDefaultListableBeanFactory) registry).getBeanFactoryData();" +
                "String name = $1.getMetadata().getClassName();" +
                "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
                "  Boolean originallyImported = (Boolean) data.getProcessedConfigurationClasses().get(name);" +
                "  if ($1.isImported() && originallyImported != null && !originallyImported.booleanValue()) {" +
                "    log.trace(\"skipped importing configuration {}\", name);" +
                "    return;" +
                "  }" +
                "} else {" +
                "  ConfigurationClass existing = getExisting($1);" +
                "  if (existing != null) {" +
                "    data.getProcessedConfigurationClasses().put(name, Boolean.valueOf(existing.isImported()));" +
                "  }" +
                "}");
  }

  /**
   * Exact type equality: a field declared as a Map subtype does not count as Map.
   */
  private boolean isOfType(CtField field, Class expected) throws NotFoundException {
    // Resolving through the field's own pool makes both CtClass objects come from one pool, so
    // equals can compare them.
    CtClass expectedCt = field.getDeclaringClass().getClassPool().get(expected.getName());
    return field.getType().equals(expectedCt);
  }

}
