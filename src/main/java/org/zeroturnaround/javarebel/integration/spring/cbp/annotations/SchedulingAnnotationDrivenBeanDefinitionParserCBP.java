/*
 * Inserts a guard at the start of the class's declared parse method. While JrBeanReloader reports
 * that bean definitions are being reloaded, parse returns null at once; otherwise its body runs
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SchedulingAnnotationDrivenBeanDefinitionParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.springframework.beans");

		// Looked up by name only. If parse is not declared on this class, NotFoundException stops
		// processing.
		CtMethod parseMethod = ctClass.getDeclaredMethod("parse");
		parseMethod.insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions()) {"
				+ "  return null;"
				+ "}");
	}
}
