/*
 * Watches one Spring XML bean definition file and reloads its definitions into the reader's
 * registry when the file's modification time advances. `checkAndReload` compares the current time
 * with the one recorded at construction or at the last reload. `reload` then re-reads the resource
 * and, for a `DefaultListableBeanFactory` registry, calls `preInstantiateSingletons`. Both methods
 * synchronize on the instance, so concurrent checks trigger one reload per change.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.io.File;

import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

class XMLBeanDefinitionResource {

  private File xmlFile;
  private Resource xmlRes;
  private long lastModified;
  private BeanDefinitionReader bdr;

  public XMLBeanDefinitionResource(BeanDefinitionReader bdr, Resource xmlRes, File xmlFile) {
    this.bdr = bdr;
    this.xmlFile = xmlFile;
    this.xmlRes = xmlRes;
    // The baseline stops the first check from reloading a file that is unchanged since
    // construction.
    lastModified = xmlFile.lastModified();
  }

  public synchronized void reload() {
    StopWatch sw = LoggerFactory.getInstance().createStopWatch("XMLBeanDefinitionResource.reload");
    try {
      LoggerFactory.getInstance().echo("JavaRebel-Spring: Reloading Spring bean definitions in '" + xmlFile + "'.");
      try {
        bdr.loadBeanDefinitions(xmlRes);
        if (bdr.getRegistry() instanceof DefaultListableBeanFactory) {
          // After all, we need all beans to be reconstructed...
          ((DefaultListableBeanFactory) bdr.getRegistry()).preInstantiateSingletons();
        }
      } catch (Throwable e) {
        // `Error`s propagate; other failures are logged so that the caller carries on.
        if (e instanceof Error) {
          throw (Error) e;
        }
        // Log errors, do not throw them.
        LoggerFactory.getInstance().error(e);
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  public synchronized void checkAndReload() {
    if (xmlFile.lastModified() > lastModified) {
      // The timestamp is recorded before reloading, so a failed reload is not retried until the
      // file changes again.
      lastModified = xmlFile.lastModified();
      reload();
    }
  }

}
