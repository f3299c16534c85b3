/*
 * Instruments a candidate-component provider so that, during reload, its classpath scan can skip
 * resources that a monitored-classes manager says need no rescan, and times the scan. A manager
 * field, settable once through the JrClassPathScanningCandidateComponentProvider interface, is
 * consulted by an added jrShouldScan after each isReadable check. The resolved base packages are
 * recorded into that manager. The scan method, getResources and isCandidateComponent are wrapped
 * in stopwatches. Constructors also read a shared static commons-logging logger instead of calling
 * getLog.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp.annotations;

import org.springframework.core.annotation.JrScannerManager;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.javarebel.integration.spring.annotations.JrClassPathScanningCandidateComponentProvider;
import org.zeroturnaround.javarebel.integration.spring.xml.XmlBeanDefinitionResource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassPathScanningCandidateComponentProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

  // base package for which a missing monitored classes manager is not warned about
  private static final String MODULE_DETECTION_PACKAGE = "org.springframework.data.**.repository.support";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.annotations");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(JrScannerManager.class.getName());
    cp.importPackage(ClassPathScanningDirManager.class.getName());
    // The injected source logs through this static jrlog, not through the processor's own log
    // field.
    ctClass.addField(CtField.make(
        "private static final Logger jrlog = LoggerFactory.getLogger(\"Spring\");", ctClass));
    // Both fields are volatile because the manager can be set and read from different threads.
    // _warned makes the missing-manager warning appear at most once per instance.
    ctClass.addField(CtField.make("private volatile ClassPathScanningDirManager jrManager;", ctClass));
    ctClass.addField(CtField.make("private volatile boolean _warned;", ctClass));
    ctClass.addInterface(cp.get(JrClassPathScanningCandidateComponentProvider.class.getName()));
    // The first manager set is kept. A later call, for example from doScan after the parser
    // already set one, is only logged, so the two sources never swap managers mid-life.
    ctClass.addMethod(CtNewMethod.make(
        "public void setMonitoredClasses(ClassPathScanningDirManager jrManager) { " +
          " if (this.jrManager == null) {" +
          "   this.jrManager = jrManager;" +
          " } else { " +
          "   jrlog.info(\"Avoid overwritting {} with {}\", this.jrManager, jrManager);" +
          " }" +
        "}", ctClass));

    // This runs after the fields and interface are added, because jrShouldScan's source uses
    // jrManager, _warned and jrlog.
    patchFindCandidateComponents(cp, ctClass);

    // constructors use a shared static commons-logging logger instead of calling getLog
    addStaticLogger(ctClass);
  }

  private void addStaticLogger(final CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make(
        "private static final org.apache.commons.logging.Log _logger = org.apache.commons.logging.LogFactory.getLog(" +
            ctClass.getName() + ".class);", ctClass));

    // Every getLog call inside any constructor yields the same static _logger, so creating a
    // provider does no logger lookup.
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      constructor.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("getLog")) {
            m.replace("$_ = _logger;");
          }
        }
      });
    }
  }

  private void patchFindCandidateComponents(ClassPool cp, CtClass ctClass) throws CannotCompileException,
      NotFoundException {
    CtMethod ctMethod;

    // scanCandidateComponents is preferred when both exist. If neither exists, an error is logged
    // and the class keeps the interface and setter but gets no scan filtering or timing.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "scanCandidateComponents")) {
      ctMethod = ctClass.getDeclaredMethod("scanCandidateComponents");

    } else if (JavassistUtil.hasDeclaredMethod(ctClass, "findCandidateComponents")) {
      ctMethod = ctClass.getDeclaredMethod("findCandidateComponents");

    } else {
      log.error("unsupported version of " + ctClass.getName());
      return;
    }

    // "Reloading" is true when a scanner pass is running, the XML reload monitor is active, or
    // bean definitions are reloading with the Spring 3 config reloader active. Without a manager,
    // it warns once while reloading, unless basePackage equals the module-detection pattern, and
    // returns true. With a manager, it defers to the manager only while reloading. Outside reload,
    // every readable resource is scanned as usual.
    ctClass.addMethod(CtMethod.make("private boolean jrShouldScan(org.springframework.core.io.Resource res, String basePackage) { "
        +
        " boolean reloading = JrScannerManager.isScanning() || " +
        "      MonitorUtil.isActive(\"" + XmlBeanDefinitionResource.RELOAD_KEY + "\") || " +
        "     (org.springframework.beans.JrBeanReloader.isReloadingBeanDefinitions() && ConfigurationReloaderSpring3.isActive());" +
        " if (jrManager == null) { " +
        "   boolean ignoreWarning = \"" + MODULE_DETECTION_PACKAGE + "\".equals(basePackage); " +
        "   if (!_warned && !ignoreWarning && reloading) { " +
        "     _warned = true; " +
        "     jrlog.warn(\"monitoredClasses not set in \" + this, new Throwable(\"STACKTRACE\")); " +
        "   }" +
        " } else if (reloading){" +
        "   return jrManager.jrShouldScan(res); " +
        " }" +
        " return true;" +
        "}", ctClass));

    // The edits go into the original method before it is copied below, so the copy carries them.
    ctMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isReadable".equals(m.getMethodName())) {
          // reload a part of the beans
          m.replace("$_ = $proceed($$) && jrShouldScan($0, basePackage);");

        } else if ("resolveBasePackage".equals(m.getMethodName())) {
          // remember the resolved base packages
          m.replace("{ " +
              "  $_ = $proceed($$); " +
              "  if (jrManager != null) {" +
              "    jrManager.addPackage($_); " +
              "  }" +
              "}");

        } else if ("getResources".equals(m.getMethodName())) {
          // Times only the classpath resource lookup within a scan.
          m.replace("{ " +
              "  StopWatch sw2 = jrlog.createStopWatch(\"ClassPathScanningCandidateComponentProvider#getResources\"); " +
              "  try { " +
              "    $_ = $proceed($$); " +
              "  }" +
              "  finally { " +
              "     sw2.stop(); " +
              "  }" +
              "}");

        } else if ("isCandidateComponent".equals(m.getMethodName())
            && m.getSignature().contains("MetadataReader")) {
          // Only the MetadataReader overload is timed; other isCandidateComponent overloads are
          // left as they are.
          m.replace("{ " +
              "  StopWatch sw3 = jrlog.createStopWatch(\"ClassPathScanningCandidateComponentProvider#isCandidateComponent\"); " +
              "  try { " +
              "     $_ = $proceed($$); " +
              "  }" +
              "  finally { " +
              "     sw3.stop(); " +
              "  }" +
              "}");
        }
      }
    });

    // measure how long each scanner runs
    String underlyingMethodName = "__" + ctMethod.getName();
    // The instrumented body is kept under a "__" name, for example __scanCandidateComponents. The
    // copy must happen before setBody, which would otherwise discard that body.
    ctClass.addMethod(CtNewMethod.copy(ctMethod, underlyingMethodName, ctClass, null));

    // The public method now only delegates to the copy and returns its result. The stopwatch stops
    // in finally, even when the scan throws.
    ctMethod.setBody("{ " +
        "  StopWatch sw = jrlog.createStopWatch(\"ClassPathScanningCandidateComponentProvider#"
        + ctMethod.getName() + "\"); " +
        "  try { " +
        "    return " + underlyingMethodName + "($$); " +
        "  } finally { " +
        "    sw.stop(); " +
        "  } " +
        "}"
        );
  }
}
