package org.springframework.beans;

/**
 * Marks Spring's GenericApplicationContext.
 */
public interface JrGenericApplicationContext {
}
