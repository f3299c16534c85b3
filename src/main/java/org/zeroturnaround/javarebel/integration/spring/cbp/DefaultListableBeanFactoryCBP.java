/*
 * Rewrites the bean factory class so that preInstantiateSingletons can be rerun incrementally and
 * bean definitions can be removed and inspected during a reload. The
 * jr_preInstantiateSingletonsCalled flag ties the pieces together: until the first
 * preInstantiateSingletons completes, most added hooks stay inactive. After that, reruns
 * instantiate only the names getNewSingletons returns, and definition lookups first trigger a
 * reload check. The order of steps in process matters, because each injected snippet compiles only
 * if the fields and methods it names already exist. For example, the flag must come before its
 * readers, and getNewSingletons before the patched preInstantiateSingletons.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.bundled.javassist.bytecode.Bytecode;
import org.zeroturnaround.bundled.javassist.bytecode.CodeIterator;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.Opcode;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Instruments DefaultListableBeanFactory so that bean definitions and singletons 
 * can be reloaded. 
 */
public class DefaultListableBeanFactoryCBP extends JavassistClassBytecodeProcessor {

  /**
   * Adds jrDestroySingleton to the singleton registry as a copy of destroySingleton as it stands
   * in the pool now. It also gives the direct superclass an empty jrRemoveBeanDefinition, so the
   * fallback override below has a super method to call.
   */
  private void prepareDependencies(ClassPool cp, CtClass ctClass) throws Exception {
    CtClass dsbrClass = cp.get("org.springframework.beans.factory.support.DefaultSingletonBeanRegistry");
    CtMethod destroySingleton = dsbrClass.getDeclaredMethod("destroySingleton");
    dsbrClass.addMethod(CtNewMethod.copy(destroySingleton, "jrDestroySingleton", dsbrClass, null));
    
    CtClass ctSuperclass = ctClass.getSuperclass();
    ctSuperclass.addMethod(CtNewMethod.make("public void jrRemoveBeanDefinition(String beanName) {}", ctSuperclass));
  }
  
  public void process(
      ClassPool cp,
      ClassLoader cl,
      CtClass ctClass) throws Exception {
    
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring");

    prepareDependencies(cp, ctClass);
    
    ctClass.addInterface(cp.get(JrDefaultListableBeanFactory.class.getName()));
    overrideRemoveBeanDefinition(cp, ctClass);
    addGetBeanFactoryData(cp, ctClass);
    patchRegisterBeanDefinition(ctClass);
    addIsPreinstantiateSingletonsCalled(ctClass);
    addJrReinstantiateSingletons(ctClass);
    addGetNewSingletons(cp, ctClass);
    patchPreInstantiateSingletons(cp, ctClass);
    addReloadChecksToMethods(ctClass);
    addGetBeanFactoryLock(ctClass);
    
    // The locking helpers must exist before processLock inserts bytecode that invokes __enterLock
    // and __exitLock.
    addLockingMethods(ctClass);
    processLock(ctClass, ctClass.getDeclaredMethod("preInstantiateSingletons"));
    processLock(ctClass, ctClass.getDeclaredMethod("registerBeanDefinition"));

    ctClass.addMethod(CtNewMethod.make(
        "public java.lang.annotation.Annotation jrFindAnnotationOnBean(String beanName, Class type) {" +
        "  return findAnnotationOnBean(beanName, type);" +
        "}", ctClass));
    // An application context registers its lifecycle processor in its factory as the singleton
    // "lifecycleProcessor"; a plain bean factory has none.
    ctClass.addMethod(CtNewMethod.make(
        "public Object jrGetLifecycleProcessor() {" +
        "  return containsSingleton(\"lifecycleProcessor\") ? getSingleton(\"lifecycleProcessor\") : null;" +
        "}", ctClass));

    // Returns the live beanDefinitionMap, not a copy.
    ctClass.addMethod(CtNewMethod.make(
        "public Map jrGetBeanDefinitionMap() {" + 
        "  return this.beanDefinitionMap;" + 
        "}", ctClass));
    
  }

  private void overrideRemoveBeanDefinition(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    try {
      // getDeclaredMethod throws NotFoundException when removeBeanDefinition is absent, which
      // selects the fallback below.
      ctClass.getDeclaredMethod("removeBeanDefinition");
      // Delegates to the factory's own removal; an unknown name is logged and otherwise ignored
      // instead of raising NoSuchBeanDefinitionException.
      ctClass.addMethod(CtNewMethod.make(
          "public void jrRemoveBeanDefinition(String beanName) {" + 
          "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" + 
          "  log.trace(\"Removing bean definition: \" + beanName);" + 
          "  try {" + 
          "    removeBeanDefinition(beanName);" + 
          "  } catch (NoSuchBeanDefinitionException ignore) {}" + 
          "}", ctClass));

    } catch (NotFoundException e) {
      // Without a native removal, the superclass's jrRemoveBeanDefinition runs first. The name is
      // then dropped from both beanDefinitionMap and beanDefinitionNames under the map's monitor,
      // the same lock getNewSingletons uses.
      ctClass.addMethod(CtNewMethod.make(
          "public void jrRemoveBeanDefinition(String beanName) {" + 
          "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" + 
          "  log.trace(\"Removing bean definition: \" + beanName);" + 
          "  synchronized (beanDefinitionMap) {" +
          "    super.jrRemoveBeanDefinition(beanName);" + 
          "    beanDefinitionMap.remove(beanName);" + 
          "    beanDefinitionNames.remove(beanName);" + 
          "  }" + 
          "}", ctClass));
    }
  }

