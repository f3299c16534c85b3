package org.springframework.beans;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;

/**
 * A bean factory post-processor that runs again whenever the factory's bean definitions are
 * reloaded (see JrBeanReloader.getPostProcessorRegistry).
 */
public interface JrBeanFactoryPostProcessor extends BeanFactoryPostProcessor {
}
