/*
 * Keeps one helper per reloading bean factory, and each helper holds a wrapper for every
 * placeholder configurer of that factory. `registerPropertiesResources` and
 * `checkAndReloadProperties` create wrappers lazily. The check asks every wrapper whether its
 * properties were read again; if any were, it schedules each monitored XML resource for reloading.
 * `apply` then resolves placeholders in a reloaded definition through every wrapper, using either
 * the configurer's own delimiters or the property sources it applied. The helper map and each
 * helper's wrapper map are guarded by separate locks.
 */
package org.zeroturnaround.javarebel.integration.spring.prop;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrReloadablePropertiesLoader;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PlaceholderConfigurerSupport;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.spring.xml.XmlBeanDefinitionResource;

/**
 * Re-applies the property placeholder configurers of one bean factory to reloaded bean
 * definitions, with the current contents of their properties files.
 */
public class PropertyResourceConfigurerHelper {

  /**
   * Read once, when the class initializes.
   */
  private static final boolean IGNORE_PROPERTIES = ConfigurationFactory.getInstance().getBoolean("rebel.spring.ignore_properties");

  /**
   * Looked up reflectively once; `getField` treats a null entry as absent and falls back to
   * Spring's default delimiter.
   */
  private static final Field PREFIX_FIELD = PropertyResourceConfigurerWrapper.getDeclaredField(PlaceholderConfigurerSupport.class, "placeholderPrefix", true);
  private static final Field SUFFIX_FIELD = PropertyResourceConfigurerWrapper.getDeclaredField(PlaceholderConfigurerSupport.class, "placeholderSuffix", true);
  private static final Field SEPARATOR_FIELD = PropertyResourceConfigurerWrapper.getDeclaredField(PlaceholderConfigurerSupport.class, "valueSeparator", true);

  /**
   * Keyed by bean factory; `get` creates entries only while holding this map's lock.
   */
  private static final Map helpers = Collections.synchronizedMap(new WeakHashMap());

  private final JrDefaultListableBeanFactory bf;

  // configurer to its wrapper
  private final Map wrappers = new IdentityHashMap();

  private PropertyResourceConfigurerHelper(JrDefaultListableBeanFactory bf) {
    this.bf = bf;
  }

  public static PropertyResourceConfigurerHelper get(JrDefaultListableBeanFactory bf) {
    // The lookup and the put share one synchronized block, so two threads never create two helpers
    // for the same factory.
    synchronized (helpers) {
      PropertyResourceConfigurerHelper helper = (PropertyResourceConfigurerHelper) helpers.get(bf);
      if (helper == null) {
        helper = new PropertyResourceConfigurerHelper(bf);
        helpers.put(bf, helper);
      }
      return helper;
    }
  }

  /**
   * Called after a PropertySourcesPlaceholderConfigurer processed the factory.
   */
  public static void registerPropertiesResources(PropertyResourceConfigurer configurer, ConfigurableListableBeanFactory bf) {
    // Factories that are not reloading factories are ignored. Creating the wrapper now records the
    // configurer's current properties as the baseline for later change checks.
    if (bf instanceof JrDefaultListableBeanFactory)
      get((JrDefaultListableBeanFactory) bf).getWrapper(configurer);
  }

  /**
   * When a properties file of a configurer changed, every monitored XML file is read again, so its
   * placeholders are resolved with the new values (not with rebel.spring.ignore_properties).
   */
  public static void checkAndReloadProperties(JrDefaultListableBeanFactory bf) {
    PropertyResourceConfigurerHelper helper = get(bf);
    boolean changed = false;
    // `(false, false)` matches only singletons and does not initialize factory beans early just to
    // test their type.
    for (Iterator it = bf.getBeansOfType(PropertyResourceConfigurer.class, false, false).values().iterator(); it.hasNext();) {
      // `|=` rather than `||` makes every wrapper's `isChanged` run, which refreshes each one's
      // remembered properties. A short-circuit would leave later wrappers with an old snapshot, so
      // they would report their change on the next check instead.
      changed |= helper.getWrapper((PropertyResourceConfigurer) it.next()).isChanged();
    }
    // With the ignore flag set, changes are still consumed by `isChanged` above but no XML file is
    // rescheduled.
    if (changed && !IGNORE_PROPERTIES) {
      // The values are copied to an array under the synchronized map's lock, so scheduling runs
      // over a snapshot while the map may change.
      for (Iterator it = Arrays.asList(bf.getBeanFactoryData().getMonitoredXmls().values().toArray()).iterator(); it.hasNext();) {
        ((XmlBeanDefinitionResource) it.next()).scheduleForReloading();
      }
    }
  }

