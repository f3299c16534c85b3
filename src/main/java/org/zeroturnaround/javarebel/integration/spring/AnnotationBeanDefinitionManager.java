/*
 * Keeps every registered component-scan setup and re-runs each one through the parser's `reparse`
 * method, which is looked up by reflection. `checkRescan` throttles these passes. `rescan` uses an
 * atomic flag so only one thread scans at a time, while other callers wait on a shared lock until
 * the flag clears. Within a pass, the first exception from a reparse is logged and ends that pass,
 * and any `Error` is rethrown.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;
import org.w3c.dom.Element;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * A registry class which does the annotation rescanning.
 */
public class AnnotationBeanDefinitionManager {

  private static final Logger log = LoggerFactory.getInstance();

  /**
   * Entries are appended in registration order and replayed in that order by `doRescan`.
   */
  private static final List componentScanners = Collections.synchronizedList(new ArrayList());

  /**
   * Set once by the static initializer and left null if the lookup fails.
   */
  private static Method reparseMethod;
  /**
   * Time in milliseconds when the last `checkRescan` pass ended; the starting value of 0 makes the
   * first call always scan.
   */
  private static volatile long lastScan = 0;
  /**
   * Used twice: as half of the minimum gap between passes, and as the polling interval of waiting
   * threads.
   */
  private static final long SCAN_TIMEOUT = 500L;
  private static final Object SCAN_LOCK = new Object();
  private static final AtomicBoolean scanInProgress = new AtomicBoolean(false);

  static {
    try {
      // The `(Element, ParserContext)` signature matches the pair that each `ComponentScanner`
      // stores.
      reparseMethod = ComponentScanBeanDefinitionParser.class.getDeclaredMethod("reparse",
          new Class[] {Element.class, ParserContext.class});
    } catch (SecurityException e) {
      log.errorEcho(e);
    } catch (NoSuchMethodException e) {
      log.errorEcho(e);
    }
  }

  /**
   * Register a new componentScanner with given scan params.
   */
  public static void registerComponentScanner(ComponentScanBeanDefinitionParser componentScanner, Element element, ParserContext parserContext) {
    componentScanners.add(new ComponentScanner(componentScanner, element, parserContext));
  }

  /**
   * Checks if the annotations have to be rescanned. If yes, does the rescan.
   */
  public static void checkRescan() {
    // The gap is 2 × 500 = 1000 ms; for example, with `lastScan` at 10,000 and now at 10,900,
    // 11,000 > 10,900, so the call returns without scanning.
    if (lastScan + SCAN_TIMEOUT * 2 > System.currentTimeMillis()) {
      return;
    }

    rescan();

    // Stamped after `rescan` returns, so the gap counts from the end of a pass; threads that only
    // waited also stamp it.
    lastScan = System.currentTimeMillis();
  }

  private static void rescan() {
    String threadName = null;
    if (log.isEnabled()) {
      threadName = Thread.currentThread().getName();
    }

    // Only one thread should do the scanning.
    if (scanInProgress.compareAndSet(false, true)) {
      if (log.isEnabled()) {
        log.log("JRebel-Spring: Starting to scan annotations <" + threadName + ">");
      }

      try {
        doRescan();
      } finally {
        // Cleared in `finally` so a failing scan cannot leave waiters looping forever.
        scanInProgress.set(false);
        if (log.isEnabled()) {
          log.log("JRebel-Spring: Finished scanning annotations <" + threadName + ">");
        }
        // Thread should notify everyone waiting for current scanner.
        synchronized (SCAN_LOCK) {
          SCAN_LOCK.notifyAll();
        }
      }
    } else {
      if (log.isEnabled()) {
        log.log("JRebel-Spring: Waiting for the annotations scanner <" + threadName + ">");
      }
      // The scan is in progress, now it has to be waited, until it is done.
      while (scanInProgress.get()) {
        synchronized (SCAN_LOCK) {
          try {
            // A timed wait means a `notifyAll` sent between the flag check and this wait costs at
            // most 500 ms, after which the loop rechecks the flag.
            SCAN_LOCK.wait(SCAN_TIMEOUT);
          } catch (InterruptedException e) {
            // Restores the interrupt status and stops waiting, even though the scan may still be
            // running.
            Thread.currentThread().interrupt();
            return;
          }
        }
      }
      if (log.isEnabled()) {
        log.log("JRebel-Spring: Finished waiting for the annotations scanner <" + threadName + ">");
      }
    }
  }

  private static void doRescan() {
    StopWatch sw = log.createStopWatch("AnnotationBeanDefinitionManager.rescan");
    try {
      // Iterates over a copy, so registrations made during the pass do not affect this iteration.
      Iterator i = new ArrayList(componentScanners).iterator();
      while (i.hasNext()) {
        ComponentScanner cs = (ComponentScanner) i.next();
        cs.scan();
      }
    } catch (Throwable e) {
      // `Error`s propagate to the caller; all other failures are logged and end this pass.
      if (e instanceof Error) {
        throw (Error) e;
      }
      // Log errors, do not throw them.
      log.error(e);
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private static class ComponentScanner {
    private ComponentScanBeanDefinitionParser componentScanner;
    private Element element;
    private ParserContext parserContext;

    public ComponentScanner(ComponentScanBeanDefinitionParser componentScanner, Element element, ParserContext parserContext) {
      this.componentScanner = componentScanner;
      this.element = element;
      this.parserContext = parserContext;
    }

    public void scan() throws Throwable {
      try {
        reparseMethod.invoke(componentScanner, new Object[] {element, parserContext});
      } catch (IllegalAccessException e) {
        log.errorEcho(e);
        throw e;
      } catch (InvocationTargetException e) {
        log.errorEcho(e.getTargetException());
        // Rethrows the underlying cause rather than the reflection wrapper, so `doRescan` logs the
        // real failure.
        throw e.getTargetException();
      }
    }
  }
}
