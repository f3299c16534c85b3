/*
 * Static helpers that reach a Spring DefaultListableBeanFactory from a parser context or bean
 * definition reader, and call jr_reInstantiateSingletons on it through reflection. The Method and
 * the getRegistry probe are resolved once at class load, so later calls only branch on cached
 * results. Each lookup returns null when the registry or factory found is not a
 * DefaultListableBeanFactory.
 */
package org.zeroturnaround.javarebel.integration.spring.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SpringUtil
{
  /**
   * Cached once so each reader lookup picks its path without repeating reflection.
   */
  private static boolean hasGetRegistryMethod = hasGetRegistryMethod();

  private static Method jr_reInstantiateSingletonsMethod;

  // Looked up reflectively; stays null when the bean factory has no such method
  static {
    try {
      jr_reInstantiateSingletonsMethod = 
        DefaultListableBeanFactory.class.getDeclaredMethod("jr_reInstantiateSingletons", new Class[0]);
    } catch (SecurityException e) {
      LoggerFactory.getInstance().error(e);
    } catch (NoSuchMethodException e) {
      LoggerFactory.getInstance().error(e);
    }
  }

  public static void reInstantiateSingletons(DefaultListableBeanFactory bf) {
    // If the load-time lookup failed, this does nothing; failures of the call itself are logged,
    // not rethrown.
    if (jr_reInstantiateSingletonsMethod != null)
      try {
        jr_reInstantiateSingletonsMethod.invoke(bf, new Object[0]);
      } catch (IllegalArgumentException e) {
        LoggerFactory.getInstance().error(e);
      } catch (IllegalAccessException e) {
        LoggerFactory.getInstance().error(e);
      }
      catch (InvocationTargetException e) {
        LoggerFactory.getInstance().error(e);
      }
  }

  public static DefaultListableBeanFactory getBeanFactory(ParserContext parserContext)
  {
    if (parserContext.getRegistry() instanceof DefaultListableBeanFactory) {
      return (DefaultListableBeanFactory)parserContext.getRegistry();
    }

    return null;
  }
  
  public static DefaultListableBeanFactory getBeanFactory(BeanDefinitionReader bdr) {
    // Chooses the getRegistry path when the interface declares it, otherwise the reflective
    // getBeanFactory path.
    if (hasGetRegistryMethod) {
      return getBeanFactoryByGetRegistry(bdr);
    }
    return getBeanFactoryByGetBeanFactory(bdr);
  }

  private static DefaultListableBeanFactory getBeanFactoryByGetRegistry(BeanDefinitionReader bdr) {
    if (bdr.getRegistry() instanceof DefaultListableBeanFactory) {
      return (DefaultListableBeanFactory)bdr.getRegistry();
    }

    return null;
  }

  private static DefaultListableBeanFactory getBeanFactoryByGetBeanFactory(BeanDefinitionReader bdr)
  {
    // instanceof is false for null, so a missing method or failed invocation ends in null.
    if (getBeanFactoryOf(bdr) instanceof DefaultListableBeanFactory) {
      return (DefaultListableBeanFactory)getBeanFactoryOf(bdr);
    }

    return null;
  }

  // Checks whether the available BeanDefinitionReader offers getRegistry()
  private static boolean hasGetRegistryMethod() {
    try {
      // A SecurityException is treated the same as the method being absent.
      BeanDefinitionReader.class.getMethod("getRegistry", new Class[0]);
      return true;
    } catch (SecurityException e) {
    }
    catch (NoSuchMethodException e) {
    }
    return false;
  }

	/**
	 * BeanDefinitionReader.getBeanFactory() of Spring 2.0, called by reflection.
	 */
	private static Object getBeanFactoryOf(BeanDefinitionReader bdr) {
		try {
			// getMethod finds only public methods; any failure, including one thrown by the
			// invoked method, yields null.
			return bdr.getClass().getMethod("getBeanFactory").invoke(bdr);
		} catch (Exception e) {
			return null;
		}
	}
}
