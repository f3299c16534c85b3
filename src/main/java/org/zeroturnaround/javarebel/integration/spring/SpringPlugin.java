package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.cbp.AnnotationBeanValidationConfigurationLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ApplicationObjectSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.BeanMethodInterceptorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ConfigurationClassBeanDefinitionReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ConfigurationClassPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ConfigurationPropertiesBindingPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.GenericTypeResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.LifecycleCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PropertiesPropertySourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PropertySourcesPlaceholderConfigurerCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ReloadableResourceBundleMessageSourceCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ResourceBundleMessageSourceCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.YamlPropertySourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.AbstractFallbackTransactionAttributeSourceCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.ClassPathBeanDefinitionScannerCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.ClassPathScanningCandidateComponentProviderCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.ComponentScanAnnotationParserCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.ComponentScanBeanDefinitionParserCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.InjectionMetadataCacheCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.annotations.SchedulingAnnotationDrivenBeanDefinitionParserCBP;

/**
 * Spring Bean Support Plugin.
 */
public class SpringPlugin implements Plugin {

  /**
   * Read once, at class initialization. If the property is unset, reloading is enabled; otherwise
   * its boolean value decides. Later changes to the property are not seen.
   */
  public static final boolean RELOAD_JAVACONFIG = isJavaConfigReloadingEnabled();

  private static boolean isJavaConfigReloadingEnabled() {
    return ConfigurationFactory.getInstance().getProperty("rebel.spring.javaconfig") == null || ConfigurationFactory.getInstance().getBoolean("rebel.spring.javaconfig");
  }

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    // The plugin class is looked up once and cached. Every processor below is registered against
    // the class loader that loaded this plugin.
    ClassLoader cl = (springPluginClass == null ? (springPluginClass = loadClass("org.zeroturnaround.javarebel.integration.spring.SpringPlugin")) : springPluginClass).getClassLoader();

    // Target classes are named by string, so this method has no compile-time reference to Spring
    // types.
    integration.addIntegrationProcessor(cl, "org.springframework.context.Lifecycle", new LifecycleCBP());
    // A single processor instance is shared by both target classes.
    integration.addIntegrationProcessor(cl, new String[] {"org.springframework.context.annotation.CommonAnnotationBeanPostProcessor", "org.springframework.orm.jpa.support.PersistenceAnnotationBeanPostProcessor"},
                                        new InjectionMetadataCacheCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ClassPathBeanDefinitionScanner", new ClassPathBeanDefinitionScannerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ComponentScanBeanDefinitionParser", new ComponentScanBeanDefinitionParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider", new ClassPathScanningCandidateComponentProviderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.transaction.interceptor.AbstractFallbackTransactionAttributeSource", new AbstractFallbackTransactionAttributeSourceCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassPostProcessor", new ConfigurationClassPostProcessorCBP());

    // The @Configuration reader and the @Bean method interceptor are hooked only when javaconfig
    // reloading is on (see RELOAD_JAVACONFIG).
    if (RELOAD_JAVACONFIG) {
      integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassBeanDefinitionReader", new ConfigurationClassBeanDefinitionReaderCBP());
      // The "$" separates the nested class in its binary name, which is the form that
      // Class.forName uses.
      integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassEnhancer$BeanMethodInterceptor", new BeanMethodInterceptorCBP());
    }

    // SpringModules
    integration.addIntegrationProcessor(cl, "org.springmodules.validation.bean.conf.loader.annotation.AnnotationBeanValidationConfigurationLoader",
                                        new AnnotationBeanValidationConfigurationLoaderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ApplicationObjectSupport",
                                        new ApplicationObjectSupportCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ComponentScanAnnotationParser",
                                        new ComponentScanAnnotationParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ResourceBundleMessageSource",
                                        new ResourceBundleMessageSourceCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.PropertySourcesPlaceholderConfigurer",
                                        new PropertySourcesPlaceholderConfigurerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ReloadableResourceBundleMessageSource",
                                        new ReloadableResourceBundleMessageSourceCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.scheduling.config.AnnotationDrivenBeanDefinitionParser",
                                        new SchedulingAnnotationDrivenBeanDefinitionParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.core.GenericTypeResolver",
                                        new GenericTypeResolverCBP());

    // Spring Boot
    integration.addIntegrationProcessor(cl, "org.springframework.boot.env.PropertiesPropertySourceLoader", new PropertiesPropertySourceLoaderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.boot.env.YamlPropertySourceLoader", new YamlPropertySourceLoaderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.boot.context.properties.ConfigurationPropertiesBindingPostProcessor", new ConfigurationPropertiesBindingPostProcessorCBP());
  }

  /**
   * The plugin is active only if Spring's Lifecycle class resource is visible through crs. The
   * class loader argument is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    boolean hasLifecycle = crs.getClassResource("org.springframework.context.Lifecycle") != null;
    return hasLifecycle;
  }

  public String getId() {
    return "spring_plugin";
  }

  public String getName() {
    return "Spring Bean Plugin";
  }

  /**
   * Returned as HTML list items.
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

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return "2.0, 2.5.x, 3.0.x, 3.1.0";
  }

  public String getTestedVersions() {
    return "2.0, 2.5.6, 3.0.2, 3.1.0";
  }

  /**
   * Cache for the plugin class, filled on first use in preinit.
   */
  static Class springPluginClass;

  /**
   * Resolves the name with the loader of this class. ClassNotFoundException becomes an unchecked
   * NoClassDefFoundError that keeps the original as its cause.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
