/*
 * Tracks the Spring XML files that a JRebel-aware bean factory reads, and re-reads them when they
 * change. Readers call enterXmlResource and exitXmlResource around each file. These register the
 * file in the factory's monitored map, keyed by File or, unless rebel.spring.skip_non_file_xmls is
 * set, by URL, and push it as the current resource. generatedName records generated bean names
 * against that current resource, so a later re-read can first drop the beans it made before.
 * checkAndReload, limited by the check interval, reloads property configurers and then asks each
 * monitored XML to reload if modified.
 */
package org.zeroturnaround.javarebel.integration.spring.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrScannedGenericBeanDefinition;
import org.zeroturnaround.javarebel.integration.spring.prop.PropertyResourceConfigurerHelper;
import org.zeroturnaround.javarebel.integration.spring.support.DefaultListableBeanFactoryUtil;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.URLResource;

public class XmlBeanDefinitionManager {
	
	private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");
	/**
	 * Compared against System.currentTimeMillis differences in checkAndReload, so it is read as
	 * milliseconds.
	 */
	private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
	private static final boolean skipNonFileXmls = ConfigurationFactory.getInstance().getBoolean("rebel.spring.skip_non_file_xmls");
	/**
	 * Generated names that generatedName never records, so their definitions are not removed when
	 * their XML is re-read; each is a class name with the suffix #0.
	 */
	private static final Set generatedNamesNoTrack = new HashSet(Arrays.asList(new String[] {
			"org.springframework.web.servlet.handler.SimpleUrlHandlerMapping#0",
			"org.springframework.transaction.annotation.AnnotationTransactionAttributeSource#0",
			"org.springframework.transaction.interceptor.TransactionInterceptor#0",
			"com.googlecode.ehcache.annotations.impl.CacheAttributeSourceImpl#0",
			"com.googlecode.ehcache.annotations.impl.CacheStaticMethodMatcherPointcut#0",
			"com.googlecode.ehcache.annotations.interceptor.EhCacheInterceptor#0",
		}));
	
	/**
	 * Depth of XML files being imported by @Configuration classes on this thread.
	 */
	private static final ThreadLocal parsingImportedXml = new ThreadLocal();

	/**
	 * Its bean factory data holds the monitored XML map, the current-resource stack and the last
	 * check time.
	 */
	private final JrDefaultListableBeanFactory bf;
	
	public XmlBeanDefinitionManager(JrDefaultListableBeanFactory bf) {
		this.bf = bf;
	}
	
	public static void checkAndReload(JrDefaultListableBeanFactory bf) {
		new XmlBeanDefinitionManager(bf).checkAndReload();
	}

	/**
	 * Must be paired with exitParseImportedXml, in a finally block.
	 */
	public static void enterParseImportedXml() {
		// A null value means no import is in progress, so the first enter stores 1 and a nested
		// one stores 2.
		Integer depth = (Integer) parsingImportedXml.get();
		parsingImportedXml.set(new Integer(depth == null ? 1 : depth.intValue() + 1));
	}

	public static void exitParseImportedXml() {
		Integer depth = (Integer) parsingImportedXml.get();
		// Depth 1 becomes null rather than 0, so a non-null value in doRegisterXmlResource always
		// means an import is under way; depth 3 becomes 2, and an exit without an enter stays
		// null.
		parsingImportedXml.set(depth == null || depth.intValue() <= 1 ? null : new Integer(depth.intValue() - 1));
	}

	public void checkAndReload() {
		JrBeanFactoryData bfd = bf.getBeanFactoryData();
		// A factory without data has nothing monitored.
		if (bfd == null) return;
		long lastCheck = bfd.getLastXmlCheck();
		// With a last check at 10000 and an interval of 3000, calls are ignored until time 13000.
		if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) return;
		PropertyResourceConfigurerHelper.checkAndReloadProperties(bf);
		checkAndReload(getMonitoredXmls(bf));

