/*
 * Adds two records to the singleton registry and keeps them in step with its add, remove and
 * destroy paths. jrSingletons maps names to bean-plus-definition pairs, and jrSingletonClasses
 * holds the classes of saved singletons with their hierarchies. While definitions are reloading,
 * destroySingleton returns without doing anything, and registerSingleton first removes any
 * existing singleton of that name.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultSingletonBeanRegistryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.beans");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make("private Collection jrSingletonClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addField(CtField.make("private Map jrSingletons = Collections.synchronizedMap(new HashMap());", ctClass));
    
    // Null beans, and beans whose unwrapped target is null, are ignored. When the target's class
    // is already present, its hierarchy is taken as recorded and the addAll is skipped.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrSaveSingletonClass(Object bean) {" + 
        "  if (bean == null)" + 
        "    return;" + 
        "  Object o = SpringAopUtil.unwrapAdvisedBean(bean);" + 
        "  if (o == null)" + 
        "    return;" + 
        "  Class c = o.getClass();" + 
        "  if (jrSingletonClasses.contains(c))" + 
        "    return;" + 
        "  jrSingletonClasses.addAll(ClassReflectionUtil.getClassHierarchy(c));" +
        "}",
    		ctClass));

    // $1, $2 and $3 are name, definition and bean; a later save under the same name replaces the
    // earlier entry.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrSaveSingleton(String name, RootBeanDefinition bd, Object bean) {" + 
        "  jrSaveSingletonClass($3);" + 
        "  jrSingletons.put($1, new BeanWithDefinition($2, $3));" + 
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Map jrGetSingletons() {" + 
        "  return jrSingletons;" + 
        "}", ctClass));

    CtMethod destroySingleton = ctClass.getDeclaredMethod("destroySingleton");
    // The copy is taken before destroySingleton gets its guard, so jrDestroySingleton still
    // destroys during a reload.
    ctClass.addMethod(CtNewMethod.copy(destroySingleton, "jrDestroySingleton", ctClass, null));
    destroySingleton.insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
        "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
        "  log.trace(\"Skip destroying singleton on reloading: \" + $1);" +
        "  return;" +
        "}");
    // $2 is the singleton object, so each bean added to the registry has its classes recorded.
    ctClass.getDeclaredMethod("addSingleton").insertAfter("jrSaveSingletonClass($2);");
    
    ctClass.addMethod(CtNewMethod.make(
        "public boolean hasSingletonClass(Class c) {" + 
        "  return jrSingletonClasses.contains(c);" + 
        "}", ctClass));

    // During a reload, an existing singleton of that name is removed first so the new object can
    // be registered under it.
    ctClass.getDeclaredMethod("registerSingleton").insertBefore(
        "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
        "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" + 
        "  log.trace(\"Removing singleton for re-registering: \" + $1);" + 
        "  removeSingleton($1);" + 
        "}");

    ctClass.getDeclaredMethod("removeSingleton").insertBefore("jrSingletons.remove($1);");

    // Both records are emptied before the registry destroys its singletons.
    ctClass.getDeclaredMethod("destroySingletons").insertBefore(
        "jrSingletonClasses.clear();" +
        "jrSingletons.clear();");
  }

}
