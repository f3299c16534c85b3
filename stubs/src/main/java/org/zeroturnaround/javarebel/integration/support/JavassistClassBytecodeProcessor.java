// Stand-in for the agent SDK's Javassist processor base: parses the class into a fresh ClassPool
// that sees the defining loader's classes, lets the subclass patch it, and returns the new bytes.
// Exceptions go to the agent's transformer, which logs them and keeps the class unchanged.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool();
      cp.appendClassPath(new LoaderClassPath(cl != null ? cl : ClassLoader.getSystemClassLoader()));
      cp.appendSystemPath();
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException("Processing " + className + " failed", e);
    }
  }

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
