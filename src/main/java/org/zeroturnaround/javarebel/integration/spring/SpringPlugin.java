/*
 * Registers this plugin's Spring support with the reloading runtime. preinit attaches a processor
 * to each Spring class name, or to a small group of names, always against this plugin's own class
 * loader. Three static flags are read from configuration once, when the class initializes.
 * RELOAD_JAVACONFIG decides during preinit whether two configuration-class processors are added;
 * the other two flags are public and not read in this file. checkDependencies gates the plugin on
 * finding Spring's Lifecycle interface, the same name that gets the first processor, and the
 * remaining getters return fixed metadata strings or null.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractAutowireCapableBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractBeanDefinitionCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractRefreshableApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AdvisedSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AnnotationBeanValidationConfigurationLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AnnotationConfigApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AopUtilsCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ApplicationObjectSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.BeanDefinitionReaderUtilsCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.BeanFactoryTransactionAttributeSourceAdvisorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.BeanMethodInterceptorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.CachedIntrospectionResultsCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ConfigurationClassBeanDefinitionReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ConfigurationClassParserCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ConfigurationClassPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ConfigurationPropertiesBindingPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.DefaultListableBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.DefaultSingletonBeanRegistryCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.GenericApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.GenericTypeResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.LifecycleCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.LocalVariableTableParameterNameDiscovererCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.MBeanExporterCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.MBeanRegistrationSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.MethodValidationPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PathMatchingResourcePatternResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PatternVirtualFileVisitorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PostProcessorRegistrationDelegateCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PropertiesLoaderSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PropertiesPropertySourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PropertySourcesPlaceholderConfigurerCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ReloadableResourceBundleMessageSourceCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ResourceBundleMessageSourceCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ResourceBundleMessageSourceMessageSourceControlCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.RmiServiceExporterCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ScheduledMethodRunnableCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.SchedulingAnnotationBeanPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.TransactionAspectSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.TransactionAttributeSourceCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.VelocityEngineFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.XmlBeanDefinitionReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.YamlPropertySourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.AbstractFallbackCacheOperationSourceCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.AbstractFallbackTransactionAttributeSourceCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.ClassPathBeanDefinitionScannerCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.ClassPathScanningCandidateComponentProviderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.ComponentScanAnnotationParserCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.ComponentScanBeanDefinitionParserCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.ComponentScanExecutorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.InjectedElementCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.InjectionMetadataCacheCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.ScannedGenericBeanDefinitionCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.SchedulingAnnotationDrivenBeanDefinitionParserCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.boot.SpringApplicationCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.instrument.InstrumentationLoadTimeWeaverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.instrument.JBossLoadTimeWeaverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.instrument.SimpleOverridingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.instrument.WeavingTransformerCBP;

/**
 * Spring Bean Support Plugin.
 */
public class SpringPlugin implements Plugin {

  /**
   * Evaluated once during static initialization, so changing the property later in the run has no
   * effect. preinit reads it to decide whether the configuration-class reader and the bean-method
   * interceptor processors are registered. Because it is initialized through a static method call
   * rather than from another field, its value does not depend on the order of the static fields
   * below.
   */
  public static final boolean RELOAD_JAVACONFIG = isJavaConfigReloadingEnabled();

  /**
   * Delegates to isEnabled, so the setting defaults to on. An unset rebel.spring.javaconfig yields
   * true. A set value yields whatever the configuration's getBoolean returns for it.
   */
  private static boolean isJavaConfigReloadingEnabled() {
    return isEnabled("rebel.spring.javaconfig");
  }

  /**
   * When on (the default), a component scan is repeated only if a class file in one of its
   * package folders changed.
   */
  public static final boolean RESCAN_ONLY_CHANGED_PACKAGES = isEnabled("rebel.spring.rescan_only_changed_packages");

  /**
   * When on, a rescanned class gets a newly generated bean name instead of keeping its first one.
   */
  public static final boolean DISABLE_PERSISTENT_BEAN_NAMES = ConfigurationFactory.getInstance().getBoolean("rebel.spring.disable_persistent_bean_names");