  /**
   * Resolves the placeholders of the definition with every configurer of the factory.
   */
  public void apply(String beanName, BeanDefinition bd) {
    Object[] all;
    synchronized (this) {
      // The wrappers are copied under the helper's lock and then processed outside it, so
      // placeholder resolution never holds the lock, and a wrapper added meanwhile cannot disturb
      // the loop.
      all = wrappers.values().toArray();
    }
    for (int i = 0; i < all.length; i++) {
      ((Wrapper) all[i]).processProperties(beanName, bd);
    }
  }

  private synchronized Wrapper getWrapper(PropertyResourceConfigurer configurer) {
    // `IdentityHashMap` lookup: two configurers that are `equals` still get separate wrappers.
    Wrapper wrapper = (Wrapper) wrappers.get(configurer);
    if (wrapper == null) {
      wrapper = new Wrapper(configurer);
      wrappers.put(configurer, wrapper);
    }
    return wrapper;
  }

  private static String getField(Field field, Object target, String defaultValue) {
    try {
      // A missing field or one that cannot be read gives the default, for example `"${"`, `"}"`
      // and `":"`.
      return field == null ? defaultValue : (String) field.get(target);
    } catch (IllegalAccessException e) {
      return defaultValue;
    }
  }

  private static class Wrapper extends PropertyResourceConfigurerWrapper {
    private Properties last;

    Wrapper(PropertyResourceConfigurer configurer) {
      super(configurer);
      // The baseline, so the first `isChanged` compares against the properties as they were when
      // wrapping.
      last = getProperties();
    }

    /**
     * A configurer that caches its properties re-reads them in place.
     */
    protected Properties mergeProperties() {
      // A loader that caches its properties refreshes them itself, and an empty `Properties` is
      // handed back as the merged result.
      if (getConfigurer() instanceof JrReloadablePropertiesLoader) {
        ((JrReloadablePropertiesLoader) getConfigurer()).__reload();
        return new Properties();
      }
      return super.mergeProperties();
    }

    /**
     * True once after the properties were read again.
     */
    boolean isChanged() {
      Properties props = getProperties();
      // Compares by identity: only a different `Properties` object counts as a change, even if its
      // contents are equal; the same object changed in place does not count.
      boolean changed = props != last;
      last = props;
      return changed;
    }

    protected void processProperties(String beanName, BeanDefinition bd, final Properties props) {
      final PropertyResourceConfigurer configurer = getConfigurer();
      // Configurers that do not resolve placeholders, such as property override configurers, leave
      // the definition untouched.
      if (!(configurer instanceof PlaceholderConfigurerSupport))
        return;
      StringValueResolver resolver;
      if (configurer instanceof PropertySourcesPlaceholderConfigurer) {
        // Resolves against the sources the configurer last applied; `props` is not used on this
        // path.
        final PropertySourcesPropertyResolver sources = new PropertySourcesPropertyResolver(((PropertySourcesPlaceholderConfigurer) configurer).getAppliedPropertySources());
        resolver = new StringValueResolver() {
          public String resolveStringValue(String strVal) {
            return sources.resolvePlaceholders(strVal);
          }
        };
      } else {
        // `true` ignores unresolvable placeholders. With `db.url=x`, `"${db.url}"` becomes `"x"`,
        // `"${a:b}"` becomes `"b"`, and `"${a}"` is left as written.
        final PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper(getField(PREFIX_FIELD, configurer, "${"),
            getField(SUFFIX_FIELD, configurer, "}"), getField(SEPARATOR_FIELD, configurer, ":"), true);
        resolver = new StringValueResolver() {
          public String resolveStringValue(String strVal) {
            return helper.replacePlaceholders(strVal, props);
          }
        };
      }
      // Rewrites the definition's values in place, so the caller's `bd` now carries the resolved
      // strings.
      new BeanDefinitionVisitor(resolver).visitBeanDefinition(bd);
    }
  }
}
