package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * <code>
 *   Example of intended bytecode:
 * <p/>
 *   protected Object doCreateBean(String beanName, RootBeanDefinition mbd, Object [] args) {
 *     // JRebel start
 *     if (JrBeanReloader.isReloadingBeanDefinitions()) {
 *       try {
 *         if (mbd != null && mbd.getBeanClass() != null) {
 *           if (JrBeanReloader.BEAN_TYPES_NOT_TO_RELOAD.contains(mbd.getBeanClass().getName())) {
 *             LoggerFactory.getInstance().productPrefix("Spring").echo("Skipping reloading of bean; name = " + beanName + " ; class = " + mbd.getBeanClass().getName());
 *             return null;
 *           }
 *         }
 *       } catch (IllegalStateException e) {
 *       }
 *     }
 *     // JRebel end
 *     ...
 * </code>
 */
public class AbstractAutowireCapableBeanFactoryCBP extends JavassistClassBytecodeProcessor {
  /**
   * Source text of the logger expression that is spliced into the injected code.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getInstance().productPrefix(\"Spring\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    try {
      patchDoCreateBean(ctClass);
    } catch (NotFoundException e) {
      // If doCreateBean is not found, the class is left unpatched and loading continues.
      LoggerFactory.getInstance().productPrefix("Spring").log("Not applying the patch in AbstractAutowireCapableBeanFactoryCBP .. probably an old Spring version.");
    }
  }

  private void patchDoCreateBean(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // This takes the first declared method with this name, whatever its parameters are.
    CtMethod m = ctClass.getDeclaredMethod("doCreateBean");

    // $1 is the bean name and $2 the bean definition. Returning null means doCreateBean creates
    // nothing for listed types. An IllegalStateException is swallowed, and the original body then
    // runs.
    m.insertBefore("if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
                   "  try {" +
                   "    if ($2 != null && $2.getBeanClass() != null) { " +
                   "      if (" + JrBeanReloader.class.getName() + ".BEAN_TYPES_NOT_TO_RELOAD.contains($2.getBeanClass().getName())) {" +
                   LOG + ".echo(\"Skipping reloading of bean; name = \" + $1 + \" ; class = \" + $2.getBeanClass().getName());" +
                   "        return null;" +
                   "      }" +
                   "    }" +
                   "  } catch (IllegalStateException e) {" +
                   "  }" +
                   "}");

  }
}
