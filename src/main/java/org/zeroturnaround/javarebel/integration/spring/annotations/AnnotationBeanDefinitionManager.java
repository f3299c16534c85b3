/*
 * Records how each reloadable Spring bean factory found its annotated components, then repeats
 * those scans on demand. The register methods resolve the factory behind a parser context,
 * registry or specification context, add it to the beanFactories set, and append a replayable
 * scanner or executor wrapper to that factory's JrBeanFactoryData. checkRescan asks the factory's
 * ScannedClassManager whether anything changed and throttles by the check interval, then rescan
 * replays the stored scanners and afterwards the executors. enterScanner and exitScanner bracket a
 * scan on one thread, so scannedDir can hand each directory the scan visits to that factory's
 * ScannedClassManager.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.javarebel.integration.spring.support.DefaultListableBeanFactoryUtil;
import org.zeroturnaround.javarebel.integration.support.AtomicBoolean;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class AnnotationBeanDefinitionManager {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

  /**
   * Minimum gap in milliseconds between two rescans of one factory, since checkRescan adds it to
   * the last scan's currentTimeMillis value.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Each JrDefaultListableBeanFactory returned by a lookup is added here; the synchronized wrapper
   * serializes adds coming from different threads.
   */
  private static Set beanFactories = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  // operations
  
  public static void registerComponentScanner(JrBeanDefinitionParser beanDefinitionParser, Element element,
      ParserContext parserContext) {
    // A replayed scan calls this method again; without this check each reload would append another
    // copy of the same scanner and the list would grow every time.
    if (JrBeanReloader.isReloadingBeanDefinitions()) return;

    JrDefaultListableBeanFactory beanFactory = getBeanFactory(parserContext);
    // Factories that are not JrDefaultListableBeanFactory have no JrBeanFactoryData, so their scans
    // are never recorded or repeated.
    if (beanFactory == null) return;

    List componentScanners = beanFactory.getBeanFactoryData().getComponentScanners();
    // The scanner keeps the parser, element and context so the same XML element can be parsed
    // again on a later rescan.
    componentScanners.add(new ComponentScannerXml(beanDefinitionParser, element, parserContext));
  }

  /**
   * Records an @ComponentScan, so it is repeated when the factory reloads its definitions.
   */
  public static void registerComponentScan(Object parser, Object spec, String declaringClass, BeanDefinitionRegistry registry) {
    if (JrBeanReloader.isReloadingBeanDefinitions()) return;

    JrDefaultListableBeanFactory beanFactory = getBeanFactory(registry);
    if (beanFactory == null) return;

    beanFactory.getBeanFactoryData().getComponentScanners().add(new ComponentScannerAnnotation(parser, spec, declaringClass));
  }

  public static void registerComponentScanExecutor(Object executor, Object scanSpec, Object specificationContext) {
    if (JrBeanReloader.isReloadingBeanDefinitions()) return;

    JrDefaultListableBeanFactory beanFactory = getBeanFactoryBySpecificationContext(specificationContext);
    if (beanFactory == null) return;

    // Stored wrappers are re-executed by doRescan31 after the XML and annotation scanners have
    // run.
    beanFactory.getBeanFactoryData().addExecutorWrapper(executor, scanSpec, specificationContext);
  }

  private static JrDefaultListableBeanFactory getBeanFactory(ParserContext parserContext) {
    return getBeanFactory(parserContext.getRegistry());
  }

  /**
   * Returns null for any registry whose underlying factory is not a JrDefaultListableBeanFactory,
   * including when no factory is found; only a match is added to beanFactories.
   */
  private static JrDefaultListableBeanFactory getBeanFactory(BeanDefinitionRegistry registry) {
    DefaultListableBeanFactory bf = DefaultListableBeanFactoryUtil.getBeanFactory(registry);
    if (bf instanceof JrDefaultListableBeanFactory) {
      beanFactories.add(bf);
      return (JrDefaultListableBeanFactory) bf;
    }
    return null;
  }

  private static JrDefaultListableBeanFactory getBeanFactoryBySpecificationContext(Object specificationContext) {
    DefaultListableBeanFactory bf = DefaultListableBeanFactoryUtil.getBeanFactoryBySpecificationContext(specificationContext);
    if (bf instanceof JrDefaultListableBeanFactory) {
      beanFactories.add(bf);
      return (JrDefaultListableBeanFactory) bf;
    }
    return null;
  }

  /**
   * The cast requires a JrDefaultListableBeanFactory; any other factory type throws
   * ClassCastException.
   */
  public static void checkRescan(ConfigurableListableBeanFactory bf) {
    JrDefaultListableBeanFactory jrbf = (JrDefaultListableBeanFactory) bf;
    JrBeanFactoryData bfd = jrbf.getBeanFactoryData();
    if (bfd != null && bfd.getScannedClassManager().needsRescan()) {
      // check elapsed time
      long lastScan = bfd.getLastComponentScan();
      // Example: last scan at 10000, interval 2000, now 11500 gives 12000 > 11500, so it returns
      // and keeps the dirty flag, and a later call after 12000 scans.
      if (lastScan + CHECK_INTERVAL > System.currentTimeMillis()) return;

      // scan
      rescan(jrbf);
      // Stamped after the scan finishes, so the interval counts from the end of the scan rather
      // than its start.
      bfd.setLastComponentScan(System.currentTimeMillis());

      // reset
      bfd.getScannedClassManager().reset();
    }
  }

  public static void rescan(JrDefaultListableBeanFactory bf) {
    String threadName = null;
    if (log.isEnabled()) {
      threadName = Thread.currentThread().getName();
    }

    AtomicBoolean scanInProgress = bf.getBeanFactoryData().getScanInProgress();
    // Only one thread scans a given factory at a time; a second caller skips the scan instead of
    // waiting for it.
    if (scanInProgress.compareAndSet(false, true)) {
      if (log.isTraceEnabled()) {
        log.trace("Starting to scan annotations <" + threadName + ">");
      }

      try {
        doRescan(bf);
      } finally {
        // Cleared in finally so an Error thrown by the scan does not leave the factory locked
        // against future scans.
        scanInProgress.set(false);
        if (log.isTraceEnabled()) {
          log.trace("Finished scanning annotations <" + threadName + ">");
        }
      }
    } else if (log.isTraceEnabled()) {
      log.trace("Skipped scan <" + threadName + ">");
    }
  }

  public static boolean isScanning() {
    // True only on the thread currently inside doRescan; an unset ThreadLocal yields null and so
    // false.
    return Boolean.TRUE.equals(isScanning.get());
  }

  private static final ThreadLocal isScanning = new ThreadLocal();

  private static void doRescan(JrDefaultListableBeanFactory bf) {
    StopWatch sw = log.createStopWatch("AnnotationBeanDefinitionManager.rescan");
    isScanning.set(Boolean.TRUE);
    try {
      doRescan(bf.getBeanFactoryData().getComponentScanners());
      // Scanners run before executors; if a scanner throws, the executors are skipped for this
      // pass.
      doRescan31(bf.getBeanFactoryData().getComponentScanExecutors());
    } catch (Throwable e) {
      // Errors propagate, while any other failure, such as an exception from a reparse, is only
      // logged so the caller carries on.
      if (e instanceof Error) {
        throw (Error) e;
      }

      log.error(e);
    } finally {
      isScanning.set(Boolean.FALSE);
      if (sw != null) sw.stop();
    }
  }

  private static void doRescan(List componentScanners) throws Throwable {
    StopWatch sw = log.createStopWatch("AnnotationBeanDefinitionManager.doRescan");
    try {
      // Iterates a snapshot copy, so a scanner added to the list during the loop cannot break the
      // iteration.
      Iterator iterator = Arrays.asList(componentScanners.toArray()).iterator();
      while (iterator.hasNext()) {
        JrComponentScanner cs = (JrComponentScanner) iterator.next();
        cs.scan();
      }
    } finally {
      if (sw != null) sw.stop();
    }
  }

  private static void doRescan31(Collection executorWrappers) {
    StopWatch sw = log.createStopWatch("AnnotationBeanDefinitionManager.doRescan31");
    try {
      Iterator iterator = Arrays.asList(executorWrappers.toArray()).iterator();
      while (iterator.hasNext()) {
        ComponentScanExecutorWrapper cs = (ComponentScanExecutorWrapper) iterator.next();
        cs.reExecute();
      }
    } finally {
      if (sw != null) sw.stop();
    }
  }

  // scanner hooks
  
  private static final ThreadLocal currentBf = new ThreadLocal();

  public static void scannedDir(File f) {
    // Null when no enterScanner on this thread found a reloadable factory; the directory then goes
    // unwatched.
    JrDefaultListableBeanFactory bf = (JrDefaultListableBeanFactory) currentBf.get();
    if (bf == null) return;

    StopWatch sw = log.createStopWatch("AnnotationBeanDefinitionManager.scannedDir");
    try {
      ScannedClassManager scm = bf.getBeanFactoryData().getScannedClassManager();
      scm.addDir(f);
    } finally {
      if (sw != null) sw.stop();
    }
  }

  public static void enterScanner(ParserContext parserContext) {
    JrDefaultListableBeanFactory beanFactory = getBeanFactory(parserContext);
    if (beanFactory != null) {
      currentBf.set(beanFactory);
    }
  }
  
  public static void enterScanner(BeanDefinitionRegistry registry) {
    JrDefaultListableBeanFactory beanFactory = getBeanFactory(registry);
    if (beanFactory != null) {
      currentBf.set(beanFactory);
    }
  }

  public static void enterScanner(Object specificationContext) {
    JrDefaultListableBeanFactory beanFactory = getBeanFactoryBySpecificationContext(specificationContext);
    if (beanFactory != null) {
      currentBf.set(beanFactory);
    }
  }

  public static void exitScanner() {
    // Must follow every enterScanner, or later scannedDir calls on this thread would attach
    // directories to the previous factory.
    currentBf.set(null);
  }
}
