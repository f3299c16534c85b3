/*
 * Static helpers that find the DefaultListableBeanFactory behind Spring registration objects and
 * reflectively invoke a jr_reInstantiateSingletons method on it. Each getBeanFactory variant
 * returns the factory only when the object it finds is a DefaultListableBeanFactory, and null
 * otherwise. For a BeanDefinitionReader, whether the interface declares getRegistry is checked
 * once at class load; if it does not, a reflective getBeanFactory call is used instead.
 */
package org.zeroturnaround.javarebel.integration.spring.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class DefaultListableBeanFactoryUtil {

	/**
	 * Computed once at class load; true only when BeanDefinitionReader exposes a public no-arg
	 * getRegistry.
	 */
	private static boolean hasGetRegistryMethod = hasGetRegistryMethod();

	/**
	 * Stays null when the loaded DefaultListableBeanFactory declares no such no-arg method;
	 * reInstantiateSingletons then does nothing.
	 */
	private static Method jr_reInstantiateSingletonsMethod;

	/**
	 * Logger for this class
	 */
	private static final Logger LOG = LoggerFactory.getInstance().prefix(
	    "Spring");

	static {
		try {
			// No setAccessible call follows, so a non-public method fails at invoke with
			// IllegalAccessException, which is logged.
			jr_reInstantiateSingletonsMethod = DefaultListableBeanFactory.class
			    .getDeclaredMethod("jr_reInstantiateSingletons");
		} catch (SecurityException e) {
			LoggerFactory.getInstance().error(e);
		} catch (NoSuchMethodException e) {
			LoggerFactory.getInstance().error(e);
		}
	}

	/**
	 * Failures are logged and not propagated, including exceptions thrown by the invoked method
	 * itself, which arrive wrapped in InvocationTargetException.
	 */
	public static void reInstantiateSingletons(DefaultListableBeanFactory bf) {
		if (jr_reInstantiateSingletonsMethod != null) {
			try {
				jr_reInstantiateSingletonsMethod.invoke(bf);
			} catch (IllegalArgumentException e) {
				LoggerFactory.getInstance().error(e);
			} catch (IllegalAccessException e) {
				LoggerFactory.getInstance().error(e);
			} catch (InvocationTargetException e) {
				LoggerFactory.getInstance().error(e);
			}
		}
	}

	public static DefaultListableBeanFactory getBeanFactory(ParserContext parserContext) {
		return getBeanFactory(parserContext.getRegistry());
	}

	/**
	 * Any other registry type, and a null registry, give null.
	 */
	public static DefaultListableBeanFactory getBeanFactory(BeanDefinitionRegistry registry) {
		if (registry instanceof DefaultListableBeanFactory) {
			return (DefaultListableBeanFactory) registry;
		}
		return null;
	}

	public static DefaultListableBeanFactory getBeanFactory(BeanDefinitionReader bdr) {
		if (hasGetRegistryMethod) {
			return getBeanFactoryByGetRegistry(bdr);
		}
		return getBeanFactoryByGetBeanFactory(bdr);
	}

	/**
	 * Try to extract {@link DefaultListableBeanFactory} from a Spring
	 * {@code SpecificationContext}.
	 * 
	 * @param specificationContext
	 *            - instance of {@code SpecificationContext}.
	 * @return {@code DefaultListableBeanFactory} if can be obtained, or
	 *         {@code null}
	 */
	public static DefaultListableBeanFactory getBeanFactoryBySpecificationContext(
	    Object specificationContext) {
		try {
			// The class is looked up by name, so its absence only ends up in the catch below. A
			// missing method or a registry of another type, which raises ClassCastException, is
			// handled the same way: it is logged and null is returned.
			Class<?> specificationContextClass = Class.forName("org.springframework.context.config.SpecificationContext");
			Method m = specificationContextClass.getDeclaredMethod("getRegistry");
			return (DefaultListableBeanFactory) (m.invoke(specificationContext));
		} catch (Exception e) {
			LOG.error(e);
		}
		return null;
	}

	private static DefaultListableBeanFactory getBeanFactoryByGetRegistry(
	    BeanDefinitionReader bdr) {
		Object o = bdr.getRegistry();
		if (o instanceof DefaultListableBeanFactory) {
			return (DefaultListableBeanFactory) o;
		}
		return null;
	}

	private static DefaultListableBeanFactory getBeanFactoryByGetBeanFactory(
	    BeanDefinitionReader bdr) {
		Object o = getBeanFactoryOf(bdr);
		if (o instanceof DefaultListableBeanFactory) {
			return (DefaultListableBeanFactory) o;
		}
		return null;
	}

	/**
	 * A SecurityException or NoSuchMethodException means false; both are swallowed without
	 * logging.
	 */
	private static boolean hasGetRegistryMethod() {
		try {
			BeanDefinitionReader.class.getMethod("getRegistry");
			return true;
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		return false;
	}

	/**
	 * BeanDefinitionReader.getBeanFactory() of Spring 2.0, called by reflection.
	 */
	private static Object getBeanFactoryOf(BeanDefinitionReader bdr) {
		try {
			// Any failure, including a reader without a public getBeanFactory, yields null
			// silently.
			return bdr.getClass().getMethod("getBeanFactory").invoke(bdr);
		} catch (Exception e) {
			return null;
		}
	}
}
