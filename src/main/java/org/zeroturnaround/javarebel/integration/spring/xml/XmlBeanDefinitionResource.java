/*
 * Represents one monitored Spring XML file. It keeps the file's last modification time and the
 * reader that first read it, and re-reads the file through that reader once the time grows. It
 * also holds the generated bean names that XmlBeanDefinitionManager records against the file.
 */
package org.zeroturnaround.javarebel.integration.spring.xml;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class XmlBeanDefinitionResource {

	/**
	 * The MonitorUtil key that is active while a changed XML file is re-read.
	 */
	public static final String RELOAD_KEY = XmlBeanDefinitionResource.class.getName() + ".RELOAD";

	/**
	 * A value of 0 forces the next checkAndReload to re-read the file if its time is positive.
	 */
	private long lastModified;
	private final Resource xmlRes;
	private final org.zeroturnaround.javarebel.Resource xmlFile;
	private final BeanDefinitionReader bdr;
	/**
	 * Returned by reference; XmlBeanDefinitionManager adds to it and clears it.
	 */
	private final List generatedNames = new ArrayList();

	public XmlBeanDefinitionResource(BeanDefinitionReader bdr, Resource xmlRes, org.zeroturnaround.javarebel.Resource xmlFile) {
		this.bdr = bdr;
		this.xmlFile = xmlFile;
		this.xmlRes = xmlRes;
		this.lastModified = xmlFile.lastModified();
	}

	public List getGeneratedNames() {
		return generatedNames;
	}

	private synchronized void reload() {
		StopWatch sw = LoggerFactory.getInstance().createStopWatch("XmlBeanDefinitionResource.reload");
		try {
			// XXX here we could try to reload only those beans that have generated names
			LoggerFactory.getInstance().productPrefix("Spring").echo("Reloading Spring bean definitions in '"+xmlFile+"'.");
			try {
				// Exited in finally, so the key is not left active after a failed read.
				MonitorUtil.enter(RELOAD_KEY);
				bdr.loadBeanDefinitions(xmlRes);
			}
			catch (Throwable e) {
				// Errors propagate, while other failures are only logged; lastModified is already
				// updated, so a broken file is not retried until it changes again.
				if (e instanceof Error) throw (Error) e;
				LoggerFactory.getInstance().error(e);
			}
			finally {
				MonitorUtil.exit(RELOAD_KEY);
			}
		}
		finally {
			if (sw != null) {
				sw.stop();
			}
		}
	}

	public synchronized void checkAndReload() {
		// A stored time of 1000 and a file time of 2000 trigger a reload; equal times do nothing.
		if (xmlFile.lastModified() > lastModified) {
			lastModified = xmlFile.lastModified();
			reload();
		}
	}

	public synchronized void scheduleForReloading() {
		this.lastModified = 0;
	}

	public String toString() {
		return xmlRes.getFilename();
	}

}
