/*
 * Rewrites Spring's path-matching resolver at load time so that results from
 * findPathMatchingResources are passed, with the root directory and its resources, through
 * PathMatchingResourcePatternResolverUtil.filter. The original logic is kept in a copy named
 * _findPathMatchingResources. When component scan support is visible to this loader, jar lookups,
 * and VFS lookups outside plain files, are skipped while AnnotationBeanDefinitionManager reports a
 * scan. The VFS patch edits the copy, so it only takes effect once the copy exists.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.annotations.AnnotationBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.spring.support.PathMatchingResourcePatternResolverUtil;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PathMatchingResourcePatternResolverCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.springframework.core.io");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.spring");

		try {
			CtMethod origMethod = ctClass.getDeclaredMethod("findPathMatchingResources");
			// The copy must be added before the body is replaced, because the new body calls it.
			CtMethod copyMethod = CtNewMethod.copy(origMethod, "_findPathMatchingResources", ctClass, null);
			
			ctClass.addMethod(copyMethod);			
			// $1 is the location pattern; the root directory and its resources are resolved before
			// the copy runs, so the filter receives both the root set and the copy's matches.
			origMethod.setBody("{" +
					" String rootDirPath = determineRootDir($1);" +
					" Resource[] rootDirResources = getResources(rootDirPath);" +
					" Resource[] result = _findPathMatchingResources($1);" +
					" return " + PathMatchingResourcePatternResolverUtil.class.getName() + ".filter(this, rootDirPath, rootDirResources, result);" +
					"}");
						
		} catch (NotFoundException e) { }
				
		// Without the component scan parser there is no annotation scan to shorten, so the skip
		// patches are not applied.
		if (isAnnotationBeanDefinitionEnabled()) {
			cp.importPackage("java.util");
			try {
				CtMethod m = ctClass.getDeclaredMethod("doFindPathMatchingJarResources");
				// During a scan this returns an empty set before the method's own code runs, so no
				// jar entry matches; $1 and $2 appear only in the log line.
				m.insertBefore("{" +
						"  if (" + AnnotationBeanDefinitionManager.class.getName() + ".isScanning()) {" +
						"    Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
						"    if (log.isEnabled())" +
						"      log.log(\"Skipping annotation scan for '\" + $2 + \"' in \" + $1);" +
						"    return Collections.EMPTY_SET;" +
						"  }" +
						"}");
			} catch (NotFoundException e) { /* method not present, nothing to patch */ }
			
			try {
				cp.importPackage("org.zeroturnaround.javarebel.support");
				CtMethod m = ctClass.getDeclaredMethod("_findPathMatchingResources");
				m.instrument(new ExprEditor() {
					@Override
					public void edit(MethodCall m) throws CannotCompileException {
						// Only calls to the VFS delegate's findMatchingResources inside the copy
						// are rewritten.
						if ("findMatchingResources".equals(m.getMethodName()) && 
							"org.springframework.core.io.support.PathMatchingResourcePatternResolver$VfsResourceMatchingDelegate".equals(m.getClassName())
						) {
							// During a scan, a root whose URL is not a file URL yields an empty
							// set; otherwise $proceed($$) makes the original call with the same
							// arguments, and $_ receives its value.
							m.replace("{" +
									"  Collection result = null;" +
									"  if (" + AnnotationBeanDefinitionManager.class.getName() + ".isScanning() && !ResourceUtils.isFileURL($1.getURL())) {" +
									"    Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
									"    if (log.isEnabled())" +
									"      log.log(\"Skipping annotation scan for '\" + $2 + \"' in \" + $1);" +
									"    result = Collections.EMPTY_SET;" +
									"  }" +
									"  if (result == null) {" +
									"    result = $proceed($$);" +
									"  }" +
									"  $_ = result;" +
									"}");
						}
					}
				});
			} catch (NotFoundException e) { /* method not present, nothing to patch */ }
			catch (CannotCompileException e) { /* the delegate takes a URL (Spring 4 and later): VFS matches are not skipped */ }
		}
	}

	private static boolean isAnnotationBeanDefinitionEnabled() {
		boolean result = false;
		try {
			// false when Spring's component scan support is not on the classpath; looked up as a
			// resource, as a class loaded while this processor runs would miss its own processor
			result = PathMatchingResourcePatternResolverCBP.class.getClassLoader()
					.getResource("org/springframework/context/annotation/ComponentScanBeanDefinitionParser.class") != null;
		} catch (NoClassDefFoundError e) {
		} catch (LinkageError e) {
		}
		// Any linkage error during the lookup leaves the result false, so the skip patches are not
		// applied.
		return result;
	}
}
