/*
 * Rewrites a class's bytecode so its declared checkPropertySkipping method decides by whether a
 * property value is set rather than by a contains call, editing only that method's call sites
 * through Javassist.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InjectedElementCBP extends JavassistClassBytecodeProcessor {

  /**
   * Throws if ctClass declares no checkPropertySkipping method, since Javassist's
   * getDeclaredMethod fails instead of returning null.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // replace the contains() check with a check for a non-null property value
    CtMethod m = ctClass.getDeclaredMethod("checkPropertySkipping");
    m.instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            // Matches by name alone, so every call named contains inside the method is rewritten,
            // whatever its receiver or signature.
            if ("contains".equals(m.getMethodName())) {
              // $0 is the original receiver and $1 its first argument; $_ takes the boolean that
              // replaces the contains result.
              m.replace("$_ = $0.getPropertyValue($1) != null;");
            }
          }
        }
    );
  }
}
