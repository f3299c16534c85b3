// Stand-in for the agent SDK's processor helpers: a fluent patch builder over one CtClass, and a
// method-call replacing editor.
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;

import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CBPs {

  public static Builder process(ClassPool cp, CtClass ctClass) {
    return new Builder(cp, ctClass);
  }

  /** Replaces every call of a method with that name by src. */
  public static ExprEditor replaceMethodCall(String methodName, String src) {
    return new JavassistUtil.MethodCallReplaceEditor(methodName, src);
  }

  /** After skipIfNoClass finds the class missing, every later step does nothing. */
  public static class Builder {
    private final ClassPool cp;
    private final CtClass ctClass;
    private boolean skip;

    Builder(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    public Builder importClass(Class klass) {
      if (!skip) cp.importPackage(klass.getName());
      return this;
    }

    public Builder importPackage(String name) {
      if (!skip) cp.importPackage(name);
      return this;
    }

    public Builder skipIfNoClass(String className) {
      if (cp.getOrNull(className) == null) skip = true;
      return this;
    }

    public Builder addInterface(Class klass) throws NotFoundException {
      if (!skip) ctClass.addInterface(cp.get(klass.getName()));
      return this;
    }

    public Builder addMethod(String src) throws CannotCompileException {
      if (!skip) ctClass.addMethod(CtNewMethod.make(src, ctClass));
      return this;
    }

    /** Appends to the static initialiser, creating it if absent. */
    public void insertAfterClinit(String src) throws CannotCompileException {
      if (!skip) ctClass.makeClassInitializer().insertAfter(src);
    }

    /** Appends to every constructor that calls super(..) rather than this(..). */
    public void insertAfterLeafCtors(String src) throws CannotCompileException {
      if (skip) return;
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        if (c.callsSuper()) c.insertAfter(src);
      }
    }

    /** Inserts at the start of the method declared with exactly these parameters (NotFoundException if none). */
    public void insertBefore(String method, CtClass[] params, String src) throws NotFoundException, CannotCompileException {
      if (!skip) ctClass.getDeclaredMethod(method, params).insertBefore(src);
    }
  }
}
