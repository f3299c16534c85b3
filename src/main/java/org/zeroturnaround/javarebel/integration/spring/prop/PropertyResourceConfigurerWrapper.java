/*
 * Caches the properties a PropertyResourceConfigurer produces and reloads them when its property
 * files change, so subclasses can apply current values to bean definitions. The constructor
 * records the newest modification time of the configurer's "locations" resources and loads
 * properties by reflectively calling its protected mergeProperties, then convertProperties on the
 * merged result. Each processProperties call goes through the synchronized getProperties, which
 * re-reads timestamps at most once per CHECK_INTERVAL and reloads only when the newest timestamp
 * differs. If any reflective lookup fails, initialized turns false and processProperties does
 * nothing.
 */
package org.zeroturnaround.javarebel.integration.spring.prop;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * A wrapper for properties file merging and converting in {@link PropertyResourceConfigurer}s.
 * This class allows to reload properties during runtime. One can use it to reflect changes in properties file
 * after Spring scans and loads the bean definitions. So we can modify
 * {@link org.springframework.core.io.support.PropertiesLoaderSupport#mergeProperties()} and
 * {@link org.springframework.beans.factory.config.PropertyResourceConfigurer#convertProperties(Properties)} result
 * handling as we want.
 */
public abstract class PropertyResourceConfigurerWrapper {
	/**
	 * Minimum milliseconds between two timestamp checks; calls inside this window get the cached
	 * properties.
	 */
	private static final long CHECK_INTERVAL = 2000L;

	protected static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

	/**
	 * Must stay declared before the reflective lookups below: static initializers run in textual
	 * order, so a later declaration would reset a false value set by a failed lookup back to true.
	 */
	protected static boolean initialized = true;

	private static final Method MERGE_PROPERTIES_METHOD = getDeclaredMethod(PropertiesLoaderSupport.class, "mergeProperties", new Class[0]);

	private static final Method CONVERT_PROPERTIES_METHOD = getDeclaredMethod(PropertyResourceConfigurer.class, "convertProperties", new Class[] {Properties.class});

	private static final Field LOCATIONS_FIELD = getDeclaredField(PropertiesLoaderSupport.class, "locations", false);

	static {
		// Runs after the three lookups above, so it sees whether any of them failed.
		if (!initialized) {
			log.log("Could not initialize " + PropertyResourceConfigurerWrapper.class.getName());
		}
	}

	/**
	 * Weak, so the wrapper does not keep the configurer alive; once it is collected, getConfigurer
	 * returns null.
	 */
	private final WeakReference configurer;

	private long previousCheck;

	/**
	 * Newest nonzero timestamp seen across the locations, or 0 when none could be resolved.
	 */
	private long previousModified;

	private Properties properties;

	protected static Method getDeclaredMethod(Class clazz, String methodName, Class[] paramTypes) {
		return getDeclaredMethod(clazz, methodName, paramTypes, false);
	}

	/**
	 * When ignore is true a missing member just yields null; otherwise the error is logged and
	 * initialized is cleared. Either way null is returned on failure.
	 */
	protected static Method getDeclaredMethod(Class clazz, String methodName, Class[] paramTypes, boolean ignore) {
		Method m = null;
		try {
			m = clazz.getDeclaredMethod(methodName, paramTypes);
			m.setAccessible(true);
		} catch (Exception e) {
			if (!ignore) {
				LoggerFactory.getInstance().error(e);
				initialized = false;
			}
		}
		return m;
	}

	protected static Field getDeclaredField(Class clazz, String fieldName, boolean ignore) {
		Field f = null;
		try {
			f = clazz.getDeclaredField(fieldName);
			f.setAccessible(true);
		} catch (Exception e) {
			if (!ignore) {
				LoggerFactory.getInstance().error(e);
				initialized = false;
			}
		}
		return f;
	}

	/**
	 * Runtime exceptions pass through unchanged; checked reflection exceptions are wrapped in a
	 * RuntimeException.
	 */
	protected Properties mergeProperties() {
		try {
			return (Properties) MERGE_PROPERTIES_METHOD.invoke(getConfigurer());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void convertProperties(Properties props) {
		try {
			CONVERT_PROPERTIES_METHOD.invoke(getConfigurer(), props);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected Resource[] getLocations() {
		try {
			return (Resource[]) LOCATIONS_FIELD.get(getConfigurer());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The reference is set first because lastModified and loadProperties read it. Setting
	 * previousCheck to now means the first recheck happens at least CHECK_INTERVAL after
	 * construction.
	 */
	public PropertyResourceConfigurerWrapper(PropertyResourceConfigurer configurer) {
		this.configurer = new WeakReference(configurer);
		previousCheck = System.currentTimeMillis();
		previousModified = lastModified();
		properties = loadProperties();
	}

	protected PropertyResourceConfigurer getConfigurer() {
		return (PropertyResourceConfigurer) configurer.get();
	}

	/**
	 * Returns the newest timestamp across all locations, skipping zero values from unresolvable
	 * resources. Example: timestamps 0, 1700 and 1500 give 1700; null locations give 0.
	 */
	private long lastModified() {
		long result = 0L;
		Resource[] locations = getLocations();
		if (log.isTraceEnabled()) {
			log.trace("Locations of " + getConfigurer() + " are " + (locations != null ? Arrays.asList(locations).toString() : "null"));
		}
		if (locations != null) {
			for (int i = 0; i < locations.length; i++) {
				Resource location = locations[i];
				long lm = lastModified(location);
				if (log.isTraceEnabled()) {
					log.trace("Last modified of " + location + " is " + lm);
				}
				if (lm != 0L && lm > result) {
					result = lm;
				}
			}
		}
		return result;
	}

	/**
	 * Uses inequality rather than greater-than, so a file replaced by an older copy also counts as
	 * a change. A result of 0 is treated as unchanged and leaves previousModified untouched.
	 */
	private boolean isModified() {
		long newModified = lastModified();
		if (newModified == 0L) {
			return false;
		} else if (newModified != previousModified) {
			previousModified = newModified;
			return true;
		} else {
			return false;
		}
	}

	private boolean checkModified() {
		long now = System.currentTimeMillis();
		long delta = now - previousCheck;
		// The interval is measured from the previous check, so calls at 0, 1500 and 2500 ms check
		// at 0 and 2500.
		if (delta < CHECK_INTERVAL) {
			if (log.isTraceEnabled()) {
				log.trace("Checking modified too often: " + getConfigurer());
			}
			return false;
		}
		// previousCheck moves only when a check actually runs, so skipped calls do not push the
		// next check further out.
		previousCheck = now;
		return isModified();
	}

	/**
	 * Synchronized so the check, the reload and the write of the cached field happen as one step
	 * across threads.
	 */
	protected synchronized Properties getProperties() {
		if (checkModified()) {
			properties = loadProperties();
		} else {
			if (log.isTraceEnabled()) {
				log.trace("Returning properties from cache: " + getConfigurer());
			}
		}
		return properties;
	}

	/**
	 * Loads properties
	 */
	private Properties loadProperties() {
		if (log.isEnabled()) {
			log.log("Loading properties: " + getConfigurer());
		}
		Properties mergedProps = mergeProperties();
		convertProperties(mergedProps);
		// The same object handed to convertProperties is returned, so whatever it changes in place
		// is what callers see.
		return mergedProps;
	}

	/**
	 * Process bean definition to use properties
	 */
	public void processProperties(String beanName, BeanDefinition bd) {
		// Bean definitions are left unprocessed when reflection setup failed.
		if (!initialized) {
			return;
		}
		Properties props = getProperties();
		processProperties(beanName, bd, props);
	}

	protected abstract void processProperties(String beanName, BeanDefinition bd, Properties props);

	/**
	 * An IOException is logged and 0 returned, which lastModified then ignores.
	 */
	private static long lastModified(Resource resource) {
		try {
			return new URLResource(resource.getURL()).lastModified();
		} catch (IOException e) {
			log.error(e);
		}
		return 0L;
	}
}
