/*
 * Turns a load-time weaver into a processor that applies its transformers itself instead of
 * through the platform's Instrumentation. Each constructor registers the new instance with
 * IntegrationFactory. The added process method reads the weaver's classLoader and transformers
 * fields. Calls to Instrumentation.addTransformer inside addTransformer are removed, so
 * transformers take effect only through process.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.instrument;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the weaver a ClassBytecodeProcessor that applies its registered
 * ClassFileTransformers to classes of its own classloader.
 */
public class InstrumentationLoadTimeWeaverCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.instrument");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // The generated process method reads classLoader, so without that field the class is left
    // unchanged.
    try {
      ctClass.getDeclaredField("classLoader");
    } catch (NotFoundException e) {
      LoggerFactory.getInstance().log("Skipped pathcing " + ctClass.getName());
      return;
    }
    // The interface lets each instance be passed to addIntegrationProcessor in the constructors
    // below.
    ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
    
    CtConstructor[] cs = ctClass.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      // insertAfter places the registration at the end of every constructor, after the
      // constructor's own body has run.
      cs[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, false);");
    }
    // Only classes of the weaver's own loader are changed. Transformers run in list order, each
    // receiving the previous output; null keeps the current bytes. A format error aborts the
    // remaining transformers. The agent names the class a.b.C; a transformer takes a/b/C.
    String process = 
      "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
      "  if (!classLoader.equals(cl))" +
      "    return bytecode;" +
      "  Logger log = LoggerFactory.getInstance();" +
      "  for (Iterator i = transformers.iterator(); i.hasNext(); ) {" +
      "    ClassFileTransformer t = (ClassFileTransformer) i.next();" +
      "    try {" +
      "      byte[] newBytes = t.transform(this.classLoader, classname.replace('.', '/'), null, null, bytecode);" +
      "      if (newBytes != null) {" +
      "        bytecode = newBytes;" + LOG_TRANSFORMATION_CODE +
      "      }" +
      "    }" +
      "    catch (IllegalClassFormatException e) {" +
      "      throw new RuntimeException(e);" +
      "    }" +
      "  }" +
      "  return bytecode;" +
      "}";
    // The source is compiled against ctClass, so it relies on the packages imported at the start
    // of process; LOG_TRANSFORMATION_CODE is spliced into the loop where log, t and classname are
    // in scope.
    ctClass.addMethod(CtNewMethod.make(process, ctClass));

    // transformers are not registered with Instrumentation; they are applied through process()
    CtMethod m = ctClass.getDeclaredMethod("addTransformer");
    // Only the Instrumentation call is removed; the rest of addTransformer runs as before.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getClassName().equals("java.lang.instrument.Instrumentation") && 
            m.getMethodName().equals("addTransformer")) {
          // addTransformer returns void, so an empty block is a valid replacement.
          m.replace("{}");
        }
      }
    });
  }

  /**
   * This runs only after a transformer returns new bytes. If toString throws, the error is logged
   * and an empty string is used, so later transformers still run.
   */
  private static final String LOG_TRANSFORMATION_CODE =
    "        if (log.isEnabled()) {" +
    "          String str = \"\";" +
    "          try {" +
    "            str = t.toString();" +
    "          }" +
    "          catch (Throwable e) {" +
    "            log.error(e);" +
    "          }" +
    "          log.log(\"Class '\" + classname + \"' processed by \" + MiscUtil.identityToString(t.getClass()) + \" (\" + str + \").\");" +
    "        }";
    
}
