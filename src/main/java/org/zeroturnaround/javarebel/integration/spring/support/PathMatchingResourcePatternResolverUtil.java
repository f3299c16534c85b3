/*
 * Post-filters the resources matched by a "classpath*:" pattern, removing one copy of files that
 * appear both under a root reported by IntegrationFactory's transparent resources and under a root
 * it does not report. Roots are compared as URL strings, and the unreported roots are
 * rootDirResources minus the transparent set. A first pass counts, for each path relative to a
 * root, how many resource/root pairs produce it and whether any came from an unreported root. A
 * second pass drops a non-directory resource under a reported root when exactly two pairs exist
 * and one is unreported. filter logs any Throwable and then returns the unfiltered array.
 */
package org.zeroturnaround.javarebel.integration.spring.support;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class PathMatchingResourcePatternResolverUtil {
	private static final Logger log = LoggerFactory.getInstance();

	/**
	 * Per relative path: the number of resource/root pairs giving it, and whether any of those
	 * roots is missing from the transparent set.
	 */
	private static class SubPathInfo {
		public int count;

		public boolean foundByRebel;
	}

	public static Resource[] filter(
	    PathMatchingResourcePatternResolver resolver,
	    String rootDirPath,
	    Resource[] rootDirResources,
	    Resource[] result) {
		try {
			return filterInternal(resolver, rootDirPath, rootDirResources, result);
		} catch (Throwable t) {
			log.error(t);
		}
		return result;
	}

	private static Resource[] filterInternal(
	    PathMatchingResourcePatternResolver resolver,
	    String rootDirPath,
	    Resource[] rootDirResources,
	    Resource[] result) {

		// Patterns without the "classpath*:" prefix are returned untouched.
		if (!rootDirPath.startsWith(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX)) {
			return result;
		}

		// Strip the "classpath*:" prefix.
		rootDirPath = rootDirPath.substring(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX.length());

		// Copied into an ArrayList because the list from Arrays.asList does not support the
		// iterator removal done below.
		List<Resource> list = new ArrayList<Resource>(Arrays.asList(result));

		Set<String> rootDirURLs = getURLs(rootDirResources);
		Set<String> origRootDirURLs = getTransparentURLs(resolver.getClassLoader(), rootDirPath);
		Set<String> rebelRootDirURLs = new LinkedHashSet<String>(rootDirURLs);
		// Example: roots {A, B} with transparent set {A} leave {B}.
		rebelRootDirURLs.removeAll(origRootDirURLs);

		if (log.isTraceEnabled()) {
			log.trace("Roots: " + MiscUtil.toString(rootDirURLs));
			log.trace("Native roots: " + MiscUtil.toString(origRootDirURLs));
			log.trace("Rebel roots: " + MiscUtil.toString(rebelRootDirURLs));
		}

		Map<String, SubPathInfo> infos = new HashMap<String, SubPathInfo>();
		// A resource lying under two nested roots is counted once for each root, under two
		// different subpaths.
		for (Iterator<Resource> it = list.iterator(); it.hasNext();) {
			Resource resource = it.next();
			String url = getURL(resource);
			if (url == null) {
				continue;
			}

			for (Iterator<String> rootDirIt = rootDirURLs.iterator(); rootDirIt.hasNext();) {
				String rootURL = rootDirIt.next();
				String subPath = getSubPath(rootURL, url);
				if (subPath == null) {
					continue;
				}
				boolean foundByRebel = rebelRootDirURLs.contains(rootURL);

				SubPathInfo info = infos.get(subPath);
				if (info == null) {
					info = new SubPathInfo();
					infos.put(subPath, info);
				}
				info.count++;
				if (foundByRebel) {
					info.foundByRebel = true;
				}
			}
		}

		for (Iterator<Resource> it = list.iterator(); it.hasNext();) {
			Resource resource = it.next();
			String url = getURL(resource);
			if (url == null) {
				continue;
			}
			for (Iterator<String> rootDirIt = rootDirURLs.iterator(); rootDirIt.hasNext();) {
				String rootURL = rootDirIt.next();
				String subPath = getSubPath(rootURL, url);
				if (subPath == null) {
					continue;
				}
				boolean isDirectory = subPath.endsWith("/");
				boolean foundByRebel = rebelRootDirURLs.contains(rootURL);
				SubPathInfo info = infos.get(subPath);
				// Example: "app.xml" found under reported root A and unreported root B gives count
				// 2 with foundByRebel set, so A's copy is removed and B's kept. A count of 3, or a
				// subpath ending in "/", keeps every copy.
				if (info.count == 2 && info.foundByRebel && !foundByRebel && !isDirectory) {
					it.remove();
					if (log.isEnabled()) {
						log.log("Excluding " + resource);
					}
					// Stops at once, since calling it.remove again for another matching root would
					// throw IllegalStateException.
					break;
				} else {
					if (log.isTraceEnabled()) {
						log.log("Including " + resource +
						    " count=" + info.count +
						    ", isRebelResource=" + foundByRebel +
						    ", hasRebelResource=" + info.foundByRebel);
					}
				}
			}
		}
		return list.toArray(new Resource[list.size()]);
	}

	/**
	 * Plain prefix match after stripping "file:". Example: root "file:/a/b" and url
	 * "file:/a/b/c.xml" become "a/b" and "a/b/c.xml", leaving "/c.xml", whose slash is dropped
	 * because the root lacks a trailing one, giving "c.xml". Returns null when the url is not
	 * under the root.
	 */
	private static String getSubPath(String rootURL, String url) {
		rootURL = stripFileProtocol(rootURL);
		url = stripFileProtocol(url);
		if (!url.startsWith(rootURL)) {
			return null;
		}
		String s = url.substring(rootURL.length());
		if (s.startsWith("/") && !rootURL.endsWith("/")) {
			s = s.substring(1);
		}
		return s;
	}

	private static String stripFileProtocol(String s) {
		return s.replaceAll("^file:(\\/)*", "");
	}

	private static String getURL(Resource resource) {
		String url = null;
		try {
			// File-system resources use their file's URI form; others use getURL with spaces
			// escaped. An unresolvable URL yields null, which callers skip.
			if (resource instanceof FileSystemResource) {
				FileSystemResource fr = (FileSystemResource) resource;
				return fr.getFile().toURI().toURL().toExternalForm();
			}

			url = urlToString(resource.getURL());
		} catch (IOException ex) {
			// Cannot resolve resource URL, just continue.
		}
		return url;
	}

	private static String urlToString(URL url) {
		String s = url.toExternalForm();
		// Escape spaces that may be left unescaped by "url.toExternalForm()"
		s = s.replaceAll(" ", "%20");
		return s;
	}

	/**
	 * Null URLs are skipped; the LinkedHashSet removes duplicates and keeps the input order.
	 */
	private static Set<String> getURLs(Resource[] resources) {
		Set<String> result = new LinkedHashSet<String>();
		for (int i = 0; i < resources.length; i++) {
			Resource resource = resources[i];
			String url = getURL(resource);
			if (url != null) {
				result.add(url);
			}
		}
		return result;
	}

	private static Set<String> getTransparentURLs(ClassLoader loader, String path) {
		// The leading slash is dropped because class loader resource names are given without one.
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		Set<String> result = new LinkedHashSet<String>();
		Enumeration<URL> en = IntegrationFactory.getInstance().getTransparentResources(loader, path);
		// A null enumeration gives an empty set, which makes every root count as unreported.
		if (en != null) {
			while (en.hasMoreElements()) {
				URL url = en.nextElement();
				result.add(urlToString(url));
			}
		}
		return result;
	}
}
