/*
 * Reworks an overriding class loader so it serves reloadable classes and acts as a
 * ClassResourceSource. After construction, the loader excludes three package prefixes and
 * registers itself with IntegrationFactory. The added loadClass and loadClassForOverriding first
 * check already-loaded classes, then findReloadableClass, and fall back to the superclass only
 * when both give null. The class's own transformIfNecessary is removed, and the three resource
 * methods are added.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.instrument;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SimpleOverridingClassLoaderCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

		// Only the constructor taking a single ClassLoader is changed, and it must exist. The same
		// object is registered both as the loader and as its resource source.
		CtConstructor constructor = ctClass.getDeclaredConstructor(cp.get(new String[] {ClassLoader.class.getName()}));
		constructor.insertAfter("excludePackage(\"com.talnolio.javarebel\");"
				+ "excludePackage(\"org.zeroturnaround.javarebel\");"
				+ "excludePackage(\"org.zeroturnaround.jrebel\");"
				+ "IntegrationFactory.getInstance().registerClassLoader($0, this);");

		// Only names starting with the generated-class prefix are intercepted; all other names go
		// straight to super.loadClass. Checking findLoadedClass first returns a class already
		// defined by this loader instead of looking it up again.
		CtMethod loadClassMethod = CtNewMethod.make(
			"protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {"
				+ "  if (name.startsWith(\"com.talnolio.javarebel.gen\")) {"
				+ "    Class result = findLoadedClass(name);"
				+ "    if (result != null)"
				+ "      return result;"
				+ "    result = IntegrationFactory.getInstance().findReloadableClass(this, name);"
				+ "    if (result != null)"
				+ "      return result;"
				+ "  }"
				+ "  return super.loadClass(name, resolve);"
				+ "}"
			, ctClass);
		ctClass.addMethod(loadClassMethod);

		// Same lookup order as loadClass, but with no prefix filter, so every name is tried
		// against the reloadable classes first.
		CtMethod loadClassForOverridingMethod = CtNewMethod.make(
			"protected Class loadClassForOverriding(String name) throws ClassNotFoundException {"
				+ "  Class result = findLoadedClass(name);"
				+ "  if (result != null)"
				+ "    return result;"
				+ "  result = IntegrationFactory.getInstance().findReloadableClass(this, name);"
				+ "  if (result != null)"
				+ "    return result;"
				+ "  return super.loadClassForOverriding(name);"
				+ "}"
			, ctClass);
		ctClass.addMethod(loadClassForOverridingMethod);

		// If the class does not declare transformIfNecessary, the NotFoundException is caught and
		// the class is left as it is.
		try {
			CtMethod transformIfNecessaryMethod = ctClass.getDeclaredMethod("transformIfNecessary");
			ctClass.removeMethod(transformIfNecessaryMethod);
		} catch (NotFoundException e) {
			// transformIfNecessary not declared here, nothing to remove
		}

        // Class bytes are located through the parent loader; for example "a.b.C" becomes
        // "a/b/C.class".
        final CtMethod getClassResourceMethod = CtNewMethod.make(
			"public Resource getClassResource(String className) {"
				+ "  String name = className.replace('.', '/') + \".class\";"
				+ "  return ResourceUtil.asResource(getParent().getResource(name));"
				+ "}"
			, ctClass);
        ctClass.addMethod(getClassResourceMethod);

        // Both local lookups return null, so the loader reports no resources of its own.
        final CtMethod getLocalResourceMethod = CtNewMethod.make(
			"public Resource getLocalResource(String name) {"
				+ "  return null;"
				+ "}"
			, ctClass);
        ctClass.addMethod(getLocalResourceMethod);

        final CtMethod getLocalResourcesMethod = CtNewMethod.make(
			"public Resource[] getLocalResources(String name) {"
				+ "  return null;"
				+ "}"
			, ctClass);
        ctClass.addMethod(getLocalResourcesMethod);
	}
}
