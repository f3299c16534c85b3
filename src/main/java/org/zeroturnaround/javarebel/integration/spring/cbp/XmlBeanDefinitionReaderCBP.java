package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.spring.xml.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Every XML file the reader loads, imported ones included, is monitored: its reading is wrapped
 * in XmlBeanDefinitionManager.enterXmlResource/exitXmlResource.
 */
public class XmlBeanDefinitionReaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only the EncodedResource overload is patched; Spring's Resource overload wraps its argument
    // and calls this one.
    CtMethod m = ctClass.getDeclaredMethod("loadBeanDefinitions", cp.get(new String[] {"org.springframework.core.io.support.EncodedResource"}));
    // $0 is the reader and $1 the EncodedResource; the manager gets the plain Resource.
    m.insertBefore(XmlBeanDefinitionManager.class.getName() + ".enterXmlResource($0, $1.getResource());");
    // as a finally block, so the resource stack stays balanced when reading fails
    m.insertAfter(XmlBeanDefinitionManager.class.getName() + ".exitXmlResource($0, $1.getResource());", true);
  }

}