  private void addGetBeanFactoryData(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Each factory instance gets its own JrBeanFactoryData, created when the field is initialised.
    ctClass.addField(new CtField(cp.get(JrBeanFactoryData.class.getName()), "__data", ctClass), "new JrBeanFactoryData()");
    ctClass.addMethod(CtNewMethod.make(
        "public JrBeanFactoryData getBeanFactoryData() {" +
        "  return __data;" +
        "}", ctClass));
  }

  private void patchRegisterBeanDefinition(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod registerBeanDefinition = ctClass.getDeclaredMethod("registerBeanDefinition");
    
    registerBeanDefinition.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // While JrBeanReloader.isReloadingBeanDefinitions() is true, each removeSingleton call
        // inside registerBeanDefinition is skipped, so re-registering a definition keeps its
        // existing singleton. Otherwise the call proceeds with its original arguments.
        if ("removeSingleton".equals(m.getMethodName())){
          m.replace(
              "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
              "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
              "  log.trace(\"Skip removing singleton while registering definition: \" + $1);" +
              "} else $proceed($$);");
        }
      }
    });
    
    // This call is added after instrument, so the editor never scans it; it receives the factory,
    // bean name and definition before the original body runs.
    registerBeanDefinition.insertBefore("JrBeanReloader.beforeRegisterBeanDefinition($0, $1, $2);");
  }

  private void addIsPreinstantiateSingletonsCalled(CtClass ctClass) throws CannotCompileException {
    // Set to true only at the end of a preInstantiateSingletons call that returns normally;
    // volatile so the write is seen by readers that take no lock.
    ctClass.addField(CtField.make("private volatile boolean jr_preInstantiateSingletonsCalled;", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public boolean isPreInstantiateSingletonsCalled() {" + 
        "  return jr_preInstantiateSingletonsCalled;" + 
        "}", ctClass));
  }

  private void addJrReinstantiateSingletons(CtClass ctClass) throws CannotCompileException {
    // Does nothing until the first preInstantiateSingletons has completed; afterwards it reruns
    // that method, which by the patch below instantiates only new names.
    CtMethod jr_reInstantiateSingletons = CtNewMethod.make(
        "public void jr_reInstantiateSingletons() throws BeansException {" +
        "  if (!jr_preInstantiateSingletonsCalled) {" +
        "    return;" +
        "  }" +
        "  preInstantiateSingletons();" +
        "}", ctClass);
    ctClass.addMethod(jr_reInstantiateSingletons);
  }

  private void addGetNewSingletons(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Uses getMergedLocalBeanDefinition when AbstractBeanFactory declares it and
    // getMergedBeanDefinition otherwise; the chosen name is spliced into the source below.
    String getMergedBeanDefinition = "getMergedBeanDefinition";
    try {
      CtClass factoryClass = cp.get("org.springframework.beans.factory.support.AbstractBeanFactory");
      factoryClass.getDeclaredMethod("getMergedLocalBeanDefinition");
      getMergedBeanDefinition = "getMergedLocalBeanDefinition";
    } catch (NotFoundException ignore) {}
    
    // Works on a copy, so removals never touch beanDefinitionNames. Before the first run every
    // name is returned; afterwards names that checkSkipBeanDefinition accepts are dropped, e.g.
    // [a, b, c] with a and b skipped gives [c].
    ctClass.addMethod(CtNewMethod.make(
        "public List getNewSingletons() {" + 
        "  synchronized(beanDefinitionMap) {" + 
        "    if (!jr_preInstantiateSingletonsCalled) {" + 
        "      return new ArrayList(beanDefinitionNames);" + 
        "    }" + 
        "    List result = new ArrayList(beanDefinitionNames);" + 
        "    for (Iterator i = result.iterator(); i.hasNext();) {" + 
        "      String name = (String) i.next();" + 
        "      String beanName = transformedBeanName(name);" + 
        "      BeanDefinition bd = " + getMergedBeanDefinition + "(beanName);" + 
        "      if (JrBeanReloader.checkSkipBeanDefinition(this, beanName, bd)) {" +
        "        i.remove();" + 
        "      }" + 
        "    }" + 
        "    Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" + 
        "    log.trace(\"New singletons: \" + result);" + 
        "    return result;" + 
        "  }" + 
        "}", ctClass));
  }

  private void patchPreInstantiateSingletons(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("preInstantiateSingletons");

    // The local is visible to both the inserted prologue and the original body, which the
    // field-access edit below depends on.
    m.addLocalVariable("newBeanNames", cp.get(List.class.getName()));
    
    // On the first call the flag is false, so newBeanNames holds every definition name and the
    // body runs as usual. On later calls an empty list returns at once; otherwise JrBeanReloader
    // is told about the additions before they are instantiated.
    m.insertBefore(
        "newBeanNames = getNewSingletons();" +
        "if (jr_preInstantiateSingletonsCalled) {" +
        "  if (newBeanNames.isEmpty()) {" +
        "    return;" +
        "  }" +
        "  JrBeanReloader.beanDefinitionsAdded(this, newBeanNames);" +
        "}");

    m.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // Every access to beanDefinitionNames in the body now yields newBeanNames, so the loop
        // only visits the names selected above.
        if (f.getFieldName().equals("beanDefinitionNames")) {
          f.replace("$_ = newBeanNames;");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if ("isInfoEnabled".equals(m.getMethodName())) {
          // Info-level logging inside the method is turned off on reruns.
          m.replace("$_ = $proceed($$) && !jr_preInstantiateSingletonsCalled;");
        }
      }
    });
    
    // insertAfter code runs only on normal return. If the first run throws, the flag stays false
    // and the next call again works on every name.
    m.insertAfter(
        "if (jr_preInstantiateSingletonsCalled && !newBeanNames.isEmpty()) {" +
        "  JrBeanReloader.beansMayHaveChanged(newBeanNames);" +
        "}" +
        "jr_preInstantiateSingletonsCalled = true;");
  }

  private void addReloadChecksToMethods(CtClass ctClass) throws CannotCompileException {
    String[] methodNames = new String[] {
        "getBeanDefinition",
        "containsBeanDefinition",
        "getBeanDefinitionNames",
        "getBeanDefinitionCount",
        "isBeanNameInUse"
    };
    // Each listed method gets a reload check that fires only after the first
    // preInstantiateSingletons; a method the class does not declare is skipped.
    for (int i = 0; i < methodNames.length; i++) {
      try {
        ctClass.getDeclaredMethod(methodNames[i]).insertBefore(
            "if (jr_preInstantiateSingletonsCalled)" +
            "  JrBeanReloader.checkAndReloadBeanDefinitions(this);");
      } catch (NotFoundException ignore) {}
    }
  }

  private void addGetBeanFactoryLock(CtClass ctClass) throws CannotCompileException {
    // Exposes beanDefinitionMap, the monitor that getNewSingletons and the fallback removal
    // synchronize on.
    ctClass.addMethod(CtNewMethod.make(
        "public Object getBeanFactoryLock() {" +
        "  return beanDefinitionMap;" +
        "}", ctClass));
  }

  private void addLockingMethods(CtClass ctClass) throws CannotCompileException {
    // __lockCount is guarded by the factory's own monitor through these synchronized methods,
    // apart from beanDefinitionMap. It counts depth: two nested entries give 2, and isLocked stays
    // true until both exits run.
    ctClass.addField(new CtField(CtClass.intType, "__lockCount", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "private synchronized void __enterLock() {" +
        "  __lockCount++;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "private synchronized void __exitLock() {" +
        "  __lockCount--;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public synchronized boolean isLocked() {" +
        "  return __lockCount != 0;" +
        "}", ctClass));
  }

  /**
   * Inserts calls to __enterLock/__exitLock at every monitorenter/monitorexit
   * so that isLocked() reports whether a synchronized block is active.
   */
  private void processLock(CtClass ctClass, CtMethod m) throws NotFoundException, BadBytecode {
    ConstPool constPool = m.getMethodInfo().getConstPool();
    CodeIterator ci = m.getMethodInfo().getCodeAttribute().iterator();
    while (ci.hasNext()) {
      int op = ci.byteAt(ci.next());
      if (op == Opcode.MONITORENTER) {
        Bytecode b = new Bytecode(constPool);
        b.addAload(0);
        b.addInvokespecial(ctClass, "__enterLock", "()V");
        // CodeIterator.insert places code before the instruction next() would return, i.e. just
        // after the monitor instruction, so the count rises once the monitor is held.
        ci.insert(b.get());
      } else if (op == Opcode.MONITOREXIT){
        Bytecode b = new Bytecode(constPool);
        b.addAload(0);
        b.addInvokespecial(ctClass, "__exitLock", "()V");
        ci.insert(b.get());
      }
    }
    // The inserted aload_0 pushes an extra value, so the stack limit must be recomputed.
    m.getMethodInfo().getCodeAttribute().computeMaxStack();
  }

}
