/*
 * Returns the transformer wrapped inside a JLIClassTransformer, read reflectively from its
 * transformer field. An object of any other class, or one with no wrapped value, comes back
 * unchanged, and null yields null.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.instrument;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class Wildfly13ClassTransformerHelper {

  public static Object getDelegatingClassFileTransformer(Object transformer) {
    if (transformer == null) {
      return null;
    }

    Class<?> transformerClass = transformer.getClass();
    if ("org.jboss.modules.JLIClassTransformer".equals(transformerClass.getName())) {
      Object wrappedTransformer = ReflectionUtil.getFieldValue(transformer, "transformer");
      if (wrappedTransformer != null) {
        return wrappedTransformer;
      }
    }

    return transformer;
  }
}
