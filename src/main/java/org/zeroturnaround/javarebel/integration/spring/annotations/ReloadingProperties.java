/*
 * Keeps a Properties copy of a loader's output current by re-running the loader's __reload lazily,
 * from inside the overridden read methods. Each read goes through reloadBeforeRequest. With
 * request listening on, that lets only the first read per request through; it then goes to reload,
 * which allows a reload only once the check interval has passed. Fetched entries are merged in
 * with put, so keys missing from a later result keep their earlier values, and an empty result
 * changes nothing. Registration as a request listener happens in the constructor when asked for.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ReloadingProperties extends Properties implements RequestListener {

  public final static Logger log = LoggerFactory.getLogger("Spring");

  /**
   * Starts at construction time, so the first reload can happen only after one full interval has
   * passed.
   */
  private volatile long lastReload = System.currentTimeMillis();

  /**
   * Compared against System.currentTimeMillis values, so it is used as milliseconds.
   */
  private int RELOAD_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  private final JrReloadablePropertiesLoader reloadable;
  
  private final boolean useRequestListener;

  public ReloadingProperties(Properties original, JrReloadablePropertiesLoader propertiesLoader) {
    this(original, propertiesLoader, false);
  }
  
  /**
   * The entries of original are copied in first; with requestListener true the instance is also
   * registered for request callbacks, which reset the once-per-request flag.
   */
  public ReloadingProperties(Properties original, JrReloadablePropertiesLoader propertiesLoader, boolean requestListener) {
    this.reloadable = propertiesLoader;
    setProperties(original);
    useRequestListener = requestListener;
    if (useRequestListener) {
      RequestIntegrationFactory.getInstance().addRequestListener(this);
    }
  }

  private synchronized void reload() {
    if (needsReload()) {
      doReload();
    }
  }

  private void setProperties(Properties properties) {
    if (!properties.isEmpty()) {
      Iterator it = properties.entrySet().iterator();
  
      log.trace("Loading properties '{}':", MiscUtil.identityToString(reloadable));
  
      while (it.hasNext()) {
        Map.Entry e = (Map.Entry) it.next();
        if (log.isTraceEnabled()) {
          // super.get reads the old value without going through the overridden get, which would
          // start another reload check.
          log.trace("{}: old value: '{}' new value: '{}'", new Object[]{e.getKey(), super.get(e.getKey()), e.getValue()});
        }
  
        // put is not overridden, so entries merge without a reload check, and existing keys absent
        // from this result stay.
        put(e.getKey(), e.getValue());
      }
    } else {
      log.trace("Properties loading ignored, result empty for {}.", MiscUtil.identityToString(reloadable));
    }
  }

  /**
   * Performs the actual re-reading of the property sources.
   */
  protected synchronized void doReload() {
    StopWatch watch = null;
    try {
      watch = log.createStopWatch("reload");
      Properties reloaded = reloadable.__reload();

      setProperties(reloaded);
    } catch (Exception e) {
      log.error("Failed to reload properties.");
      log.error(e);
    } finally {
      if (watch != null) {
        watch.stop();
      }
    }
  }

  protected synchronized boolean needsReload() {
    // The timestamp moves before the reload runs, so a failing reload is not retried until the
    // next interval; with an interval of 3000 and lastReload at 1000, this returns true only once
    // the time exceeds 4000.
    if (System.currentTimeMillis() > lastReload + RELOAD_INTERVAL) {
      lastReload = System.currentTimeMillis();
      return true;
    }
    return false;
  }

  public boolean rawRequest(Object request, Object response, Object requestDispatcher) {
    return false;
  }

  public void beforeRequest() {
    // A read outside any request (e.g. at start-up) must not count for this request.
    reloadedThisRequest = false;
    reloadBeforeRequest();
  }

  public void requestFinally() {
    reloadedThisRequest = false;
  }
  
  public synchronized String getProperty(String key) {
    reloadBeforeRequest();
    return super.getProperty(key);
  }
  
  private volatile boolean reloadedThisRequest = false;

  private synchronized void reloadBeforeRequest() {
    // Without the listener every read reaches reload and only the interval limits it; with it,
    // only the first read after beforeRequest or requestFinally gets through.
    if (!useRequestListener || !reloadedThisRequest) {
      reloadedThisRequest = true;
      reload();
    }
  }

  public synchronized String getProperty(String key, String defaultValue) {
    reloadBeforeRequest();
    return super.getProperty(key, defaultValue);
  }

  public synchronized void list(PrintStream out) {
    reloadBeforeRequest();
    super.list(out);
  }

  public synchronized void list(PrintWriter out) {
    reloadBeforeRequest();
    super.list(out);
  }

  public synchronized boolean contains(Object value) {
    reloadBeforeRequest();
    return super.contains(value);
  }

  public synchronized boolean containsKey(Object key) {
    reloadBeforeRequest();
    return super.containsKey(key);
  }

  public synchronized boolean containsValue(Object value) {
    reloadBeforeRequest();
    return super.containsValue(value);
  }

  public synchronized Collection values() {
    reloadBeforeRequest();
    return super.values();
  }

  public synchronized Object get(Object key) {
    reloadBeforeRequest();
    return super.get(key);
  }

  public synchronized Enumeration keys() {
    reloadBeforeRequest();
    return super.keys();
  }

  public Set keySet() {
    reloadBeforeRequest();
    return super.keySet();
  }

}
