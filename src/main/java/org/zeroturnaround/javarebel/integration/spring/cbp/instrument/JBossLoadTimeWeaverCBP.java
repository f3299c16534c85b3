/*
 * When the rebel.enable_test_hacks setting is on, rewrites the ClassLoader constructor of a JBoss
 * load-time weaver. The transformer it stores in delegatingTransformer is first passed through the
 * helper, which unwraps a JLIClassTransformer to its inner transformer.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.instrument;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Replace used ClassFileTransformer to get rid of a JLIClassTransformer.
 */
public class JBossLoadTimeWeaverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Read once when this class is initialized, so changing the setting later has no effect.
   */
  public static final boolean TEST_HACKS = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!TEST_HACKS) {
      return;
    }

    cp.importPackage(Wildfly13ClassTransformerHelper.class.getName());

    CtConstructor constructor = ctClass.getDeclaredConstructor(cp.get(new String[]{ClassLoader.class.getName()}));
    constructor.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess fa) throws CannotCompileException {
        if (fa.isWriter() && "delegatingTransformer".equals(fa.getFieldName())) {
          // $1 is the value being assigned, and $proceed performs the original write with the
          // helper's result instead.
          fa.replace("$proceed(Wildfly13ClassTransformerHelper.getDelegatingClassFileTransformer($1));");
        }
      }
    });
  }
}
