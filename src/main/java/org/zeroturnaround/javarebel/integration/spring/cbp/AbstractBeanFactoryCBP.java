package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.factory.BeanCreationException;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * <code>
 * class AbstractBeanFactory {
 *
 *   private JrBeanReloader springBeanReloader;
 *
 *   public AbstractBeanFactory() {
 *     if (this instanceof ConfigurableListableBeanFactory) {
 *       springBeanReloader = new JrBeanReloader((ConfigurableListableBeanFactory) this);
 *     }
 *   }
 * <p/>
 *   //JRebel start
 *   public void jrRemoveMergedBeanDefinition(String beanName) {
 *     clearMergedBeanDefinition(beanName);
 *   }
 * <p/>
 *   public void destroySingletons() {
 *     if (springBeanReloader != null) {
 *       springBeanReloader.destroy();
 *     }
 *     super.destroySingletons();
 *   }
 *   //JRebel end
 * <p/>
 *   Object getObjectForBeanInstance(Object beanInstance, String name, String beanName, RootBeanDefinition mbd) {
 *     if (beanInstance != null) {
 *       ReloaderFactory.getInstance().checkAndReload(ClassUtils.getUserClass(beanInstance));
 *     }
 *     ...
 *   }
 * </code>
 */
public class AbstractBeanFactoryCBP extends JavassistClassBytecodeProcessor {
  private static final String FIELD_RELOADER = "springBeanReloader";

  public AbstractBeanFactoryCBP() {
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as
    // ConfigurableListableBeanFactory, ReloaderFactory and NoSuchBeanDefinitionException.
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The field must exist before the constructors and destroySingletons are compiled, because
    // their source refers to springBeanReloader.
    ctClass.addField(new CtField(cp.get(JrBeanReloader.class.getName()), FIELD_RELOADER, ctClass));
    patchConstructors(ctClass);
    addDestroySingletons(ctClass);
    ctClass.addMethod(CtNewMethod.make("public " + JrBeanReloader.class.getName() + " getReloader() { return " + FIELD_RELOADER + "; }", ctClass));
    patchGetObjectForBeanInstance(ctClass);
    addRemoveBeanDefinition(ctClass);
    suppressScopedBeanFailureWhileReloading(cp, ctClass);
  }

  private void patchGetObjectForBeanInstance(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod method = ctClass.getDeclaredMethod("getObjectForBeanInstance");
    // $1 is beanInstance. The reload check runs before the original body, so a changed class is
    // reloaded before the instance is handed out. A null instance skips the check. A CGLIB subclass
    // (an enhanced @Configuration class) has no class file, so its user class is checked.
    method.insertBefore( /*$java*/
        "{" +
            "  if ($1 != null) {" +
            "    ReloaderFactory.getInstance().checkAndReload(org.springframework.util.ClassUtils.getUserClass($1));" +
            "  }" +
            "}"
    );
  }

  private void addDestroySingletons(CtClass ctClass) throws CannotCompileException {
    // springBeanReloader stays null for factories that are not ConfigurableListableBeanFactory,
    // hence the null check. The Spring teardown still always runs afterwards.
    ctClass.addMethod(CtNewMethod.make( /*$java*/
        "public void destroySingletons() {" +
            "  if (springBeanReloader != null) {" +
            "    springBeanReloader.destroy();" +
            "  }" +
            "  super.destroySingletons();" +
            "}"
    , ctClass));
  }

  private void addRemoveBeanDefinition(CtClass ctClass) throws CannotCompileException {
    try {
      // This call is only a probe. A NotFoundException selects the variant below, which works on
      // mergedBeanDefinitions directly.
      ctClass.getDeclaredMethod("clearMergedBeanDefinition");
      ctClass.addMethod(CtNewMethod.make( /*$java*/
          "public void jrRemoveMergedBeanDefinition(String beanName) {" +
              "  clearMergedBeanDefinition(beanName);" +
              "}"
      , ctClass));
    } catch (NotFoundException e) {
      // This variant holds the mergedBeanDefinitions lock while it edits the map. An unknown bean
      // name is ignored.
      ctClass.addMethod(CtNewMethod.make( /*$java*/
          "public void jrRemoveMergedBeanDefinition(String beanName) {" +
              "  synchronized (mergedBeanDefinitions) {" +
              "    try {" +
              "      mergedBeanDefinitions.remove(getBeanDefinition(beanName));" +
              "    } catch (NoSuchBeanDefinitionException ignore) {}" +
              "  }" +
              "}"
      , ctClass));
    }
  }

  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    CtConstructor[] cs = ctClass.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      CtConstructor c = cs[i];
      // The code is inserted after each constructor body. Only ConfigurableListableBeanFactory
      // instances get a reloader.
      c.insertAfter( /*$java*/
          "{" +
              "  if (this instanceof ConfigurableListableBeanFactory) {" +
              "    " + FIELD_RELOADER + " = new " + JrBeanReloader.class.getName() + "((ConfigurableListableBeanFactory) this);" +
              "  }" +
              "}"
      );
    }
  }

  /**
   * While bean definitions are being reloaded, a BeanCreationException raised in doGetBean
   * is logged and null is returned instead of throwing it.
   */
  private void suppressScopedBeanFailureWhileReloading(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      // The lookup is by the exact signature (String, Class, Object[], boolean). If that signature
      // is absent, the NotFoundException below leaves doGetBean unpatched.
      CtMethod method = ctClass.getDeclaredMethod("doGetBean", cp.get(new String[]{String.class.getName(), Class.class.getName(), Object[].class.getName(), boolean.class.getName()}));
      method.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          try {
            // Only new BeanCreationException(...) expressions are replaced. Every other
            // constructor call stays unchanged.
            if (!BeanCreationException.class.getName()
                .equals(e.getConstructor().getDeclaringClass().getName())) {
              return;
            }

            // $1 and $2 are the first two constructor arguments. Outside reloading, the exception
            // is still constructed as before.
            e.replace( /*$java*/
                "{" +
                    "  if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
                    "    LoggerFactory.getInstance().productPrefix(\"Spring\").log(\"Failed to create scoped bean '\" + $1 + \"': \" + $2);" +
                    "    return null;" +
                    "  }" +
                    "  $_ = $proceed($$);" +
                    "}"
            );
          } catch (NotFoundException e1) {
          }
        }
      });
    } catch (NotFoundException ne) {
    }

  }
}
