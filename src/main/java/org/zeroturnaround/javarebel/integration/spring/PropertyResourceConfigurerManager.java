/*
 * Keeps a process-wide registry of Spring PropertyResourceConfigurer instances, each paired with
 * the bean factory it post-processed, so their property processing can be rerun later. register
 * records a pair. reconfigure replays every recorded pair by calling the configurer's
 * _postProcessBeanFactory method through reflection. One Method handle, looked up once when the
 * class loads, is shared by all entries.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Manager for repeated applying of PropertyResourceConfigurer.
 */
@SuppressWarnings("rawtypes")
public class PropertyResourceConfigurerManager {
    
    /** Set of PropertyResourceConfigurer to process */
    private static Set propertyResourceConfigurers = Collections.synchronizedSet(new HashSet());

    /**
     * Set only by the static block below; if the lookup fails, the error is logged and this stays
     * null.
     */
    private static Method postProcessBeanFactoryMethod;

    static {
        // getDeclaredMethod finds only a method declared on PropertyResourceConfigurer itself that
        // takes a single ConfigurableListableBeanFactory. Lookup failures are logged instead of
        // thrown, so the class still loads.
        try {
            postProcessBeanFactoryMethod = 
                PropertyResourceConfigurer.class.getDeclaredMethod(
                    "_postProcessBeanFactory", 
                        new Class[] {
                            ConfigurableListableBeanFactory.class
                        });
        } catch (SecurityException e) {
            LoggerFactory.getInstance().errorEcho(e);
        } catch (NoSuchMethodException e) {
            LoggerFactory.getInstance().errorEcho(e);
        }
    }
    
    /**
     * One entity in set of PropertyResourceConfigurer.
     * Consists of PropertyResourceConfigurer itself and BeanFactory which
     * was used as argument during post process of BeanFactory.
     */
    private static class PropertyPlaceholderConfigurerEntry {
        private PropertyResourceConfigurer prc;
        private ConfigurableListableBeanFactory beanFactory;
        
        public PropertyResourceConfigurer getConfigurer() {
            return prc;
        }
        
        public ConfigurableListableBeanFactory getBeanFactory() {
            return beanFactory;
        }
        
        public PropertyPlaceholderConfigurerEntry(ConfigurableListableBeanFactory beanFactory,
            PropertyResourceConfigurer prc) {
            super();
            this.beanFactory = beanFactory;
            this.prc = prc;
        }

        /**
         * Reconfigure registered PropertyResourceConfigurer.
         */
        public void reconfigure() throws Throwable {
            try {
                postProcessBeanFactoryMethod.invoke(prc, new Object[] {beanFactory});
            } catch (IllegalAccessException e) {
                LoggerFactory.getInstance().errorEcho(e);
                throw e;
            } catch (InvocationTargetException e) {
                // The configurer's own exception is unwrapped from the reflection wrapper, logged
                // and rethrown unchanged.
                LoggerFactory.getInstance().errorEcho(e.getTargetException());
                throw e.getTargetException();
            }
        }
    }

    /**
     * Register PropertyResourceConfigurer for further processing.
     */
    public static void register(PropertyResourceConfigurer prc, ConfigurableListableBeanFactory beanFactory) {
        // The entry class does not override equals or hashCode, so the set compares entries by
        // identity. Registering the same pair twice keeps both entries, and both are replayed.
        propertyResourceConfigurers.add(new PropertyPlaceholderConfigurerEntry(beanFactory, prc));
    }

    /**
     * Reconfigure all registered configurers.
     */
    public static void reconfigure() {
        // Iterates over a copy, so other threads adding to the synchronized set during the loop
        // cannot disturb the iteration.
        Iterator iterator = new HashSet(propertyResourceConfigurers).iterator();
        while (iterator.hasNext()) {
            PropertyPlaceholderConfigurerEntry ppce = (PropertyPlaceholderConfigurerEntry) iterator.next();
            try {
                ppce.reconfigure();
            } catch (Throwable t) {
                // Errors and unchecked exceptions pass through unchanged, and checked throwables
                // are wrapped. The first failure stops the loop, so later entries are not
                // processed.
                if (t instanceof Error) {
                    throw (Error) t;
                } else if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else {
                    throw new RuntimeException(t);
                }
            }
        }
    }

}