		if (JrBeanReloader.isPropertyResourceConfigurerBeanDefChanged(bf)) {
			log.log("PropertyResoruceConfigurer bean definition changed, reloading all XMLs");
			Map monitoredXmls = bf.getBeanFactoryData().getMonitoredXmls();
			// scheduleForReloading zeroes each stored time, so the following pass re-reads every
			// file whether or not it changed.
			for (Iterator xmlIter = monitoredXmls.values().iterator(); xmlIter.hasNext();) {
				XmlBeanDefinitionResource monitoredXml = (XmlBeanDefinitionResource) xmlIter.next();
				monitoredXml.scheduleForReloading();
			}
			checkAndReload(monitoredXmls);
			// Annotated beans are scheduled after the XMLs are re-read.
			JrBeanReloader.scheduleAnnotatedBeansForReload(bf);
		}
		// Set only after a full pass; the early returns and any escaping exception leave the old
		// time, so the next call checks again.
		bfd.setLastXmlCheck(System.currentTimeMillis());
	}
	
	private static void checkAndReload(Map monitoredXmls) {
		StopWatch sw = log.createStopWatch("XmlBeanDefinitionManager.checkAndReload");
		try {
			// Makes a copy because xml resources can register other resources (concurrent modification exception)
			for (Iterator xmlIter = Arrays.asList(monitoredXmls.values().toArray()).iterator(); xmlIter.hasNext();) {
				XmlBeanDefinitionResource mxml = (XmlBeanDefinitionResource) xmlIter.next();
				mxml.checkAndReload();
			}
		}
		finally {
			if (sw != null) {
				sw.stop();
			}
		}
	}

	/**
	 * Names a generated bean and records it against the XML currently being read. The next time
	 * that file is re-read, enterXmlResource removes the recorded definitions. Names in
	 * generatedNamesNoTrack, and names of scanned definitions (their scan keeps them and re-reads
	 * only changed classes), are never recorded, so they survive re-reads. The name is always
	 * returned unchanged.
	 */
	public static String generatedName(BeanDefinition definition, BeanDefinitionRegistry registry, boolean isInnerBean, String generatedName) {
		if (JrBeanReloader.isReloadingBeanDefinitions()) {
			log.log("Regenerated bean name: " + generatedName);
		}
		else {
			log.log("Generated bean name: " + generatedName);
		}
		if (generatedNamesNoTrack.contains(generatedName) || definition instanceof JrScannedGenericBeanDefinition) {
			log.log("Untracked generated bean name: " + generatedName);
			return generatedName;
		}
		// A registry not backed by a JrDefaultListableBeanFactory leaves the name untracked.
		JrDefaultListableBeanFactory bf = getBeanFactory(registry);
		if (bf != null) {
			JrBeanFactoryData data = bf.getBeanFactoryData();
			// The top of the stack that enterXmlResource pushes, so names land on the innermost
			// file being read.
			XmlBeanDefinitionResource resource = data.getCurrentResource();
			if (resource != null) {
				log.log("Added name to resource: " + resource);
				resource.getGeneratedNames().add(generatedName);
			}
			else {
				log.log("No context resource to track generated names!");
			}
		}
		return generatedName;
	}
	
	/**
	 * Registers res if new and pushes it even when the result is null, so the unconditional pop in
	 * exitXmlResource stays balanced; both methods skip plain factories in the same way.
	 */
	public static void enterXmlResource(BeanDefinitionReader bdr, Resource res) {
		JrDefaultListableBeanFactory bf = getBeanFactory(bdr);
		if (bf == null) return;
	
		StopWatch sw = log.createStopWatch("XmlBeanDefinitionManager.enterXmlResource");
		try {
			XmlBeanDefinitionResource resource = doRegisterXmlResource(bdr, bf, res);
			JrBeanFactoryData data = bf.getBeanFactoryData();
			data.pushResource(resource);
			resource = data.getCurrentResource();
			log.log("Pushed context resource: " + resource);
			// Names are only removed during a definition reload, right before the file's parse
			// makes them again.
			if (resource != null && JrBeanReloader.isReloadingBeanDefinitions()) {
				// remove the generated bean definitions and forget their names
				List names = resource.getGeneratedNames();
	
				// With names [a#0, b#1], both are destroyed and unregistered, the list is cleared,
				// and the parse that follows calls generatedName to add them back.
				for (Iterator nameIter = names.iterator(); nameIter.hasNext();) {
					String beanName = (String) nameIter.next();
					// the bean is replaced by the one this read defines under the same name; a placeholder
					// configurer is kept, as a new one would never be applied to the factory
					if (!(bf.getSingleton(beanName) instanceof PropertyResourceConfigurer))
						JrBeanReloader.jrDestroySingleton(bf, beanName);
					// The definition is removed even for a kept configurer singleton.
					bf.jrRemoveBeanDefinition(beanName);
					log.log("Removed generated bean name: " + beanName);
				}
				log.log("Removed generated names from resource: " + resource);
				// Cleared after the loop, since removing entries while iterating would break the
				// iterator.
				names.clear();
			}
		}
		finally {
			if (sw != null) {
				sw.stop();
			}
		}
	}

	public static void exitXmlResource(BeanDefinitionReader bdr, Resource res) {
		JrDefaultListableBeanFactory bf = getBeanFactory(bdr);
		if (bf == null) return;
		JrBeanFactoryData data = bf.getBeanFactoryData();
		// An enter without a matching exit would leave the wrong current resource for later
		// generated names.
		data.popResource();
		log.log("Popped context resource");
	}

	/**
	 * Returns the existing entry for the same file or URL, so every read of one file shares one
	 * instance and its names list. Returns null when the resource has neither a File nor a usable
	 * URL, or when its modification time is not positive.
	 */
	private static XmlBeanDefinitionResource doRegisterXmlResource(BeanDefinitionReader bdr, JrDefaultListableBeanFactory bf, Resource res) {
		Map monitoredXmls = getMonitoredXmls(bf);
		File file = getFile(res);
		// A File takes precedence, so a resource that has both is keyed by its File.
		if (file != null) {
			XmlBeanDefinitionResource resource = (XmlBeanDefinitionResource) monitoredXmls.get(file);
			if (resource != null) return resource;
			// This is the first time. Also remember that this bean factory created some bean definitions from this file
			log.echo("Monitoring Spring bean definitions in '"+file+"'" + (parsingImportedXml.get() != null ? ", imported by a @Configuration class." : "."));
			FileResource xmlRes = new FileResource(file);
			if (xmlRes.lastModified() > 0) { // file may have been deleted already
				resource = new XmlBeanDefinitionResource(bdr, new FileSystemResource(file), xmlRes);
				monitoredXmls.put(file, resource);
			}
			return resource;
		}
		// With the flag set, resources that cannot give a File are never monitored.
		if (!skipNonFileXmls) {
			URL url = getURL(res);
			if (url != null) {
				XmlBeanDefinitionResource resource = (XmlBeanDefinitionResource) monitoredXmls.get(url);
				if (resource != null) return resource;
				// This is the first time. Also remember that this bean factory created some bean definitions from this file
				log.echo("Monitoring Spring bean definitions in '"+url+"'.");
				URLResource xmlRes = new URLResource(url);
				if (xmlRes.lastModified() > 0) { // file may have been deleted already
					resource = new XmlBeanDefinitionResource(bdr, new UrlResource(url), xmlRes);
					monitoredXmls.put(url, resource);
				}
				return resource;
			}
		}
		return null;
	}

	private static JrDefaultListableBeanFactory getBeanFactory(BeanDefinitionReader bdr) {
		// Plain factories yield null, and callers then do nothing.
		DefaultListableBeanFactory bf = DefaultListableBeanFactoryUtil.getBeanFactory(bdr);
		if (bf instanceof JrDefaultListableBeanFactory) {
			return (JrDefaultListableBeanFactory) bf;
		}
		return null;
	}
	
	private static JrDefaultListableBeanFactory getBeanFactory(BeanDefinitionRegistry registry) {
		DefaultListableBeanFactory bf = DefaultListableBeanFactoryUtil.getBeanFactory(registry);
		if (bf instanceof JrDefaultListableBeanFactory) {
			return (JrDefaultListableBeanFactory) bf;
		}
		return null;
	}
	
	private static Map getMonitoredXmls(JrDefaultListableBeanFactory bf) {
		return bf.getBeanFactoryData().getMonitoredXmls();
	}
	
	private static File getFile(Resource res) {
		try {
			// Spring's Resource.getFile throws an IOException when the resource is not in the file
			// system; that becomes null so the URL branch is tried.
			return res.getFile();
		}
		catch (IOException e) {
			return null;
		}
	}

	private static URL getURL(Resource res) {
		try {
			// A failure here makes doRegisterXmlResource return null.
			return res.getURL();
		}
		catch (IOException e) {
			return null;
		}
	}

}
