/*
 * Hooks doExecute of a component scan executor so that AnnotationBeanDefinitionManager is told
 * about the executor and its first two arguments each time it runs.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.spring.annotations.AnnotationBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ComponentScanExecutorCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		try {
			CtMethod m = ctClass.getDeclaredMethod("doExecute");
			// insertBefore runs the registration before doExecute's body, with $0 as the executor
			// instance.
			m.insertBefore(
					AnnotationBeanDefinitionManager.class.getName() + ".registerComponentScanExecutor($0, $1, $2);"
			);
		} catch (NotFoundException e) { /* method not present, nothing to patch */ }
	}
}
