package org.zeroturnaround.javarebel.integration.spring;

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

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Static methods for filtering out duplicate resources found by JRebel.
 *
 */
public class PathMatchingResourcePatternResolverUtil {
  private static final Logger log = LoggerFactory.getInstance();

  private static class SubPathInfo {
    public int count;
    public boolean foundByRebel;
  }

  /**
   * Filters out duplicate entries which are found by JRebel.
   */
  public static Resource[] filter(PathMatchingResourcePatternResolver resolver, String rootDirPath, Resource[] rootDirResources, Resource[] result) {

    // Any failure falls back to the unfiltered result.
    try {
      return filterInternal(resolver, rootDirPath, rootDirResources, result);
    } catch (Throwable t) {
      log.error(t);
      return result;
    }
  }

  private static Resource[] filterInternal(PathMatchingResourcePatternResolver resolver, String rootDirPath, Resource[] rootDirResources, Resource[] result) {
    // Only classpath*: patterns are filtered. The prefix is stripped so the bare path can be
    // passed to findRebelResources.
    if (!rootDirPath.startsWith("classpath*:")) {
      return result;
    }
    rootDirPath = rootDirPath.substring("classpath*:".length());

    // Convert result to list so we can do inplace removal
    List list = new ArrayList(Arrays.asList(result));

    // Find root dir & rebel root dirs
    Set rootDirURLs = getURLs(rootDirResources);
    Set rebelRootDirURLs = getRebelURLs(resolver.getClassLoader(), rootDirPath);

    // Now build file map
    // And see if there are any previous ones
    Map infos = new HashMap();
    // See if we have anything to strip out
    for (Iterator it = list.iterator(); it.hasNext();) {
      Resource resource = (Resource) it.next();
      String url = getURL(resource);
      if (url == null) {
        continue;
      }

      for (Iterator rootDirIt = rootDirURLs.iterator(); rootDirIt.hasNext();) {
        String rootURL = (String) rootDirIt.next();
        if (!url.startsWith(rootURL)) {
          continue;
        }

        // Found it...
        String subPath = url.substring(rootURL.length());
        boolean foundByRebel = rebelRootDirURLs.contains(rootURL);

        // Update sub path info
        SubPathInfo info = (SubPathInfo) infos.get(subPath);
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

    // Finally, we have to strip out files found by rebel but also found by default resolver
    for (Iterator it = list.iterator(); it.hasNext();) {
      Resource resource = (Resource) it.next();
      String url = getURL(resource);
      if (url == null) {
        continue;
      }

      for (Iterator rootDirIt = rootDirURLs.iterator(); rootDirIt.hasNext();) {
        String rootURL = (String) rootDirIt.next();
        if (!url.startsWith(rootURL)) {
          continue;
        }

        // Found it...
        String subPath = url.substring(rootURL.length());
        boolean foundByRebel = rebelRootDirURLs.contains(rootURL);

        SubPathInfo info = (SubPathInfo) infos.get(subPath);

        // Remove only the non-JRebel copy, and only when there are exactly two hits. Example:
        // "a/B.class" found under a JRebel root and a jar root gives count 2, so the jar copy
        // goes. Three or more hits are left alone.
        if (info.count == 2 && info.foundByRebel && !foundByRebel) {
          it.remove();
          if (log.isEnabled()) {
            log.log("Excluding " + resource);
          }
        }
      }
    }

    // And finally...
    return (Resource[]) list.toArray(new Resource[list.size()]);
  }

  /**
   * Returns null when the resource has no URL. Such resources are skipped by the filter and stay
   * in the result.
   */
  private static String getURL(Resource resource) {
    String url = null;
    try {
      url = resource.getURL().toExternalForm();
    } catch (IOException e) {
      // Resource has no URL; null is returned
    }
    return url;
  }

  private static Set getURLs(Resource[] resources) {
    // LinkedHashSet keeps the resolver's order and drops duplicate URLs.
    Set result = new LinkedHashSet();

    for (int i = 0; i < resources.length; i++) {
      Resource resource = resources[i];
      String url = getURL(resource);
      if (url != null) {
        result.add(url);
      }
    }

    return result;
  }

  private static Set getRebelURLs(ClassLoader loader, String path) {
    Set result = new LinkedHashSet();
    Enumeration en = IntegrationFactory.getInstance().findRebelResources(loader, path);

    // A null enumeration is treated as no JRebel resources.
    if (en != null) {
      while (en.hasMoreElements()) {
        URL url = (URL) en.nextElement();
        result.add(url.toExternalForm());
      }
    }

    return result;
  }
}
