/*
 * Reloads Spring annotation-based configuration after class changes. prepareRunPostProcessor picks
 * configuration classes, and components that declare @Bean methods, out of the reload queue. It
 * destroys the beans those factories produced, along with their dependants, and then reprocesses
 * the factories; runPostProcessor can then rerun Spring's ConfigurationClassPostProcessor. The
 * static hooks setCurrentConfigBean, registerConfigBeanDependency and beforeRegisterConfigBean
 * record three things in the bean factory data: which factory bean produced each bean, and which
 * config beans looked up which names. The destroy methods walk those maps. runPostProcessor
 * brackets its work with MonitorUtil enter/exit on RUN_POST_PROCESSOR, which isActive queries.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.aop.scope.ScopedProxyUtils;
import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrBeanProcessor;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrConfigurationReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.LifecycleProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationClassPostProcessor;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.type.StandardMethodMetadata;
import org.springframework.stereotype.Component;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanWithDefinition;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class ConfigurationReloaderSpring3 extends ConfigurationReloaderSpring2 {
  /**
   * Key for MonitorUtil enter, exit and isActive; built from the class name.
   */
  public static final String RUN_POST_PROCESSOR = ConfigurationReloaderSpring3.class.getName() + ".RUN_POST_PROCESSOR";

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring-Context");

  private static final Method beanValueMethod = initBeanValueMethod();

  /**
   * Returns null quietly when the attribute is absent; any other failure is logged and also yields
   * null.
   */
  private static Method initBeanValueMethod() {
    try {
      Method m = Bean.class.getDeclaredMethod("value");
      m.setAccessible(true);
      return m;
    }
    catch (NoSuchMethodException e) {
      return null;
    }
    catch (Exception e) {
      log.error(e);
    }
    return null;
  }

  /**
   * Classes that are not bean factories go to processLater and are left for a later pass. Factory
   * classes are collected, the beans they produced are destroyed, and only then are the factories
   * reprocessed. Returns true when at least one factory class was found.
   */
  public boolean prepareRunPostProcessor(final JrBeanReloader reloader, final JrDefaultListableBeanFactory bf) {
    final Set<String> configBeanNames = new HashSet<String>();
    final Map<Class<?>, Map<String, BeanWithDefinition>> configBeans = new HashMap<Class<?>, Map<String, BeanWithDefinition>>();
    reloader.processQueue(new JrBeanProcessor() {
      public boolean reprocess(Class<?> klass, Map<String, BeanWithDefinition> singletonsForClass, Set<Class<?>> processLater) {
        if (!isBeanFactory(klass)) {
          processLater.add(klass);
          return false;
        }
        else {
          configBeanNames.addAll(singletonsForClass.keySet());
          configBeans.put(klass, singletonsForClass);
          return true;
        }
      }

      // A class counts as a factory if @Configuration is on it, reached through meta-annotations,
      // or found on a bean of its type. An @Component class qualifies only with at least one @Bean
      // method declared on the class itself, since getDeclaredMethods skips inherited ones.
      public boolean isBeanFactory(Class<?> cls) {
        if (hasAnnotation(cls, Configuration.class) || existsBeanWithMatchingTypeAndAnnotation(cls, Configuration.class, bf)) {
          return true;
        }
        else if (hasAnnotation(cls, Component.class) || existsBeanWithMatchingTypeAndAnnotation(cls, Component.class, bf)) {
          Method[] methods = cls.getDeclaredMethods();
          for (Method m : methods) {
            if (m.getAnnotation(Bean.class) != null) {
              return true;
            }
          }
          return false;
        }
        else {
          return false;
        }
      }
    });

    JrConfigurationReloader.CycleDetector cycleDetector = new JrConfigurationReloader.CycleDetector();
    // These are snapshots taken because destruction removes entries from the live maps. The putAll
    // calls put them back, so factory/product links survive for the reprocess step. For example,
    // with {"cfg":{"a","b"}}, destroying cfg drops the cfg key and the links for a and b, and the
    // restore brings them back.
    Map<String, Set<String>> configBeanFactories = deepCopy(bf.getBeanFactoryData().getConfigBeanFactories());
    Map<String, String> configBeanToFactory = new HashMap<String, String>(bf.getBeanFactoryData().getConfigBeanToFactory());
    for (String configBeanName : configBeanNames) {
      destroyConfigBeanFactoryRecursively(bf, configBeanName, cycleDetector);
    }
    bf.getBeanFactoryData().getConfigBeanFactories().putAll(configBeanFactories);
    bf.getBeanFactoryData().getConfigBeanToFactory().putAll(configBeanToFactory);

    // Reprocessing begins only after every collected factory has been torn down.
    for (Map.Entry<Class<?>, Map<String, BeanWithDefinition>> entry : configBeans.entrySet()) {
      reloader.reprocess(entry.getValue(), entry.getKey());
    }
    return !configBeans.isEmpty();
  }

  /**
   * Counts non-singleton beans too, and does not eagerly initialise beans to learn their type.
   */
  private static boolean existsBeanWithMatchingTypeAndAnnotation(Class<?> cls, Class<? extends Annotation> annotation, JrDefaultListableBeanFactory bf) {
    String[] beanNames = bf.getBeanNamesForType(cls, true, false);
    for (String name : beanNames) {
      if (bf.jrFindAnnotationOnBean(name, annotation) != null) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasAnnotation(Class<?> clazz, Class<? extends Annotation> ann) {
    return hasAnnotation(clazz, ann, new HashSet<Class<?>>());
  }

  private static boolean hasAnnotation(Class<?> clazz, Class<? extends Annotation> ann, Set<Class<?>> visited /*solves recursion problems*/) {
    if (!visited.add(clazz))
      return false;

    /* special switch for having ignore list here TODO */
    if (clazz.getName().startsWith("java."))
      return false;

    if (clazz.isAnnotationPresent(ann))
      return true;

    for (Annotation a : clazz.getAnnotations()) {
      if (hasAnnotation(a.annotationType(), ann, visited))
        return true;
    }

    return false;
  }

  /**
   * Runs the internal ConfigurationClassPostProcessor, if the bean factory has one.
   *
   * @param reloader
   * @param bf
   */
  public void runPostProcessor(final JrBeanReloader reloader, final JrDefaultListableBeanFactory bf) {
    // first process beans that need autowiring
    reloader.processNeedsAutowire();

    // The stop watch is stopped, and the monitor is exited, in finally, so a failure still clears
    // both.
    final StopWatch sw = log.createStopWatch("ConfigurationReloaderSpring3.runPostProcessor");

    try {
      MonitorUtil.enter(RUN_POST_PROCESSOR);

      // This is the name under which Spring registers its ConfigurationClassPostProcessor. A
      // missing bean ends the method with no action.
      if (bf.containsBean("org.springframework.context.annotation.internalConfigurationAnnotationProcessor")) {
        ConfigurationClassPostProcessor configurationAnnotationProcessor = (ConfigurationClassPostProcessor)
            bf.getBean("org.springframework.context.annotation.internalConfigurationAnnotationProcessor");
        if (configurationAnnotationProcessor != null) {
          log.info("Executing ConfigurationClassPostProcessor...");

          // Definitions are registered from the configuration classes first, and only then are
          // those classes enhanced.
          configurationAnnotationProcessor.processConfigBeanDefinitions(bf);

          log.info("ConfigurationClassPostProcessor->processConfigBeanDefinitions done");

          configurationAnnotationProcessor.enhanceConfigurationClasses(bf);

          log.info("ConfigurationClassPostProcessor->enhanceConfigurationClasses done");

          bf.getBeanNamesForType(BeanFactoryPostProcessor.class, true, false);
        }
      }
    }
    catch (NoSuchBeanDefinitionException e) {
      // no configuration processor registered
    }
    catch (Exception e) {
      log.error(e);
    }
    finally {
      sw.stop();
      MonitorUtil.exit(RUN_POST_PROCESSOR);
    }
  }

  /**
   * Each set is copied, so removals from the live sets during destruction leave the snapshot
   * intact.
   */
  private static <T> Map<String, Set<T>> deepCopy(Map<String, Set<T>> map) {
    Map<String, Set<T>> copy = new HashMap<String, Set<T>>();
    for (Map.Entry<String, Set<T>> entry : map.entrySet()) {
      copy.put(entry.getKey(), new HashSet<T>(entry.getValue()));
    }
    return copy;
  }

  public static boolean isActive() {
    return MonitorUtil.isActive(RUN_POST_PROCESSOR);
  }

  /**
   * Precondition: when a lifecycle processor exists, bf must belong to an
   * AbstractApplicationContext (the ApplicationContext it autowires), or the cast fails.
   */
  public void lifecycleStart(JrDefaultListableBeanFactory bf) {
    // With no lifecycle processor, nothing happens. Otherwise lifecycle beans are refreshed, and
    // ContextRefreshedEvent is published on the application context stored in the factory's
    // resolvableDependencies map under ApplicationContext.
    LifecycleProcessor lp = (LifecycleProcessor)bf.jrGetLifecycleProcessor();
    if (lp != null) {
      lp.onRefresh();
      AbstractApplicationContext aac = (AbstractApplicationContext)((Map) ReflectionUtil.getFieldValue(bf, "resolvableDependencies")).get(ApplicationContext.class);
      aac.publishEvent(new ContextRefreshedEvent(aac));
    }
  }

  /**
   * Tells the configuration processor which bean names changed. A processor of another type fails
   * the cast, and the error is logged, not thrown.
   */
  public void beansChanged(JrDefaultListableBeanFactory bf, Collection<String> names) {
    try {
      if (bf.containsBean("org.springframework.context.annotation.internalConfigurationAnnotationProcessor")) {
        JrConfigurationClassPostProcessor configurationAnnotationProcessor = (JrConfigurationClassPostProcessor)
            bf.getBean("org.springframework.context.annotation.internalConfigurationAnnotationProcessor");
        if (configurationAnnotationProcessor != null) {
          log.debug("Notifying ConfigurationClassPostProcessor, changed: " + names);
          configurationAnnotationProcessor.beansChanged(names);
        }
      }
    }
    catch (NoSuchBeanDefinitionException e) {
      // no configuration processor registered
    }
    catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Returns whatever the factory data returns, or null when bf is not a
   * JrDefaultListableBeanFactory.
   */
  public static String setCurrentConfigBean(ConfigurableBeanFactory bf, String name) {
    if (bf instanceof JrDefaultListableBeanFactory) {
      JrBeanFactoryData data = ((JrDefaultListableBeanFactory) bf).getBeanFactoryData();
      return data.setCurrentConfigBean(name);
    }
    return null;
  }
  
  public static void registerConfigBeanDependency(ConfigurableBeanFactory bf, String name) {
    // A leading "&" is Spring's FactoryBean dereference prefix; it is stripped so the dependency
    // is keyed by the bean name.
    if (name.startsWith("&")) {
      name = name.substring(1);
    }
    if (bf instanceof JrDefaultListableBeanFactory) {
      JrBeanFactoryData data = ((JrDefaultListableBeanFactory) bf).getBeanFactoryData();
      String parent = data.getCurrentConfigBean();
      // A lookup counts only while a config bean is current. For example, with "cfg" current, a
      // lookup of "&ds" adds cfg to dependencies["ds"].
      if (parent != null) {
        Map<String, Set<String>> dependencies = data.getConfigBeanDependencies();
        Set<String> set = dependencies.get(name);
        if (set == null) {
          set = new HashSet<String>();
          dependencies.put(name, set);
        }
        set.add(parent);
      }
    }
  }
  
  /**
   * Links a bean to the factory bean that defines it, in both directions; a definition with no
   * factory bean name is ignored. For example, dataSource from appConfig gives
   * factories{"appConfig":{"dataSource"}} and toFactory{"dataSource":"appConfig"}.
   */
  public static void beforeRegisterConfigBean(final BeanDefinitionRegistry registry, String name, BeanDefinition def) {
    if (registry instanceof JrDefaultListableBeanFactory) {
      String parent = def.getFactoryBeanName();
      if (parent != null) {
        JrBeanFactoryData data = ((JrDefaultListableBeanFactory) registry).getBeanFactoryData();
        Map<String, Set<String>> factories = data.getConfigBeanFactories();
        Set<String> names = factories.get(parent);
        if (names == null) {
          names = new HashSet<String>();
          factories.put(parent, names);
        }
        names.add(name);
        data.getConfigBeanToFactory().put(name, parent);
      }
    }
  }
  
  private void destroyConfigBeanFactoryRecursively(final JrDefaultListableBeanFactory bf, final String name, final JrConfigurationReloader.CycleDetector cycleDetector) {
    Map<String, Set<String>> factoryMap = bf.getBeanFactoryData().getConfigBeanFactories();
    Set<String> factories = factoryMap.get(name);
    if (factories != null) {
      // Iterates a copy because destroyBeansRecursively removes each name from this same set.
      for (String s : new HashSet<String>(factories)) {
        destroyBeansRecursively(bf, s, cycleDetector);
      }
    }
    factoryMap.remove(name);
  }
  
  /**
   * Unlinks the bean from its factory and notifies the configuration processor before the
   * superclass destroys it.
   */
  protected boolean destroyBeansRecursively(JrDefaultListableBeanFactory bf, String name, JrConfigurationReloader.CycleDetector cycleDetector) {
    String parent = bf.getBeanFactoryData().getConfigBeanToFactory().remove(name);
    if (parent != null) {
      Map<String, Set<String>> factories = bf.getBeanFactoryData().getConfigBeanFactories();
      Set<String> names = factories.get(parent);
      if (names != null) {
        names.remove(name);
      }
    }
    beansChanged(bf, Collections.singleton(name));
    return super.destroyBeansRecursively(bf, name, cycleDetector);
  }
  
  protected void destroyDependentBeansRecursively(final JrDefaultListableBeanFactory bf, final String name, JrConfigurationReloader.CycleDetector cycleDetector) {
    JrBeanFactoryData data = bf.getBeanFactoryData();
    Map<String, Set<String>> dependencies = data.getConfigBeanDependencies();
    Set<String> dependencySet = dependencies.get(name);
    // Destroys the config beans recorded as having looked up name. name itself is removed first so
    // it does not destroy itself through this set.
    if (dependencySet != null) {
      dependencySet.remove(name);
      for (String s : new HashSet<String>(dependencySet)) {
        destroyBeansRecursively(bf, s, cycleDetector);
      }
    }
    // Beans that depend on name may themselves be config factories, so the beans they produced are
    // destroyed too. They are read first: destroying a dependant takes it out of this list.
    String[] dependents = bf.getDependentBeans(name);
    super.destroyDependentBeansRecursively(bf, name, cycleDetector);
    for (String dependent : dependents) {
      destroyConfigBeanFactoryRecursively(bf, dependent, cycleDetector);
    }
  }
  
  public void checkForRemovedBeanConfiguration(JrDefaultListableBeanFactory bf, String beanName, RootBeanDefinition bd) {
    if (hasSourceMethodBeanNameChanged(beanName, bd)) {
      JrBeanReloader.jrDestroySingleton(bf, beanName);
      bf.jrRemoveBeanDefinition(beanName);
    }
  }
  
  private List<String> getBeanNames(Method orig) {
    try {
      String methodName = orig.getName();
      Class<?>[] parameterTypes = orig.getParameterTypes();
      Class<?> declaringClass = orig.getDeclaringClass();
      List<String> beanNames = new ArrayList<String>();
      while (declaringClass != Object.class && declaringClass != null) {
        Method m = ReflectionUtil.getDeclaredMethod(declaringClass, methodName, parameterTypes);
        // The class advances before any continue, so the loop always ends at Object or null.
        declaringClass = declaringClass.getSuperclass();
        if (m == null) {
          continue;
        }
        Bean beanAnnotation = m.getAnnotation(Bean.class);
        if (beanAnnotation == null) {
          continue;
        }
        List<String> names = new ArrayList<String>(getBeanNames(beanAnnotation));
        if (names.isEmpty()) {
          names.add(methodName);
        }
        Scope scope = m.getAnnotation(Scope.class);
        if (scope != null) {
          ScopedProxyMode proxyMode = scope.proxyMode();
          // NO and DEFAULT are both treated as having no scoped proxy.
          if (proxyMode != ScopedProxyMode.NO && proxyMode != ScopedProxyMode.DEFAULT) {
            List<String> targetBeanNames = new ArrayList<String>();
            for (String name : names) {
              targetBeanNames.add(ScopedProxyUtils.getTargetBeanName(name));
            }
            names.addAll(targetBeanNames);
          }
        }
        beanNames.addAll(names);
      }
      return beanNames;
    }
    catch (Exception e) {
      log.warn("Something went wrong on bean name lookup: '" + orig + "'", e);
      return Collections.emptyList();
    }
  }

  /**
   * Gets the bean names declared by the annotation's name and value attributes.
   *
   * @param beanAnnotation the bean annotation
   *
   * @return the declared bean names
   */
  private List<String> getBeanNames(Bean beanAnnotation) throws Exception {
    // Names from name and from value are both kept; duplicates do no harm, because callers only
    // test contains.
    List<String> names = new ArrayList<String>();

    String[] value = beanAnnotation.name();
    if (value != null) {
      names.addAll(Arrays.asList(value));
    }
    if (beanValueMethod != null) {
      value = (String[]) beanValueMethod.invoke(beanAnnotation);
      if (value != null) {
        names.addAll(Arrays.asList(value));
      }
    }
    return names;
  }

  private boolean isBeanConfigMethod(Method m) {
    return m != null && m.getAnnotation(Bean.class) != null;
  }
  
  private boolean hasSourceMethodBeanNameChanged(String beanName, RootBeanDefinition bd) {
    Method sourceMethod = getSourceMethod(bd);
    if (sourceMethod == null) {
      return false;
    }
    if (!isBeanConfigMethod(sourceMethod)) {
      return false;
    }
    return !getBeanNames(sourceMethod).contains(beanName);
  }
  
  /**
   * The resolved factory method is preferred; otherwise the method is taken from
   * StandardMethodMetadata when that is the definition's source.
   */
  private Method getSourceMethod(RootBeanDefinition bd) {
    Method factoryMethod = bd.getResolvedFactoryMethod();
    if (factoryMethod != null) {
      return factoryMethod;
    }
    Object source = bd.getSource();
    if (source instanceof StandardMethodMetadata) {
      return ((StandardMethodMetadata)source).getIntrospectedMethod();
    }
    return null;
  }

}
