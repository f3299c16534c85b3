/*
 * Rewrites an RMI service exporter class so that each info or debug call it makes is also sent to
 * a JRebel logger with a stack trace, and so that destroy returns early during bean definition
 * reloads. The static logger field is added first because the log calls injected into every
 * declared method refer to it.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Mirrors the info and debug log calls of RmiServiceExporter to the JRebel logger together with a stack trace,
 * and skips destroy while bean definitions are being reloaded.
 */
public class RmiServiceExporterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.beans");
    
    // Logger and LoggerFactory resolve by simple name through the package imported above.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"RmiServiceExporter\");", ctClass));
    
    for(CtMethod method: ctClass.getDeclaredMethods()) {
      method.instrument(
        new ExprEditor() {
          public void edit(MethodCall methodCall) throws CannotCompileException {
            if("info".equals(methodCall.getMethodName()) || "debug".equals(methodCall.getMethodName())) {
              // The original call runs first and its result is kept in $_. Then the first
              // argument, turned into a string by concatenation, goes to the same-named jrLogger
              // method, with a new exception supplying the trace.
              methodCall.replace("$_ = $proceed($$);" + 
                                 "jrLogger." + methodCall.getMethodName() + "(\"\" + $1, new RuntimeException());");
            } else if ("isDebugEnabled".equals(methodCall.getMethodName())) {              
              // Forcing isDebugEnabled to true makes guarded debug calls run, so they too reach
              // the mirroring above.
              methodCall.replace("$_ = true;");
            }
          }
        });
    }
    
    // Keep the exported service while bean definitions are being reloaded
    CtMethod destroy = ctClass.getDeclaredMethod("destroy");
    destroy.insertBefore(
      "if (JrBeanReloader.isReloadingBeanDefinitions()) { " +
      " return;" +
      "}");
  }
}
