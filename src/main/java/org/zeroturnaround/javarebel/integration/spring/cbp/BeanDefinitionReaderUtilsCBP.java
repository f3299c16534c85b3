/*
 * Locates the target overload by name and parameter count, then appends code to it that swaps in a
 * different return value.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Passes the result of the three-argument generateBeanName method of
 * BeanDefinitionReaderUtils through XmlBeanDefinitionManager.
 */
public class BeanDefinitionReaderUtilsCBP extends JavassistClassBytecodeProcessor {

  public void process(
          ClassPool cp,
          ClassLoader cl,
          CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.xml");

    CtMethod method = getGenerateBeanName3(ctClass);
    // $$ forwards the three original arguments and $_ holds the generated name; whatever
    // generatedName returns becomes the method's result on normal return.
    method.insertAfter("$_ = XmlBeanDefinitionManager.generatedName($$, $_);");
  }

  private CtMethod getGenerateBeanName3(CtClass ctClass) throws NotFoundException {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod method = methods[i];
      // Parameter types are not checked, so the first declared three-argument generateBeanName
      // wins; with none, NotFoundException leaves process without changes.
      if (method.getName().equals("generateBeanName") && method.getParameterTypes().length == 3) {
        return method;
      }
    }
    throw new NotFoundException("No three-arg generateBeanName() method found!");
  }

}
