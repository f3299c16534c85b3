/*
 * Rewrites a class that declares unregisterNotificationListeners so it exports MBeans again when
 * beans change. It adds a logger, a reloadedBeans field and the JrBeanEventListener interface, and
 * registers each new instance with JrBeanReloader as an event listener. The added
 * beansMayHaveChanged method returns at once unless the instance also implements
 * JrMBeanRegistrationSupport. Otherwise it unregisters and re-registers notification listeners and
 * beans while reloadedBeans holds the changed classes, and a guard on registerBeanNameOrInstance
 * skips bean instances whose class is not in that set.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.JrMBeanRegistrationSupport;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

public class MBeanExporterCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // Without that method the class is left as it is.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "unregisterNotificationListeners")) {
      LoggerFactory.getLogger("Spring").info("MBean auto export is disabled.");
      return;
    }
    
    // These imports let the source strings below use short names such as Set, Logger, StopWatch,
    // JrBeanReloader and BeanChangeEvent.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage("org.springframework.jmx.support");
    
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring\");", ctClass));
    
    // Null means no reload is in progress, and then the guard below lets every bean through.
    ctClass.addField(CtField.make("private Set reloadedBeans = null;", ctClass));
    
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // Only constructors that call super register the listener, not those that delegate to
      // this(...), so a chained construction registers the instance once. insertAfter places the
      // call at the end of the constructor body.
      if (constructor.callsSuper()) {
        constructor.insertAfter(
            "JrBeanReloader.addSpringBeanEventListener(this);"
          );
      }
    }
    
    // Registers beans again with behaviour ordinal 2 (replace existing, so a changed bean is exported
    // again in place of its old MBean) and then restores the saved value in finally, even when
    // registration fails.
    ctClass.addMethod(CtNewMethod.make(
        "public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  Set classes = event.classes;" + 
        "  if (!(this instanceof " + JrMBeanRegistrationSupport.class.getName() + ")) {" +
        "    return;" +
        "  }" +
        "  jrLogger.info(\"Re-running MBeanExporter\");" + 
        "  " + JrMBeanRegistrationSupport.class.getName() + " jrSupport = (" + JrMBeanRegistrationSupport.class.getName() + ")this;" + 
        "  int behavior = jrSupport.jrGetRegistrationBehavior();" + 
        "  StopWatch sw = jrLogger.createStopWatch(\"MBeanExporter.reregisterBeans\");" + 
        "  try {" +
        "    reloadedBeans = classes;" +
        "    jrSupport.jrSetRegistrationBehavior(2);" + 
        "    unregisterNotificationListeners();" +
        "    registerBeans();" +
        "    registerNotificationListeners();" +
        "  } catch (Exception e) {" +
        "    jrLogger.error(\"Failed to register MBeans.\", e);" +
        "  } finally {" + 
        // restore the original registration behavior by its ordinal
        "    reloadedBeans = null;" + 
        "    sw.stop();" + 
        "    jrSupport.jrSetRegistrationBehavior(behavior);" + 
        "  }" + 
        "}", ctClass));
    
    // $1 is the first argument. A bean name (a String) always passes. An instance passes when no
    // reload is running or when its class is in reloadedBeans; otherwise the method returns null
    // without registering it. For example, if only class A was reloaded, an instance of B is
    // skipped and an instance of A is registered again.
    ctClass.getDeclaredMethod("registerBeanNameOrInstance").insertBefore(
        "if (!($1 instanceof String) && reloadedBeans != null && !reloadedBeans.contains($1.getClass())) {" +
        "  return null;" + 
        "}");
  }

}
