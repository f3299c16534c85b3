/*
 * Instruments a classpath bean definition scanner so package scans can be repeated while bean
 * definitions reload. During reload, checkCandidate accepts a definition whose existing
 * counterpart is not yet marked scanned. In doScan, each findCandidateComponents call first
 * fetches or creates a per-package ClassPathScanningDirManager from the bean factory data and
 * hands it to the provider before the original call runs. When the needed Spring classes exist and
 * persistent names are enabled, generateBeanName calls are also routed to an added method that can
 * reuse earlier names.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.springframework.beans.JrBeanDefinition;
import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.javarebel.integration.spring.annotations.JrClassPathScanningCandidateComponentProvider;
import org.zeroturnaround.javarebel.integration.spring.SpringPlugin;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassPathBeanDefinitionScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as JrBeanReloader,
    // BeanDefinition, DefaultBeanNameGenerator and Map.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.springframework.context.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");
    cp.importPackage(ClassPathScanningDirManager.class.getName());

    try {
      CtMethod checkCandidate = ctClass.getDeclaredMethod("checkCandidate");
      checkCandidate.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("isCompatible".equals(m.getMethodName())) {
            // $1 is the new definition and $2 the existing one. While reloading, if $2 is not yet
            // marked scanned, $1 is marked scanned and the code returns true. Otherwise the
            // isCompatible result is kept.
            m.replace(
                "$_ = $proceed($$); " +
                "if (JrBeanReloader.isReloadingBeanDefinitions()) { " +
                  " boolean scanned = ((" + JrBeanDefinition.class.getName() + ") $2).isScanned();" +
                  " if (!scanned) { " +
                    " ((" + JrBeanDefinition.class.getName() + ") $1).setScanned(true);" +
                    " return true;" +
                    " }" +
                  "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // silently ignore, checkCandidate is not present in this version
    }

    // Unlike checkCandidate, doScan is required: a missing method throws NotFoundException out of
    // process.
    CtMethod doScan = ctClass.getDeclaredMethod("doScan");
    doScan.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("findCandidateComponents".equals(m.getMethodName())) {
          // $1 is the base package, so managers are keyed by package and reused by later scans of
          // it. $0 is the scanner itself, cast to the provider interface, which relies on the
          // provider class having been instrumented too. When the registry is not a
          // JrDefaultListableBeanFactory, the map stays null and the call proceeds unchanged.
          m.replace("{ " +
              " Map _jrPackageToMonitoredClasses = null; " +
              " if (registry instanceof " + JrDefaultListableBeanFactory.class.getName() + ") { " +
              "   " + JrDefaultListableBeanFactory.class.getName() + " bf = ((" + JrDefaultListableBeanFactory.class.getName() + ")registry); " +
              "   " + JrBeanFactoryData.class.getName() + " bfd = bf.getBeanFactoryData(); " +
              "   _jrPackageToMonitoredClasses = bfd.getPackagesToMonitoredClassesMap(); " +
              " } " +
              " if(_jrPackageToMonitoredClasses != null) { " +
              "   ClassPathScanningDirManager jrManager = (ClassPathScanningDirManager) _jrPackageToMonitoredClasses.get($1); " +
              "   if (jrManager == null) { " +
              "     jrManager = new ClassPathScanningDirManager(); " +
              "     _jrPackageToMonitoredClasses.put($1, jrManager);" +
              "   }" +
              "   (("+ JrClassPathScanningCandidateComponentProvider.class.getName() + ")$0).setMonitoredClasses(jrManager);" +
              " }" +
              " $_ = $proceed($$); " +
              "}");
        }
      }
    });

    if (supportsScannedBeans(cp) && !SpringPlugin.DISABLE_PERSISTENT_BEAN_NAMES) {
      // The helper must be added before the instrumentation below, because the replacement source
      // calls it and is compiled against this class.
      implementNameReuse(ctClass);
      doScan.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("generateBeanName".equals(m.getMethodName())) {
            // Only the definition is passed on; the registry argument is dropped because the
            // helper reads this.registry itself.
            m.replace("$_ = generateOrReuseBeanName($1);");
          }
        }
      });

    }
  }

  /**
   * The helper always asks the configured generator for a name first. The stored name is consulted
   * only when the class name is known, the generator is DefaultBeanNameGenerator, the definition
   * is a ScannedGenericBeanDefinition and the registry is a JrDefaultListableBeanFactory. In every
   * other case the fresh name is returned.
   */
  private void implementNameReuse(final CtClass ctClass) throws CannotCompileException {

    ctClass.addMethod(CtMethod.make(
          "private String generateOrReuseBeanName(BeanDefinition def) { " +
          " String generatedName = this.beanNameGenerator.generateBeanName(def, this.registry); " +
          " String beanClass = def.getBeanClassName(); " +
          " boolean isReusable = beanClass != null " +
              " && this.beanNameGenerator instanceof DefaultBeanNameGenerator " +
              " && def instanceof ScannedGenericBeanDefinition " +
              " && this.registry instanceof JrDefaultListableBeanFactory;" +
          " if (!isReusable) " +
          "    return generatedName; " +
          " return ((JrDefaultListableBeanFactory)this.registry).getBeanFactoryData().getReuseBeanName(beanClass, generatedName); " +
          "}", ctClass));
  }

  /**
   * Both classes must be resolvable, because the helper source names them in instanceof checks.
   */
  private boolean supportsScannedBeans(ClassPool cp) {
    return cp.getOrNull("org.springframework.context.annotation.ScannedGenericBeanDefinition") != null
        && cp.getOrNull("org.springframework.beans.factory.support.DefaultBeanNameGenerator") != null;
  }

  /**
   * The result of supportsScannedBeans changes which code is woven in, so it keys the cache. Class
   * pools with and without those classes get separate cached bytecode.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(supportsScannedBeans(cp));
  }

}
