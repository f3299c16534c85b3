/*
 * Instruments newBundle of ResourceBundleMessageSource's ResourceBundle.Control so that every
 * PropertyResourceBundle it produces can be reloaded. Each bundle, whether returned by loadBundle
 * or created directly, is attached to classLoader.getResource(resourceName) together with an
 * encoding-aware content provider. The encoding comes from the local __encoding, which is set from
 * the second argument of any InputStreamReader created in the method. Nothing is changed when
 * ResourceBundle.Control cannot be found.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResourceBundleMessageSourceMessageSourceControlCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // ResourceBundle.Control not available -> skip
    if (cp.getOrNull("java.util.ResourceBundle$Control") == null) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = ctClass.getDeclaredMethod("newBundle");
    // The local starts as null at method entry, so a bundle created before any reader is attached
    // with a null encoding.
    m.addLocalVariable("__encoding", cp.get(String.class.getName()));
    m.insertBefore("__encoding = null;");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadBundle".equals(m.getMethodName())) {
          // A null result from loadBundle is passed through untouched. A non-null result is cast
          // to PropertyResourceBundle before it is attached.
          m.replace("$_ = $proceed($$);"
              + "if ($_ != null) {"
              + "  MiscIntegrationFactory.getInstance().attachUrl((java.util.PropertyResourceBundle) $_, classLoader.getResource(resourceName), new EncodingAwareResourceBundleContentProvider(__encoding));"
              + "}"); // - end of if block
        }
      }

      @Override
      public void edit(NewExpr n) throws CannotCompileException {
        if ("java.util.PropertyResourceBundle".equals(n.getClassName())) {
          n.replace("$_ = $proceed($$);"
              +
              "MiscIntegrationFactory.getInstance().attachUrl($_, classLoader.getResource(resourceName), new EncodingAwareResourceBundleContentProvider(__encoding));");
        }
        else if ("java.io.InputStreamReader".equals(n.getClassName())) {
          // $2 is the reader's encoding argument. The attachment reads __encoding at the moment
          // the bundle is created, so only a reader created before that point supplies it.
          n.replace("$_ = $proceed($$);"
              +
              "__encoding = $2;");
        }
      }

    });
  }
}
