package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrDefaultListableBeanFactory;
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
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.spring.annotations.JrConfigurationClassPostProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigurationClassPostProcessorCBP extends JavassistClassBytecodeProcessor {

  /**
   * Adds getResourceLoader to SimpleMetadataReaderFactory only when that class does not already
   * declare it, so an existing declaration is never duplicated. The added body reads the field
   * resourceLoader, so that field must exist for it to compile.
   */
  private void prepare(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass smrfClass = cp.get("org.springframework.core.type.classreading.SimpleMetadataReaderFactory");

    try {
      smrfClass.getDeclaredMethod("getResourceLoader");
    }
    catch (NotFoundException e) {
      smrfClass.addMethod(CtNewMethod.make("public final ResourceLoader getResourceLoader() {  return resourceLoader;}", smrfClass));
    }
  }


  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports must be registered before any CtField.make or CtNewMethod.make below, because
    // the injected source uses short names such as Logger, Set, JrBeanReloader and
    // BeanDefinitionHolder.
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.core.type.classreading");
    cp.importPackage("org.springframework.context.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring");
    cp.importPackage(JrDefaultListableBeanFactory.class.getName());

    prepare(cp);

    ctClass.addInterface(cp.get(JrConfigurationClassPostProcessor.class
        .getName()));
    ctClass
        .addField(CtField
            .make(
                "private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring\");",
                ctClass));
    // Holds the names of config beans already loaded. A name stays here until beansChanged removes
    // it, and while it is here later passes skip that bean.
    ctClass
        .addField(CtField
            .make("private final Set jrProcessedBeans = new HashSet();",
                ctClass));
    // Unnamed configurations have no bean name, so they are tracked by class name. onClassEvent
    // removes entries from this set.
    ctClass
        .addField(CtField
            .make(
                "private final Set jrProcessedConfigClasses = new HashSet();",
                ctClass));
    // Removing names lets the next pass load those beans again. An empty collection changes
    // nothing.
    ctClass
        .addMethod(CtNewMethod
            .make(
                "public void beansChanged(Collection names) {  jrProcessedBeans.removeAll(names);}",
                ctClass));
    // Maps both the original and the enhanced class to the enhanced class. Enhancing an already
    // enhanced class during a reload therefore returns the same class again.
    ctClass
        .addField(CtField
            .make("private final Map jrEnhancedClasses = new HashMap();",
                ctClass));
    // Keeps the input order and drops names already in jrProcessedBeans. An empty array gives an
    // empty array. If every name was processed, the result is also empty.
    ctClass
        .addMethod(CtNewMethod
            .make("private String[] jrSkipUnchangedBeans(String[] beanNames) {"
                + "  List beansToProcess = new ArrayList();"
                + "  for (int i = 0; i < beanNames.length; i++) {"
                + "    String beanName = beanNames[i];"
                + "    if (!jrProcessedBeans.contains(beanName)) {"
                + "      beansToProcess.add(beanName);"
                + "    }"
                + "    else {"
                + "      jrLogger.trace(\"Skipping unchanged config bean: \" + beanName);"
                + "    }"
                + "  }"
                + "  return (String[]) beansToProcess.toArray(new String[beansToProcess.size()]);"
                + "}",
                ctClass));

    // handle processConfigBeanDefinitions

    CtMethod processConfigBeanDefinitions = ctClass
        .getDeclaredMethod("processConfigBeanDefinitions");
    processConfigBeanDefinitions
        .instrument(new ExprEditor() {
          // Calls are visited in bytecode order. Once a checkConfigurationClassCandidate call is
          // seen, later getBeanDefinitionNames calls in the method are left unfiltered.
          boolean checkConfigurationClassCandidateCalled = false;

          public void edit(MethodCall m)
              throws org.zeroturnaround.bundled.javassist.CannotCompileException {
            String methodName = m.getMethodName();

            /**
             * Don't skip registered singletons Here we replace beans if they
             * give a config bean name but were actually registered as a
             * singleton with another name (the classname is used when
             * registered separately).
             */
            if ("containsSingleton".equals(methodName)) {
              // During a reload this reports false, so a config bean that is also registered as a
              // singleton under another name is not skipped.
              m
                  .replace("$_ = !JrBeanReloader.isReloadingBeanDefinitions() && $proceed($$);");
            }
            /**
             * Prevent implicit singletons from being re-registered
             * ConfigurationClassBeanDefinitionReader is added to a
             * RuntimeBeanReference and registered on the ctx and is apparently
             * not unregistered after initial load, which means it may be used
             * on subsequent reloads and that the Spring machinery will not
             * only fail to read from a class file and create a base bean
             * definition, but also fail to create another reference if we
             * remove the bean definition due to lack of base bean definition.
             */
            else if ("checkConfigurationClassCandidate".equals(methodName)) {
              // Remember that we called this method
              checkConfigurationClassCandidateCalled = true;

              // The argument is compared by its runtime class name. Definitions that Spring's
              // ConfigurationClassBeanDefinitionReader created itself are never treated as
              // candidates.
              m
                  .replace("$_ = !((Object) $1).getClass().getName().equals(\"org.springframework.context.annotation.ConfigurationClassBeanDefinitionReader$ConfigurationClassBeanDefinition\")"
                      + "&& $proceed($$);");
            }
            /** Prevent unchanged beans from being checked again */
            else if ("getBeanDefinitionNames".equals(methodName)
                && !checkConfigurationClassCandidateCalled) {
              m.replace("$_ = jrSkipUnchangedBeans($proceed($$));");
            }
            /** Prevent unchanged beans from being added to the candidate set */
            else if ("add".equals(methodName)) {
              // This replaces every add call in the method. Only BeanDefinitionHolder arguments
              // are filtered. A skipped add yields false, just as Set.add does for an element that
              // is already present.
              m
                  .replace("if (!($1 instanceof BeanDefinitionHolder)) {"
                      + "  $_ = $proceed($$);"
                      + "}"
                      + "else {"
                      + "  boolean skip = false;"
                      + "  BeanDefinitionHolder holder = (BeanDefinitionHolder) $1;"
                      + "  String beanName = holder.getBeanName();"
                      + "  BeanDefinition bd = holder.getBeanDefinition();"

                      // Unnamed @Configurations
                      // cannot be overridden -- therefore we keep a separate
                      // set
                      + "  if (bd instanceof AbstractBeanDefinition) {"
                      + "    AbstractBeanDefinition abd = (AbstractBeanDefinition) bd;"
                      + "    if (beanName == null && abd.hasBeanClass() && jrProcessedConfigClasses.contains(abd.getBeanClass().getName())) {"
                      + "      skip = true;"
                      + "      jrLogger.trace(\"Skipping unchanged config bean with class: \" + abd.getBeanClass());"
                      + "    }" + "  }" + "  if (skip) $_ = false;"
                      + "  else $_ = $proceed($$);" + "}");
            }
            /**
             * Filter out non-file resources such as a modified datasource spec
             * changes may be picked up by bean post processors
             */
            else if ("loadBeanDefinitions".equals(methodName)) {
              // Entries are removed from the collection argument before the original call runs, so
              // that collection must support Iterator.remove. An IOException from getURL leaves
              // skip false and the entry is kept. Because && binds tighter than ||, the second
              // test reads as (named and seen) or (unnamed and class seen). Each bean that is
              // loaded is recorded, so the next pass skips it until it is reported as changed.
              m
                  .replace("for (Iterator i = $1.iterator(); i.hasNext();) {"
                      + "  ConfigurationClass cc = (ConfigurationClass) i.next();"
                      + "  String name = cc.getBeanName();"
                      + "  String cls = cc.getMetadata().getClassName();"
                      + "  boolean skip = false;"
                      + "  try {"
                      + "    skip = JrBeanReloader.isReloadingBeanDefinitions() && cc.getResource().isReadable() && !ResourceUtils.isFileURL(cc.getResource().getURL());"
                      + "  } catch (IOException e) {}"

                      + "  if (skip) {"
                      + "    i.remove();"
                      + "    jrLogger.trace(\"Skipping config bean because it was not read from a file: \" + name + \", class: \" + cls);"
                      + "  } else if (name != null && jrProcessedBeans.contains(name) || (name == null && jrProcessedConfigClasses.contains(cls))) {"
                      + "    i.remove();"
                      + "    jrLogger.trace(\"Skipping unchanged config bean: \" + name + \", class: \" + cls);"
                      + "  } else {"
                      + "    if (name != null) jrProcessedBeans.add(name);"
                      + "    else jrProcessedConfigClasses.add(cls);"
                      + "    jrLogger.trace(\"Loading config bean: \" + name + \", class: \" + cls);"
                      + "  }" + "}" + "$_ = $proceed($$);");
            }
            /** Disable isFullConfigurationClass and isLiteConfigurationClass when reloading */
            else if ("isFullConfigurationClass".equals(m.getMethodName())
                || "isLiteConfigurationClass".equals(m.getMethodName())) {
              // During a reload both checks report false for every definition.
              m
                  .replace("$_ = JrBeanReloader.isReloadingBeanDefinitions() ? false : $proceed($$);");
            }
          }
        });

    // handle enhanceConfigurationClasses

    CtMethod enhanceConfigurationClasses = ctClass
        .getDeclaredMethod("enhanceConfigurationClasses");
    // Exposes parameter 1 as the local jrBeanFactory, which the setBeanClass replacement below
    // refers to.
    JavassistUtil.addLocalForParameter(enhanceConfigurationClasses, 1,
        "jrBeanFactory");

    enhanceConfigurationClasses.addLocalVariable("jrBeanName",
        cp.get(String.class.getName()));

    // jrBeanName is initialised at method entry so the injected code always reads a defined value.
    // It stays null until a getValue call assigns it.
    enhanceConfigurationClasses.insertBefore("jrBeanName = null;");

    enhanceConfigurationClasses
        .instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m)
              throws org.zeroturnaround.bundled.javassist.CannotCompileException {

            /**
             * Don't skip registered singletons Here we replace beans if they
             * give a config bean name but were actually registered as a
             * singleton with another name (the classname is used when
             * registered separately).
             */
            if ("containsSingleton".equals(m.getMethodName())) {
              m
                  .replace("$_ = !JrBeanReloader.isReloadingBeanDefinitions() && $proceed($$);");
            }
            /**
             * The post processor will process the same enhanced class each time
             * we reload bean definitions. To avoid this we keep a cache for
             * re-use: original -> enhanced and enhanced -> enhanced
             */
            else if ("enhance".equals(m.getMethodName())) {
              // The cache is only consulted during a reload. On the first load the class is always
              // enhanced, and the result overwrites any cached entry.
              m
                  .replace("Class enhClass = null;"

                      // if reloading we should reuse existing enhanced class
                      // this is very important, as the post processors only
                      // process new beans
                      + "if (JrBeanReloader.isReloadingBeanDefinitions()) {"
                      + "  Class cls = (Class) jrEnhancedClasses.get($1);"
                      + "  if (cls != null) {" + "    enhClass = cls;"
                      + "    jrLogger.trace(\"Using cached version of enhanced config class: \" + enhClass);"
                      + "  }" + "}"

                      + "if (enhClass == null) {"
                      + "  enhClass = $proceed($$);"
                      + "  jrEnhancedClasses.put($1, enhClass);"
                      + "  jrEnhancedClasses.put(enhClass, enhClass);"
                      + "  jrLogger.trace(\"Caching enhanced config class: \" + enhClass);"
                      + "}"

                      + "$_ = enhClass;");
            } else if ("getValue".equals(m.getMethodName())) {
              // Every getValue call in the method also records its entry's key as jrBeanName.
              // setBeanClass uses that name, so a getValue call must come before it.
              m
                  .replace("{"
                      + "  $_ = $proceed($$);"
                      + "  jrBeanName = (String) $0.getKey();"
                      + "}");
            } else if ("setBeanClass".equals(m.getMethodName())) {
              // The class in place before the update is saved as an attribute. During a reload the
              // merged definition for jrBeanName is dropped so that the next lookup sees the new
              // class.
              m
                  .replace("{"
                      // store previous class, to be used when deciding
                      // if we should mess with bean definitions
                      + "  $0.setAttribute(\"com.talnolio.jrebel.spring.configuration.class\", $0.getBeanClass());"

                      // update class
                      + "  $_ = $proceed($$);"

                      + "  if (JrBeanReloader.isReloadingBeanDefinitions() && jrBeanFactory instanceof " + JrDefaultListableBeanFactory.class.getSimpleName() + ") {"
                      + "    " + JrDefaultListableBeanFactory.class.getSimpleName() + " jrDefaultListableBeanFactory = (" + JrDefaultListableBeanFactory.class.getSimpleName() + ") jrBeanFactory;"
                      + "    jrDefaultListableBeanFactory.jrRemoveMergedBeanDefinition(jrBeanName);"
                      + "  }" + "}");
            }
          }
        });

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor ctors[] = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      // Only constructors that call super are patched. A constructor that delegates through
      // this(...) would otherwise register the same instance twice.
      if (ctors[i].callsSuper()) {
        /** Register for removed classes */
        ctors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }

    // The ordering value is PRIORITY_CORE + 9800.
    CtMethod priorityMethod = CtNewMethod.make(" public int priority() {" +
                                                   "    return PRIORITY_CORE + 9800;" +
                                                   "  } "
        , ctClass);
    ctClass.addMethod(priorityMethod);

    /** Inform about removed classes */
    CtMethod onClassEventMethod = CtNewMethod.make(" public void onClassEvent(int eventType, Class clazz) {" +
                                                   "   jrProcessedConfigClasses.remove(clazz.getName());" +
                                                   " }"
        , ctClass);
    // Any class event, whatever its type, removes the class name, so an unnamed configuration of
    // that class is loaded again on the next pass.
    ctClass.addMethod(onClassEventMethod);
  }
}
