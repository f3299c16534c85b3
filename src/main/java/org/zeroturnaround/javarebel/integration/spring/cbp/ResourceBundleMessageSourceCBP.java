package org.zeroturnaround.javarebel.integration.spring.cbp;

/**
 * Like ReloadableResourceBundleMessageSource, a ResourceBundleMessageSource gets the check interval
 * as its cache time, so changed bundles are read again; its MessageSourceControl hands each loaded
 * bundle to the agent (ResourceBundleMessageSourceMessageSourceControlCBP).
 */
public class ResourceBundleMessageSourceCBP extends ReloadableResourceBundleMessageSourceCBP {
}
