// Stand-in for the agent SDK's Javassist helpers: lookups that answer false/null instead of
// throwing, a local variable bound to a parameter, and a method-call replacing editor.
package org.zeroturnaround.javarebel.integration.util;

import java.util.Arrays;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String method) {
    return hasDeclaredMethod(cp.getOrNull(className), method);
  }

  /** Any declared overload with that name; false for a null class. */
  public static boolean hasDeclaredMethod(CtClass ctClass, String method) {
    if (ctClass == null) return false;
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(method)) return true;
    }
    return false;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String field) {
    if (ctClass == null) return false;
    for (CtField f : ctClass.getDeclaredFields()) {
      if (f.getName().equals(field)) return true;
    }
    return false;
  }

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  /** The method declared with exactly these parameter type names, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String method, String[] paramTypeNames) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (!m.getName().equals(method)) continue;
      try {
        CtClass[] params = m.getParameterTypes();
        String[] names = new String[params.length];
        for (int i = 0; i < params.length; i++) names[i] = params[i].getName();
        if (Arrays.equals(names, paramTypeNames)) return m;
      }
      catch (NotFoundException e) {
        // a parameter type is not in the pool, so this is not the overload asked for
      }
    }
    return null;
  }

  /** Adds a local variable named localName holding parameter paramIndex (1-based), set on entry. */
  public static void addLocalForParameter(CtMethod method, int paramIndex, String localName) throws NotFoundException, CannotCompileException {
    method.addLocalVariable(localName, method.getParameterTypes()[paramIndex - 1]);
    method.insertBefore(localName + " = $" + paramIndex + ";");
  }

  /** Replaces every call of a method with that name, whatever its class, by src. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String src;

    public MethodCallReplaceEditor(String methodName, String src) {
      this.methodName = methodName;
      this.src = src;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (methodName.equals(m.getMethodName())) m.replace(src);
    }
  }
}