  /**
   * Unset means on; otherwise the property's boolean value decides.
   */
  private static boolean isEnabled(String property) {
    // The || short-circuits, so getBoolean is consulted only when the property has a value. With
    // the property unset, getProperty returns null and the result is true without parsing
    // anything. With the property set, for example to false, the first test fails and getBoolean's
    // answer becomes the result.
    return ConfigurationFactory.getInstance().getProperty(property) == null || ConfigurationFactory.getInstance().getBoolean(property);
  }

  /**
   * Each target is named by a fully qualified string rather than a class literal, so this method
   * itself references no Spring, Spring Boot or SpringModules type at compile time or run time.
   * Every call pairs a new processor instance with its target name or names. Apart from the
   * RELOAD_JAVACONFIG branch, the same set of registrations is made on every call.
   */
  public void preinit() {
    // The integration instance is fetched once, and all registrations below go through it.
    Integration integration = IntegrationFactory.getInstance();
    // Every processor below is registered against the class loader that loaded this plugin.
    ClassLoader cl = SpringPlugin.class.getClassLoader();

    // Lifecycle is also the class whose resource checkDependencies looks up, so the plugin's
    // presence test and its first registration concern the same interface.
    integration.addIntegrationProcessor(cl, "org.springframework.context.Lifecycle", new LifecycleCBP());
    // A single processor instance is shared by the target classes.
    integration.addIntegrationProcessor(cl, new String[] {"org.springframework.context.annotation.CommonAnnotationBeanPostProcessor", "org.springframework.orm.jpa.support.PersistenceAnnotationBeanPostProcessor",
                                        "org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor"},
                                        new InjectionMetadataCacheCBP());
    // Component scanning, scan parsing, candidate lookup, transaction-attribute lookup and
    // configuration-class processing are registered whether or not JavaConfig reloading is
    // enabled. Only the two registrations inside the following if depend on the flag.
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ClassPathBeanDefinitionScanner", new ClassPathBeanDefinitionScannerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ComponentScanBeanDefinitionParser", new ComponentScanBeanDefinitionParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider", new ClassPathScanningCandidateComponentProviderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.transaction.interceptor.AbstractFallbackTransactionAttributeSource", new AbstractFallbackTransactionAttributeSourceCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassPostProcessor", new ConfigurationClassPostProcessorCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassParser", new ConfigurationClassParserCBP());

    // When the flag is off, the configuration-class reader and the bean-method interceptor get no
    // processor, but ConfigurationClassPostProcessor and ConfigurationClassParser above are still
    // registered.
    if (RELOAD_JAVACONFIG) {
      integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassBeanDefinitionReader", new ConfigurationClassBeanDefinitionReaderCBP());
      // The $ separates an enclosing class from its nested class, which matches the binary class
      // name that Class.getName reports for BeanMethodInterceptor inside
      // ConfigurationClassEnhancer.
      integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassEnhancer$BeanMethodInterceptor", new BeanMethodInterceptorCBP());
    }

