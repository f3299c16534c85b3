/*
 * Instruments invokeBeanFactoryPostProcessors(Collection, ConfigurableListableBeanFactory) so that
 * each postProcessBeanFactory call inside it first hands the processor to the factory reloader's
 * post-processor registry, then makes the original call. That happens only when the processor is a
 * JrBeanFactoryPostProcessor and the factory a JrDefaultListableBeanFactory.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class PostProcessorRegistrationDelegateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * These parameter types select the one overload with this signature.
   */
  private static final String[] INVOKE_ARGS = new String[] { "java.util.Collection", "org.springframework.beans.factory.config.ConfigurableListableBeanFactory" };
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage("org.springframework.beans");
    
    CtMethod invokePostProcessors = ctClass.getDeclaredMethod("invokeBeanFactoryPostProcessors", cp.get(INVOKE_ARGS));
    // In the replacement, $0 is the call's target processor, $1 its first argument (the factory),
    // and $_ = $proceed($$) makes the original call and keeps its result. Registration therefore
    // happens before the processor runs.
    invokePostProcessors.instrument(new JavassistUtil.MethodCallReplaceEditor(
        "postProcessBeanFactory", 
        "{" + 
        "  if ($0 instanceof JrBeanFactoryPostProcessor &&" + 
        "   $1 instanceof JrDefaultListableBeanFactory ) {" + 
        "    JrDefaultListableBeanFactory jrFactory = (JrDefaultListableBeanFactory) $1;" +
        "    JrBeanFactoryPostProcessor jrPostProcessor = (JrBeanFactoryPostProcessor) $0;" +
        "    jrFactory.getReloader().getPostProcessorRegistry().registerPostProcessor(jrPostProcessor);" + 
        "  }" + 
        "  $_ = $proceed($$);" + 
        "}"));
  }

}
