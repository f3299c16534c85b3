package org.springframework.beans;

/**
 * Marks Spring's ScannedGenericBeanDefinition.
 */
public interface JrScannedGenericBeanDefinition {
}
