/*
 * Rewrites initVelocityResourceLoader so each getResource call inside it also adds matching source
 * directories to the Velocity template path. The rewrite only happens when the web application
 * context class is visible to the pool. After the original call, the inserted code finds the
 * servlet context of that application context. For each directory source that accepts the
 * requested path, it appends the absolute path plus a comma to resolvedPath. A compile failure is
 * logged and the call is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class VelocityEngineFactoryCBP extends JavassistClassBytecodeProcessor{

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception{
    CtClass acw = cp.getOrNull("org.springframework.web.context.support.AbstractRefreshableWebApplicationContext");
    // The injected code casts to this class, so without it the replacement could not compile; the
    // method is then left untouched.
    if (acw == null)
      return;

    cp.importPackage("java.io");
    cp.importPackage("org.springframework.web.context.support");
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod initVelocityResourceLoader = ctClass.getDeclaredMethod("initVelocityResourceLoader");
    initVelocityResourceLoader.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException{
        // Only getResource calls are rewritten; other calls in the method keep their original
        // code.
        if ("getResource".equals(m.getMethodName())) {
          // add the matching rebel source directories as extra template paths
          try{
            // $_ = $proceed($$) keeps the original result; extra paths are added only with more
            // than one source, e.g. path "/" adds the source dir itself, path "tpl" adds new
            // File(dir, "tpl").
            m.replace("{"
                + "  $_ = $proceed($$);"
                + "  if ($0 instanceof AbstractRefreshableWebApplicationContext) {"
                + "    Object sc = ((AbstractRefreshableWebApplicationContext)$0).getServletContext();"
                + "    if (sc instanceof RebelServletContext) {"
                + "      RebelSource[] rs = ServletIntegrationFactory.getInstance().getRebelSources((RebelServletContext)sc);"
                + "      if (rs != null && rs.length > 1) {"
                + "        for (int i = 0; i < rs.length; i++){"
                + "          if (rs[i].isDir() && rs[i].acceptPath($1)) {"
                + "            File f;"
                + "            if (\"/\".equals($1)) {"
                + "              f = rs[i].getDir();"
                + "            } else {"
                + "              f = new File(rs[i].getDir(), $1);"
                + "            }"
                + "            LoggerFactory.getLogger(\"Spring\").info(\"Add extra path for Velocity templates: {}\", f.getAbsolutePath());"
                + "            resolvedPath.append(f.getAbsolutePath());"
                + "            resolvedPath.append(',');"
                + "          }"
                + "        }"
                + "      }"
                + "    }"
                + "  }"
                + "}");
          } catch (CannotCompileException e) {
            // Logged instead of rethrown, so classes lacking the names used above (such as
            // resolvedPath) still load, just without extra paths.
            LoggerFactory.getLogger("Spring").info("Older spring: " + e.getMessage());
          }
        }
      }
    });
  }
}
