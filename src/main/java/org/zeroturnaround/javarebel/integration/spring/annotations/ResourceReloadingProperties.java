/*
 * Properties loaded from a file resource that report a reload only when the superclass's check has
 * signalled and the file has also changed. Each reload then asks every registered bean factory to
 * re-autowire its bound beans. The two conditions are latched in separate flags, so they may turn
 * true on different calls. Both flags are cleared together when a reload is reported.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.util.Properties;

import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.spring.SpringBootRegistry;
import org.zeroturnaround.javarebel.support.FileResource;

public class ResourceReloadingProperties extends ReloadingProperties {
  private MonitoredResource res;
  private static Logger log = LoggerFactory.getLogger("Spring");
  private volatile boolean intervalElapsed;
  private volatile boolean fileModified;

  public ResourceReloadingProperties(Properties properties, JrReloadablePropertiesLoader reloadable, Resource resource) {
    super(properties, reloadable, true);
    try {
      // If getFile throws, for example for a resource that is not file-backed, res stays null and
      // needsReload always returns false.
      res = new MonitoredResource(new FileResource(resource.getFile()));
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Above the bean reloader's priority, so in one request the file is read again before the
   * reloader re-binds the beans that doReload queues.
   */
  public int priority() {
    return 1000 * 1000 + 1;
  }

  protected synchronized void doReload() {
    super.doReload();
    // This runs after the properties are re-read, so queued beans re-bind to the fresh values.
    SpringBootRegistry.autowireAll();
  }

  protected synchronized boolean needsReload() {
    if (res == null)
      return false;

    // The |= keeps an elapsed interval while the file is still unchanged. res.modified() is polled
    // only after the interval has elapsed.
    intervalElapsed |= super.needsReload();

    if (!intervalElapsed)
      return false;

    fileModified |= res.modified();

    if (intervalElapsed && fileModified) {
      fileModified = false;
      intervalElapsed = false;
      return true;
    }

    return false;
  }
}
