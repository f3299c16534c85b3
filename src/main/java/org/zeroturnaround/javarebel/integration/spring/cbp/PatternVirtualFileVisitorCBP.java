/*
 * Rewrites a class's visit method with Javassist. After each normal return, the method's first
 * argument is wrapped as a Spring VfsResource, and if its URL is a local directory, that directory
 * is passed to AnnotationBeanDefinitionManager.scannedDir.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PatternVirtualFileVisitorCBP
extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
  throws Exception {
    // These imports must come before insertAfter compiles the injected source, which uses short
    // names such as URL, File and VfsResource.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.annotations");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    // skip classes whose interfaces can't be resolved
    try {
      ctClass.getInterfaces();
    } catch (NotFoundException e) {
      return;
    }

    // Any exception in the injected block is caught and ignored, so visit still returns as it
    // would without it.
    ctClass.getDeclaredMethod("visit")
      .insertAfter("try {"
        + "  Resource r = new VfsResource($1);"
        + "  URL url = r.getURL();"
        + "  if (ResourceUtils.isFileURL(url)) {"
        + "    File f = ResourceUtils.getFile(url);"
        + "    if (f.isDirectory()) {"
        + "      AnnotationBeanDefinitionManager.scannedDir(f);"
        + "    }"
        + "  }"
        + "} catch (Exception e) {}");
  }
}
