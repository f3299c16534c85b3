/*
 * Adds the JrScannedGenericBeanDefinition interface to the processed class's bytecode and nothing
 * else, so instances of the class become instances of that interface; no methods or fields are
 * added.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.springframework.beans.JrScannedGenericBeanDefinition;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ScannedGenericBeanDefinitionCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		ctClass.addInterface(classPool.get(JrScannedGenericBeanDefinition.class.getName()));
	}
}
