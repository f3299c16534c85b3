/*
 * Tracks changed class files under the directories behind the base packages used by class path
 * scanning. The first addPackage call for a package resolves it into file-system directories on
 * the default class loader and starts a watcher for each. Later calls for that package move the
 * watcher's added or changed paths into a pending set. jrShouldScan then answers true for a
 * resource whose file matches a pending path, and removes that path as it answers.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.util.ClassUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class ClassPathScanningDirManager {

  private static final Logger jrLogger = LoggerFactory.getLogger("Spring");
  
  /**
   * The key is the package string as given, not trimmed. A package is stored only if it resolved
   * to at least one directory, so one that resolved to none is resolved again on its next call.
   */
  private Map<String, PackageInfo[]> basePackageInfo = Collections.synchronizedMap(new HashMap<String, PackageInfo[]>());  
  
  public void addPackage(String basePackage) {
    if (!ResourceIntegrationFactory.getInstance().isEnabled()) return;
    if (basePackage == null || basePackage.length() == 0) return;
    PackageInfo[] infos = basePackageInfo.get(basePackage);
    if (infos == null) {
      StopWatch sw = jrLogger.createStopWatch("ClassPathScanning#resolveBasePackage");
      try {
        ArrayList<PackageInfo> newInfos = new ArrayList<PackageInfo>();
        // For example, "com.example.web" becomes "com/example/web". getResources yields every
        // class path root that holds that folder. URLs that are not file URLs, such as jar
        // entries, fall through to the failure log below.
        Enumeration<URL> urls = ClassUtils.getDefaultClassLoader().getResources(basePackage.trim().replace('.', '/'));
        while (urls.hasMoreElements()) {
          URL url = urls.nextElement();
          if (ResourceUtils.isFileURL(url)) {           
            File dir = ResourceUtils.getFile(url);
            if (dir.isDirectory()) {
              jrLogger.info("Resolved {} into {} and watching in {}", new Object[] {
                basePackage, dir, this});
              newInfos.add(new PackageInfo(dir));
              // the bean factory being scanned watches the folder, so a change triggers a rescan
              AnnotationBeanDefinitionManager.scannedDir(dir);
              continue;
            }
          }
          jrLogger.info("Failed to resolve dir from {}", url);
        }
        // Returning before the put means the next call tries to resolve again; the finally block
        // still stops the stopwatch.
        if (newInfos.size() == 0) {
          jrLogger.info("No dir found for {} in {}", basePackage, this);
          return;
        }
        basePackageInfo.put(basePackage, newInfos.toArray(new PackageInfo[newInfos.size()]));
      } catch (Exception e) {
        jrLogger.warn("For base dir " + basePackage + " we got: " + e.getMessage(), e);        
      } finally {  
        sw.stop();
      }
    } else {
      // On later calls, each directory's watcher reports the paths added or changed since its last
      // report, and they join that directory's pending set.
      for (PackageInfo info : infos) {
        info.updateAddedOrChangedPaths();
      }
    }
  }
  
  /**
   * Returns false for resources that have no local file. A match is consumed, so the same file
   * answers true only once until its watcher reports it again.
   */
  public boolean jrShouldScan(Resource res) {
    File f = jrGetFile(res);
    if (f == null) return false;
    
    // make a copy so we do not get concurrent modification
    PackageInfo[][] infos = basePackageInfo.values().toArray(new PackageInfo[0][0]);
    for (PackageInfo[] pis : infos) {
      for (PackageInfo p : pis) {
        if (p.hasAddedOrChangedPaths(f)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * A FileSystemResource gives its file directly. Other resources give one only when their URL is
   * a file URL. An IOException is logged and yields null.
   */
  private static File jrGetFile(Resource res) {
    if (res instanceof FileSystemResource) {
      return ((FileSystemResource) res).getFile();
    }
    try {
      if (!ResourceUtils.isFileURL(res.getURL())) {
        return null;
      }
      return res.getFile();
    } catch (IOException e) {
      jrLogger.error(res.toString(), e);
    }
    return null;
  }
  
  /**
   * One watched directory plus the paths its watcher reported that no scan check has consumed yet.
   */
  private static class PackageInfo {
    File dir;
    Watcher watcher;
    Set<String> addedOrChangedPaths = Collections.synchronizedSet(new HashSet<String>());
    
    PackageInfo(File dir) {
      this.dir = dir;
      watcher = DirWatcher.make(dir, ClassFilePathFilter.INSTANCE);
    }
    
    synchronized void updateAddedOrChangedPaths() {
      addedOrChangedPaths.addAll(watcher.getAddedOrChangedPaths());
      jrLogger.info("In {} we have changed paths {}", dir, addedOrChangedPaths);
    }

    /**
     * Pending paths are taken relative to dir, and File.equals compares the resulting abstract
     * paths without making them canonical. For example, dir /app/classes with path "com/A.class"
     * matches only the candidate /app/classes/com/A.class.
     */
    synchronized boolean hasAddedOrChangedPaths(File candidate) {
      Iterator<String> it = addedOrChangedPaths.iterator();
      while (it.hasNext()) {
        if (new File(dir, it.next()).equals(candidate)) {
          it.remove();
          jrLogger.info("Found changed path {}", candidate);
          return true;
        }
      }
      return false;
    }
  }
}
