/*
 * Rewrites a component-scan parser so that each parse is registered for re-running and runs inside
 * scanner enter and exit markers. The original parse, or doParse, body moves to an added reparse
 * method. The new parse body registers this parser with its two arguments, then calls reparse.
 * Each parser instance owns one ClassPathScanningDirManager, which it hands to the scanner it
 * builds: after createScanner when that method exists, otherwise at the
 * ClassPathBeanDefinitionScanner constructor call inside reparse.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ConstructorCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.integration.spring.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.javarebel.integration.spring.annotations.JrBeanDefinitionParser;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ComponentScanBeanDefinitionParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = null;

    cp.importPackage("java.util");
    cp.importPackage("org.springframework.context.annotation");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.annotations");

    ctClass.addInterface(cp.get(JrBeanDefinitionParser.class.getName()));

    try {
      // If neither parse nor doParse exists, the second NotFoundException propagates out of
      // process.
      m = ctClass.getDeclaredMethod("parse");
    } catch (NotFoundException e) {
      // older parsers only declare doParse
      m = ctClass.getDeclaredMethod("doParse");
    }

    patchParseMethod(cp, ctClass, m);
  }

  private void patchParseMethod(ClassPool cp, CtClass ctClass, CtMethod parseMethod) throws NotFoundException,
      CannotCompileException {

    // The copy is taken before setBody, so reparse keeps the original logic while parse becomes
    // the registering wrapper.
    CtMethod reparseMethod = CtNewMethod.copy(parseMethod, "reparse", ctClass, null);
    ctClass.addMethod(reparseMethod);

    // $0 is the parser and $1 and $2 its two arguments. Registering the parser lets it be
    // re-invoked later through reparse, which skips registration.
    parseMethod.setBody("{ " +
        "  AnnotationBeanDefinitionManager.registerComponentScanner($0, $1, $2);" +
        "  return reparse($1, $2);" +
        "}");

    reparseMethod.insertBefore("AnnotationBeanDefinitionManager.enterScanner($2);");
    // Passing true makes exitScanner run as a finally block, so an exception in reparse still
    // pairs it with enterScanner.
    reparseMethod.insertAfter("AnnotationBeanDefinitionManager.exitScanner();", true);

    // The initializer runs per instance, so all scanners created by one parser, across repeated
    // reparse calls, share the same manager.
    ctClass.addField(new CtField(cp.get(ClassPathScanningDirManager.class.getName()), "jrManager", ctClass),
        "new " + ClassPathScanningDirManager.class.getName() + "();");

    // implement set monitored classes
    try {
      CtMethod createScanner = ctClass.getDeclaredMethod("createScanner");
      // $_ is the scanner just created. The instanceof check passes the manager only to scanners
      // whose class was instrumented with the provider interface.
      createScanner
          .insertAfter("if ($_ instanceof JrClassPathScanningCandidateComponentProvider) { "
              + " ((JrClassPathScanningCandidateComponentProvider)$_).setMonitoredClasses(jrManager);"
              + "}");

    } catch (NotFoundException e) {

      reparseMethod.instrument(new ExprEditor() {
        public void edit(ConstructorCall c) throws CannotCompileException {
          // no createScanner: hook the scanner constructor call instead
          if ("org.springframework.context.annotation.ClassPathBeanDefinitionScanner".equals(c.getClassName())) {

            // Only calls whose class name matches ClassPathBeanDefinitionScanner exactly are
            // rewritten. Other scanner classes get no manager here.
            c.replace("$_ = $proceed($$);"
                + "if ($_ instanceof JrClassPathScanningCandidateComponentProvider) { "
                + " ((JrClassPathScanningCandidateComponentProvider)$_).setMonitoredClasses(jrManager);"
                + "}");
          }
        }
      });

    }
  }
}
