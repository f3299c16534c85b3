// Stand-in for the agent SDK's bytecode processor: transforms the bytes of a class being defined.
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
  /** className is dotted ("a.b.C$D"); returns the new bytes, or the given ones if unchanged. */
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