    // SpringModules
    integration.addIntegrationProcessor(cl, "org.springmodules.validation.bean.conf.loader.annotation.AnnotationBeanValidationConfigurationLoader",
                                        new AnnotationBeanValidationConfigurationLoaderCBP());
    // From here on, the registrations sit in the same section as the SpringModules loader even
    // though they target core Spring context and core classes.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ApplicationObjectSupport",
                                        new ApplicationObjectSupportCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ComponentScanAnnotationParser",
                                        new ComponentScanAnnotationParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ResourceBundleMessageSource",
                                        new ResourceBundleMessageSourceCBP());
    // Nested class, written with $ as in its binary name. Its processor is a separate instance
    // from the one registered for the enclosing ResourceBundleMessageSource just above.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ResourceBundleMessageSource$MessageSourceControl",
                                        new ResourceBundleMessageSourceMessageSourceControlCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.PropertySourcesPlaceholderConfigurer",
                                        new PropertySourcesPlaceholderConfigurerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ReloadableResourceBundleMessageSource",
                                        new ReloadableResourceBundleMessageSourceCBP());
    // The target is the scheduling package's AnnotationDrivenBeanDefinitionParser, distinct from
    // parsers of the same simple name in other Spring packages, and its processor is named
    // accordingly.
    integration.addIntegrationProcessor(cl, "org.springframework.scheduling.config.AnnotationDrivenBeanDefinitionParser",
                                        new SchedulingAnnotationDrivenBeanDefinitionParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.core.GenericTypeResolver",
                                        new GenericTypeResolverCBP());

    // Spring Boot
    integration.addIntegrationProcessor(cl, "org.springframework.boot.env.PropertiesPropertySourceLoader", new PropertiesPropertySourceLoaderCBP());
    // Spring Boot names are registered the same way as core ones, and nothing in this method
    // checks that Spring Boot is present before doing so.
    integration.addIntegrationProcessor(cl, "org.springframework.boot.env.YamlPropertySourceLoader", new YamlPropertySourceLoaderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.boot.context.properties.ConfigurationPropertiesBindingPostProcessor", new ConfigurationPropertiesBindingPostProcessorCBP());
    // SpringApplication is the only target in this section outside the env and context.properties
    // packages.
    integration.addIntegrationProcessor(cl, "org.springframework.boot.SpringApplication", new SpringApplicationCBP());

    // The bean factory: per-factory data and reloader, reloading of definitions and singletons
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.DefaultListableBeanFactory", new DefaultListableBeanFactoryCBP());
    // The abstract base classes of the bean factory each get their own processor, alongside the
    // one for the concrete DefaultListableBeanFactory above.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.AbstractBeanFactory", new AbstractBeanFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.DefaultSingletonBeanRegistry", new DefaultSingletonBeanRegistryCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.AbstractAutowireCapableBeanFactory", new AbstractAutowireCapableBeanFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.AbstractBeanDefinition", new AbstractBeanDefinitionCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.BeanDefinitionReaderUtils", new BeanDefinitionReaderUtilsCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.xml.XmlBeanDefinitionReader", new XmlBeanDefinitionReaderCBP());
    // Nested class written with $; it belongs with the injection-metadata processor that is shared
    // by the three annotation post-processors.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.InjectionMetadata$InjectedElement", new InjectedElementCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.CachedIntrospectionResults", new CachedIntrospectionResultsCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.core.LocalVariableTableParameterNameDiscoverer", new LocalVariableTableParameterNameDiscovererCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.core.io.support.PropertiesLoaderSupport", new PropertiesLoaderSupportCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.core.io.support.PathMatchingResourcePatternResolver", new PathMatchingResourcePatternResolverCBP());
    // Nested visitor class of PathMatchingResourcePatternResolver, registered separately from its
    // enclosing class on the previous line.
    integration.addIntegrationProcessor(cl, "org.springframework.core.io.support.PathMatchingResourcePatternResolver$PatternVirtualFileVisitor", new PatternVirtualFileVisitorCBP());

    // Application contexts
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.AbstractApplicationContext", new AbstractApplicationContextCBP());
    // Both the refreshable and the generic application-context bases are registered, alongside
    // their shared superclass AbstractApplicationContext.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.AbstractRefreshableApplicationContext", new AbstractRefreshableApplicationContextCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.GenericApplicationContext", new GenericApplicationContextCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.AnnotationConfigApplicationContext", new AnnotationConfigApplicationContextCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.PostProcessorRegistrationDelegate", new PostProcessorRegistrationDelegateCBP());
    // ScannedGenericBeanDefinition and ComponentScanExecutor are grouped with the contexts here,
    // though their processors come from the annotations package.
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ScannedGenericBeanDefinition", new ScannedGenericBeanDefinitionCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ComponentScanExecutor", new ComponentScanExecutorCBP());

    // AOP, transactions, caching, scheduling, JMX, remoting, validation, Velocity
    integration.addIntegrationProcessor(cl, "org.springframework.aop.framework.AdvisedSupport", new AdvisedSupportCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.aop.support.AopUtils", new AopUtilsCBP());
    // Transaction support spans four names across the advisor, the aspect, the attribute-source
    // interface and, registered earlier, the fallback attribute source.
    integration.addIntegrationProcessor(cl, "org.springframework.transaction.interceptor.BeanFactoryTransactionAttributeSourceAdvisor", new BeanFactoryTransactionAttributeSourceAdvisorCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.transaction.interceptor.TransactionAspectSupport", new TransactionAspectSupportCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.transaction.interceptor.TransactionAttributeSource", new TransactionAttributeSourceCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.cache.interceptor.AbstractFallbackCacheOperationSource", new AbstractFallbackCacheOperationSourceCBP());
    // Scheduling is covered both at the post-processor that finds scheduled methods and at the
    // runnable that invokes them.
    integration.addIntegrationProcessor(cl, "org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor", new SchedulingAnnotationBeanPostProcessorCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.scheduling.support.ScheduledMethodRunnable", new ScheduledMethodRunnableCBP());
    // MBeanExporter and its superclass MBeanRegistrationSupport are registered separately, each
    // with its own processor.
    integration.addIntegrationProcessor(cl, "org.springframework.jmx.export.MBeanExporter", new MBeanExporterCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.jmx.support.MBeanRegistrationSupport", new MBeanRegistrationSupportCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.remoting.rmi.RmiServiceExporter", new RmiServiceExporterCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.validation.beanvalidation.MethodValidationPostProcessor", new MethodValidationPostProcessorCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.ui.velocity.VelocityEngineFactory", new VelocityEngineFactoryCBP());

    // Load-time weaving
    integration.addIntegrationProcessor(cl, "org.springframework.instrument.classloading.InstrumentationLoadTimeWeaver", new InstrumentationLoadTimeWeaverCBP());
    // WeavingTransformer is registered on its own as well as next to the load-time weaver that
    // uses Instrumentation.
    integration.addIntegrationProcessor(cl, "org.springframework.instrument.classloading.WeavingTransformer", new WeavingTransformerCBP());
    // Like the injection-metadata case, a single processor instance covers both the throwaway and
    // the instrumentable class loader.
    integration.addIntegrationProcessor(cl, new String[] {"org.springframework.instrument.classloading.SimpleThrowawayClassLoader", "org.springframework.instrument.classloading.SimpleInstrumentableClassLoader"},
                                        new SimpleOverridingClassLoaderCBP());
    // The JBoss weaver lives in a subpackage and is the last registration. Its name is a plain
    // string, so no JBoss class is referenced here.
    integration.addIntegrationProcessor(cl, "org.springframework.instrument.classloading.jboss.JBossLoadTimeWeaver", new JBossLoadTimeWeaverCBP());
  }

  /**
   * Returns true only when the class resource source yields a non-null resource for Spring's
   * Lifecycle interface. If Spring's context module is absent, the lookup returns null and the
   * result is false.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.springframework.context.Lifecycle") != null;
  }

  /**
   * Fixed identifier string, returned unchanged on every call.
   */
  public String getId() {
    return "spring_plugin";
  }

  /**
   * Human-readable name shown alongside the identifier.
   */
  public String getName() {
    return "Spring Bean Plugin";
  }

  /**
   * Returns HTML list-item fragments joined into one string, without an enclosing list element.
   * Whoever displays it is expected to supply the surrounding ul or ol.
   */
  public String getDescription() {
    return "<li>Monitors Spring bean definitions in xml-files, reloads them when changed.</li>" +
           "<li>Monitors packages that could contain Spring beans defined by annotations. " +
           "If new beans (or changes to old ones) are seen, reloads them.</li>" +
           "<li>Makes Spring re-do the bean auto-wiring and singleton bean configuration.</li>" +
           "<li>Disables caches for properties that are replaced replaced for property " +
           "placeholders in Spring's XML configuration files. When underlying properties " +
           "files have changed, new values will be inserted on next reloading of these " +
           "Spring beans.</li>";
  }

  /**
   * No author is reported; callers receive null.
   */
  public String getAuthor() {
    return null;
  }

  /**
   * No website is reported; callers receive null.
   */
  public String getWebsite() {
    return null;
  }

  /**
   * A comma-separated, free-form string that includes wildcard forms such as 2.5.x; nothing in
   * this class parses or checks it against the Spring version found.
   */
  public String getSupportedVersions() {
    return "2.0, 2.5.x, 3.0.x, 3.1.0";
  }

  /**
   * Lists specific releases, unlike the supported-versions string, which also uses x wildcards.
   */
  public String getTestedVersions() {
    return "2.0, 2.5.6, 3.0.2, 3.1.0";
  }

}
