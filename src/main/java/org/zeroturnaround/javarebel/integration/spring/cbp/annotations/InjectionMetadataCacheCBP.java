/*
 * Makes a Spring metadata cache class clear itself on every class reload event. The processor adds
 * ClassEventListener, registers each new instance as a reload listener inside its no-argument
 * constructor, and adds priority() and onClassEvent(). onClassEvent() clears whichever of three
 * candidate cache fields the class declares, as chosen by findExistingField.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InjectionMetadataCacheCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.lang.ref");
		cp.importPackage("org.zeroturnaround.javarebel");

		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

		// A no-argument constructor is required; otherwise getDeclaredConstructor throws
		// NotFoundException and the class is left unprocessed. The code is inserted after the body
		// runs, and $0 is handed over only inside a WeakReference.
		CtConstructor constructor = ctClass.getDeclaredConstructor(new CtClass[0]); //default constructor
		constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");

		CtMethod priorityMethod = CtNewMethod.make("public int priority() {"
				+ "   return PRIORITY_CORE + 9900; }"
				, ctClass);
		ctClass.addMethod(priorityMethod);

		// Names are tried in this order and the first one declared wins. The chosen field's type
		// must have a no-argument clear(), or compiling onClassEvent fails.
		String cacheFields[] = new String[] {"injectionMetadataCache", "annotationMetadataCache", "classMetadata"};
		String cacheField = findExistingField(ctClass, cacheFields);
		CtMethod onClassEventMethod = CtNewMethod.make(
				" public void onClassEvent(int eventType, Class beanClass) {"
				+ cacheField + ".clear(); }"
		, ctClass);
		
		ctClass.addMethod(onClassEventMethod);
	}
	/**
	 * Only declared fields count, not inherited ones. For a class holding only classMetadata, the
	 * first two lookups throw and the third returns its name. If no name matches, the last
	 * NotFoundException is rethrown.
	 */
	private String findExistingField(CtClass ctClass, String fields[]) throws NotFoundException {
		NotFoundException exception = null;
		for (int i = 0; i < fields.length; i++) {
			try {
				return ctClass.getDeclaredField(fields[i]).getName();
			} catch (NotFoundException e) {
				exception = e;
			}
		}
		throw exception;
	}

}
