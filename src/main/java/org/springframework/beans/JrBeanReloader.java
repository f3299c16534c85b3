/*
 * Connects a Spring bean factory to the agent's class-reload, request and class-loader hooks, and
 * reconfigures live singletons whose classes or definitions changed. Class events and definition
 * changes put classes on a per-thread queue. reloadBeanDefinitions is reached from a class event
 * that starts a new queue, from beforeRequest at most once a second, or from the static check
 * methods. It rereads XML and scanned definitions, runs the configuration reloader and the
 * registered factory post-processors, then drains the queue through reprocessBean and re-creates
 * missing singletons. A static set lets the static entry points find the reloader for a factory,
 * and a thread-local flag stops a reload from nesting on one thread.
 */
package org.springframework.beans;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;
import org.springframework.core.annotation.AnnotationUtils;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.spring.annotations.AnnotationBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanWithDefinition;
import org.zeroturnaround.javarebel.integration.spring.prop.PropertyResourceConfigurerHelper;
import org.zeroturnaround.javarebel.integration.spring.support.DefaultListableBeanFactoryUtil;
import org.zeroturnaround.javarebel.integration.spring.support.SpringAopUtil;
import org.zeroturnaround.javarebel.integration.spring.xml.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * A single instance of this class plugs into each DefaultListableBeanFactory 
 * and handles all the changes. Whenever somebody sees changes to some bean
 * classes then a listener is informed.
 */
@SuppressWarnings("unchecked")
public final class JrBeanReloader implements RequestListener, ClassEventListener, ClassLoaderDestructionListener {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

  /**
   * Exact runtime class names, compared after AOP unwrapping, that reprocessBean never
   * reconfigures; matching uses getClass().getName(), so subclasses of these types are still
   * reconfigured.
   */
  public static final Set BEAN_TYPES_NOT_TO_RELOAD = new HashSet(Arrays.asList(new String[] {
      "org.springframework.security.web.authentication.rememberme.TokenBasedRememberMeServices",
      "org.springframework.flex.messaging.MessageDestinationFactory"
  }));

  /**
   * Every constructed reloader; the static entry points scan an array snapshot of it and match on
   * factory identity, using only the first reloader found for a factory.
   */
  private static final Collection springBeanReloaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
  /**
   * Listeners of both the SpringBeanEventListener and JrBeanEventListener kinds; notification
   * iterates an array snapshot, so a listener added during a callback is not called in that round.
   */
  private static final Collection springBeanEventListeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  /**
   * These are computed once, during class initialization.
   */
  private static final boolean ANNOTATION_BEAN_DEFINITION_ENABLED = isAnnotationBeanDefinitionEnabled();
  /**
   * Without autowireBean, beans that have no usable definition are left untouched by
   * reprocessBean.
   */
  private static final boolean AUTOWIRE_BEAN_ENABLED = isAutowireBeanEnabled();
  /**
   * Chooses between a direct getMergedBeanDefinition call and the reflective path in
   * getMergedBeanDefinitionRefl.
   */
  private static final boolean HAS_GET_MERGED_BEAN_DEF_METHOD = hasGetMergedBeanDefinitionMethod();

  /**
   * Guards against recursive calls to bean reloading on the current thread.
   */
  private static final ThreadLocal reloadingBeanDefinitions = new ThreadLocal();

  /**
   * Classes queued for reprocessing on the current thread.
   */
  private final ThreadLocal changedClasses = new ThreadLocal();

  /**
   * getBeanFactory casts this to JrDefaultListableBeanFactory, so the factory passed in must
   * implement that interface or every access fails with ClassCastException.
   */
  private final ConfigurableListableBeanFactory bf;
  /**
   * Kept in a field so destroy can remove the very reference object that the constructor
   * registered.
   */
  private final WeakReference classReloaderRef;
  /**
   * Kept so destroy can unregister the same wrapper object that was added for request events.
   */
  private final RequestListener requestListener;
  /**
   * Time in milliseconds after the last throttled reload finished; 0 lets the first check through
   * at once.
   */
  private volatile long lastCheck = 0;

  /**
   * Once set, reloadBeanDefinitions returns immediately; nothing resets it.
   */
  private volatile boolean destroyed = false;

  /**
   * Until Spring reports that initialization is over, only the factory's own
   * preInstantiateSingletons flag counts.
   */
  private volatile boolean springInitializing = true;

  // set when the definition of a PropertyResourceConfigurer bean changed during a reload
  private volatile boolean propertyResourceConfigurerChanged = false;

  /**
   * Bean names queued by addNeedsAutowire and drained by processNeedsAutowire, in insertion order
   * without duplicates; a non-empty set also makes reloadBeanDefinitions run the configuration
   * reloader when no class changed.
   */
  private final Set needsAutowire = Collections.synchronizedSet(new LinkedHashSet());

  // names of the beans added while reloading, handed to the bean creation listeners once created
  private final Set addedBeanNames = Collections.synchronizedSet(new LinkedHashSet());

  /**
   * Copy-on-write, so a listener added while notifyBeanCreationListeners iterates does not disturb
   * the loop.
   */
  private final List beanCreationListeners = new CopyOnWriteArrayList();

  /**
   * Its post-processors run on every reloadBeanDefinitions, after the configuration reloader and
   * before the queue is drained.
   */
  private final PostProcessorRegistry postProcessorRegistry = new PostProcessorRegistry();

  /**
   * Creates and <i>attaches</i> a listener to the factory.
   *
   * @param bf not null
   */
  public JrBeanReloader(ConfigurableListableBeanFactory bf) {
    this.bf = bf;
    // Registration here is what lets the static entry points, such as
    // checkAndReloadBeanDefinitions(bf), find this reloader by factory.
    springBeanReloaders.add(this);
    classReloaderRef = new WeakReference(this);
    requestListener = WeakUtil.weak(this);
    RequestIntegrationFactory.getInstance().addRequestListener(requestListener);
    ReloaderFactory.getInstance().addClassReloadListener(classReloaderRef);
    Integration integration = IntegrationFactory.getInstance();
    // Listening on both the factory's own class loader and its bean class loader means discarding
    // either one calls onDestroy and so destroy.
    integration.addClassLoaderDestructionListener(bf.getClass().getClassLoader(), WeakUtil.weakCDL(this));
    integration.addClassLoaderDestructionListener(bf.getBeanClassLoader(), WeakUtil.weakCDL(this));
  }

  /*
  ############################################################
  ## Accessors to some resources
  ############################################################
  */

  private WeakReference getClassReloaderRef() {
    return classReloaderRef;
  }

  private JrDefaultListableBeanFactory getBeanFactory() {
    return (JrDefaultListableBeanFactory)bf;
  }

  private PropertyResourceConfigurerHelper getPropertyResourceConfigurerHelper() {
    return PropertyResourceConfigurerHelper.get(getBeanFactory());
  }

  /*
  ############################################################
  ## Destruction of this listener
  ############################################################
  */

  public void onDestroy(ClassLoader cl) {
    destroy();
  }

  public void destroy() {
    // Set before unregistering, so a reload arriving meanwhile already returns early.
    destroyed = true;
    ReloaderFactory.getInstance().removeClassReloadListener(getClassReloaderRef());
    RequestIntegrationFactory.getInstance().removeRequestListener(requestListener);

    log.log(MiscUtil.identityToString(this) + " destroyed.");
  }

  /*
  ############################################################
  ## RequestListener methods
  ############################################################
  */

  public int priority() {
    return 1000 * 1000;
  }

  public boolean rawRequest(Object request, Object response) {
    return false;
  }

  public void beforeRequest() {
    if (log.isTraceEnabled()) {
      log.trace("before request checking");
    }
    // Throttled: requests trigger at most one reload per second.
    doCheckAndReloadBeanDefinitions();
  }

  public void requestFinally() {
  }

  /*
  ############################################################
  ## Keeping tabs what beans may be impacted by a change
  ############################################################
  */

  public static void addSpringBeanEventListener(SpringBeanEventListener sbel) {
    springBeanEventListeners.add(sbel);
  }

  public static void addSpringBeanEventListener(JrBeanEventListener listener) {
    springBeanEventListeners.add(listener);
  }

  public static void beansMayHaveChanged(List beanNames) {
    if (beanNames == null || beanNames.isEmpty())
      return;
    if (log.isTraceEnabled())
      log.trace("Beans may have changed: " + MiscUtil.toString(beanNames));
    // The names are only traced; every listener is called with an empty class set.
    beansMayHaveChanged(Collections.EMPTY_SET);
  }

  /**
   * Listeners of the event kind are told which bean classes changed; new beans come by name only.
   */
  private static void beansMayHaveChanged(Set classes) {
    // Walks an array copy of the synchronized set, so changes to the set during a callback do not
    // break the iteration.
    for (Iterator it = Arrays.asList(springBeanEventListeners.toArray()).iterator(); it.hasNext();) {
      Object listener = it.next();
      if (listener instanceof JrBeanEventListener)
        ((JrBeanEventListener)listener).beansMayHaveChanged(new BeanChangeEvent(classes));
      else
        ((SpringBeanEventListener)listener).beansMayHaveChanged();
    }
  }

  /*
  ############################################################
  ## This is how we get informed that some beans change
  ############################################################
  */

  public void onClassEvent(int eventType, Class klass) {
    // A reloader whose factory is gone unregisters itself instead of handling the event.
    if (getBeanFactory() == null) {
      destroy();
      return;
    }
    if (!mayProcessClassEvent()) {
      return;
    }

    StopWatch sw = log.createStopWatch("SpringBeanReloader.onClassEvent");
    try {
      // If this thread already has a queue, from a running reload or from beanDefinitionChanged,
      // the class only joins it and waits for the next drain; otherwise a fresh queue holding the
      // class starts a reload at once.
      LinkedList queue = (LinkedList)changedClasses.get();
      if (queue != null) {
        queue.add(klass);
      } else {
        queue = new LinkedList();
        queue.add(klass);
        changedClasses.set(queue);
        // Not throttled, unlike the request path; it returns immediately if a reload is already
        // running on this thread.
        reloadBeanDefinitions();
      }
    } finally {
      if (sw != null)
        sw.stop();
    }
  }

  /**
   * With no reloader for this factory the call has no effect.
   */
  public static void beanDefinitionAdded(DefaultListableBeanFactory bf, String beanName) {
    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      if (sbr.getBeanFactory() == bf) {
        sbr.beanDefinitionAdded(beanName);
        break;
      }
    }
  }

  private void beanDefinitionAdded(String beanName) {
    if (beanName == null) {
      return;
    }

    try {
      JrDefaultListableBeanFactory beanFactory = getBeanFactory();

      // Property configuration is applied to the merged definition, with parent settings folded
      // in, before the bean is created; a name that cannot be merged is only traced.
      BeanDefinition bd = getMergedBeanDefinition(beanFactory, beanName);
      getPropertyResourceConfigurerHelper().apply(beanName, bd);

      Class klass = beanFactory.getType(beanName);
      log.echo("Adding bean '" + beanName + "' [" + (klass != null ? klass.getName() : "null") + "]");
    } catch (NoSuchBeanDefinitionException e) {
      if (log.isTraceEnabled())
        log.trace("Unable to get a merged definition for '" + beanName + "'.");
    }
  }

  public static void beanDefinitionsAdded(DefaultListableBeanFactory bf, List beanNames) {
    // Unlike beanDefinitionAdded, this finds the reloader through the factory itself.
    JrBeanReloader sbr = getReloader(bf);
    if (sbr != null) {
      // Recorded so notifyBeanCreationListeners can pass the new singletons to listeners once
      // reInstantiateSingletons has created them.
      sbr.addedBeanNames.addAll(beanNames);
      for (Iterator it = beanNames.iterator(); it.hasNext();)
        sbr.beanDefinitionAdded((String)it.next());
    }
  }

  /**
   * True when the bean is not new for pre-instantiation: its singleton exists, or it is not an
   * eager singleton.
   */
  public static boolean checkSkipBeanDefinition(DefaultListableBeanFactory bf, String beanName, BeanDefinition bd) {
    // For example, a lazy-init singleton not yet created gives true, while an eager singleton with
    // no instance yet gives false and so is new.
    return bf.containsSingleton(beanName) || bd.isAbstract() || !bd.isSingleton() || bd.isLazyInit();
  }

  /**
   * Called before a definition is registered. During a reload, a changed definition of an existing
   * singleton queues the singleton's class, so the instance is reconfigured from the new definition.
   */
  public static void beforeRegisterBeanDefinition(DefaultListableBeanFactory bf, String beanName, BeanDefinition bd) {
    JrBeanReloader sbr = getReloader(bf);
    // Outside a reload on this thread, for a name not yet registered, or for a factory without a
    // reloader, nothing is queued.
    if (sbr == null || !isReloadingBeanDefinitions() || !bf.containsBeanDefinition(beanName))
      return;
    // An equal definition needs nothing, and a singleton never created will be built from the new
    // definition anyway.
    if (bd.equals(bf.getBeanDefinition(beanName)) || !bf.containsSingleton(beanName))
      return;
    Object bean = bf.getSingleton(beanName);
    // Read and cleared once by isPropertyResourceConfigurerBeanDefChanged.
    if (bean instanceof PropertyResourceConfigurer)
      sbr.propertyResourceConfigurerChanged = true;
    sbr.beanDefinitionChanged(bd, bean);
  }

  /**
   * Reports and forgets whether a PropertyResourceConfigurer definition changed.
   */
  public static boolean isPropertyResourceConfigurerBeanDefChanged(JrDefaultListableBeanFactory bf) {
    JrBeanReloader sbr = bf.getReloader();
    boolean changed = sbr != null && sbr.propertyResourceConfigurerChanged;
    // Clearing on read means two calls after a single change return true, then false.
    if (changed)
      sbr.propertyResourceConfigurerChanged = false;
    return changed;
  }

  /**
   * Queues the classes of all singletons defined by annotations, so they are reconfigured too.
   */
  public static void scheduleAnnotatedBeansForReload(JrDefaultListableBeanFactory bf) {
    JrBeanReloader sbr = bf.getReloader();
    String[] names = bf.getBeanDefinitionNames();
    // Putting sbr in the loop condition makes a factory without a reloader skip every name.
    for (int i = 0; sbr != null && i < names.length; i++) {
      BeanDefinition bd = bf.getBeanDefinition(names[i]);
      // Only annotated definitions whose singleton already exists count; their classes wait in
      // this thread's queue for the next drain.
      if (bd instanceof AnnotatedBeanDefinition && bf.containsSingleton(names[i]))
        sbr.beanDefinitionChanged(bd, bf.getSingleton(names[i]));
    }
  }

  private static JrBeanReloader getReloader(DefaultListableBeanFactory bf) {
    // A factory not implementing JrDefaultListableBeanFactory gives null, and callers then do
    // nothing.
    return bf instanceof JrDefaultListableBeanFactory ? ((JrDefaultListableBeanFactory)bf).getReloader() : null;
  }

  public static void beanDefinitionChanged(DefaultListableBeanFactory bf, BeanDefinition def, Object bean) {
    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      if (sbr.getBeanFactory() == bf) {
        sbr.beanDefinitionChanged(def, bean);
        break;
      }
    }
  }

  private void beanDefinitionChanged(BeanDefinition def, Object bean) {
    // This only enqueues the class. It is reprocessed when the next processQueue on this thread
    // drains the queue. A proxy's class would match no unwrapped bean, so its target's is queued.
    bean = SpringAopUtil.unwrapAdvisedBean(bean);
    // A bean that unwraps to null queues nothing.
    if (bean == null || bean.getClass() == null)
      return;
    LinkedList queue = (LinkedList)changedClasses.get();
    if (queue == null) {
      queue = new LinkedList();
      changedClasses.set(queue);
    }
    // Duplicates are kept: the parameterless processQueue reprocesses the class once per entry and
    // dedupes only the set passed to listeners.
    queue.add(bean.getClass());
  }

  private boolean mayProcessClassEvent() {
    // skip processing while the bean factory is locked, unless this thread holds its lock
    return !getBeanFactory().isLocked() || Thread.holdsLock(getBeanFactory().getBeanFactoryLock());
  }

  /*
  ############################################################
  ## Reloading bean definitions
  ############################################################
  */

  public static boolean isReloadingBeanDefinitions() {
    // The flag is per thread, so it does not stop a reload on another thread.
    return reloadingBeanDefinitions.get() != null;
  }

  public static void checkAndReloadBeanDefinitions(DefaultListableBeanFactory bf) {
    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      if (sbr.getBeanFactory() == bf) {
        sbr.doCheckAndReloadBeanDefinitions();
        break;
      }
    }
  }

  private void doCheckAndReloadBeanDefinitions() {
    // For example, with lastCheck at 10000 every call before 11000 returns; the stamp is taken
    // after the reload ends, so a slow reload moves the window later.
    if (lastCheck + 1000 > System.currentTimeMillis())
      return;

    reloadBeanDefinitions();
    lastCheck = System.currentTimeMillis();
  }

  public static void checkAndReloadBeanDefinitions() {
    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      // Each reloader applies its own one-second throttle.
      sbr.doCheckAndReloadBeanDefinitions();
    }
  }

  public void reloadBeanDefinitions() {
    if (destroyed)
      return;
    // A call nested on the same thread returns here; anything it queued is drained by the outer
    // call if that drain has not run yet, or else by a later reload.
    if (isReloadingBeanDefinitions())
      return;
    // Cleared in the finally block, so an exception still releases the guard for the next reload.
    reloadingBeanDefinitions.set(Boolean.TRUE);
    try {
      JrConfigurationReloader configurationReloader = ConfigurationReloaderHolder.getInstance();
      LinkedList queue = (LinkedList)changedClasses.get();
      // Decided before the definitions are reread, so only classes queued by earlier events or
      // changes count here.
      boolean classesChanged = queue != null && !queue.isEmpty();
      boolean configBeansRebuilt = false;
      if (classesChanged)
        clearAnnotationCache();
      // Rereading can queue classes through beforeRegisterBeanDefinition, which acts only while
      // the guard flag is set.
      reloadBeanDefinitionsInternal();
      if (configurationReloader != null && (classesChanged || !needsAutowire.isEmpty())) {
        // @Configuration classes first: their beans are rebuilt, the rest wait for processQueue
        configBeansRebuilt = configurationReloader.prepareRunPostProcessor(this, getBeanFactory());
        configurationReloader.runPostProcessor(this, getBeanFactory());
      }
      // Registered factory post-processors run on every reload, whether or not anything changed.
      postProcessorRegistry.runPostProcessors(getBeanFactory());
      // Draining after the post-processors lets reconfigured beans see the definitions those
      // processors produced.
      processQueue();
      // beans whose definitions were added or whose singletons were destroyed are created again
      DefaultListableBeanFactoryUtil.reInstantiateSingletons((DefaultListableBeanFactory)bf);
      // Runs after re-creation, so listeners get the new instances; names whose singleton still
      // does not exist are skipped.
      notifyBeanCreationListeners();
      // Lifecycle start follows only when the configuration reloader reported rebuilt
      // configuration beans.
      if (configBeansRebuilt)
        configurationReloader.lifecycleStart(getBeanFactory());
    } finally {
      reloadingBeanDefinitions.set(null);
    }
  }

  private void reloadBeanDefinitionsInternal() {
    StopWatch sw = log.createStopWatch("SpringBeanReloader.reloadBeanDefinitions");
    try {
      // check normal xml definitions first
      XmlBeanDefinitionManager.checkAndReload(getBeanFactory());
      if (ANNOTATION_BEAN_DEFINITION_ENABLED) {
        // and then annotation component-scan based definitions
        AnnotationBeanDefinitionManager.checkRescan(getBeanFactory());
      }
    } finally {
      if (sw != null)
        sw.stop();
    }
  }

  /**
   * Classes queued while reprocessing are drained in the same loop; afterwards the thread's queue
   * is dropped, so the next class event starts a new reload.
   */
  private void processQueue() {
    LinkedList queue = (LinkedList)changedClasses.get();
    if (queue != null) {
      Set classes = new LinkedHashSet();
      while (!queue.isEmpty()) {
        Class klass = (Class)queue.removeFirst();
        if (klass != null) {
          classes.add(klass);
          unwrapAndReprocessBeans(klass);
        }
      }
      // notify the registered listeners
      if (!classes.isEmpty())
        beansMayHaveChanged(classes);
      changedClasses.set(null);
    }
  }

  /**
   * Drains the queue of changed classes through the processor, with the singletons of each class.
   * Classes the processor puts in processLater stay queued for the normal pass.
   */
  public void processQueue(JrBeanProcessor processor) {
    LinkedList queue = (LinkedList)changedClasses.get();
    if (queue == null)
      return;
    Set processLater = new LinkedHashSet();
    while (!queue.isEmpty()) {
      Class klass = (Class)queue.removeFirst();
      if (klass != null)
        processor.reprocess(klass, getSingletons(klass), processLater);
    }
    // Deferred classes go back into the same queue object, so the later parameterless processQueue
    // still reprocesses them.
    queue.addAll(processLater);
  }

  /**
   * Keyed by bean name; each value pairs the merged root definition, or null for a singleton
   * registered without one, with the bean as found, still wrapped if it was a proxy.
   */
  private Map getSingletons(Class klass) {
    Map result = new LinkedHashMap();
    for (Iterator i = getBeansOfType(klass).entrySet().iterator(); i.hasNext();) {
      Map.Entry beanEntry = (Map.Entry)i.next();
      Object bean = SpringAopUtil.unwrapAdvisedBean(beanEntry.getValue());
      // JDK proxies from the extra Proxy lookup arrive here too; only those whose unwrapped target
      // is of the class are kept.
      if (bean == null || !klass.isAssignableFrom(bean.getClass()))
        continue;
      String beanName = (String)beanEntry.getKey();
      RootBeanDefinition bd = null;
      try {
        bd = (RootBeanDefinition)getMergedBeanDefinition(getBeanFactory(), beanName);
      } catch (NoSuchBeanDefinitionException e) {
        // a manually registered singleton
      }
      result.put(beanName, new BeanWithDefinition(bd, beanEntry.getValue()));
    }
    return result;
  }

  public void reprocess(Map<String, BeanWithDefinition> singletons, Class<?> klass) {
    for (Iterator i = singletons.entrySet().iterator(); i.hasNext();) {
      Map.Entry beanEntry = (Map.Entry)i.next();
      // The possibly wrapped bean is passed on; unwrapAndReprocessBean unwraps it again before
      // checking its type.
      unwrapAndReprocessBean(((BeanWithDefinition)beanEntry.getValue()).getBean(), (String)beanEntry.getKey(), klass);
    }
  }

  public void addNeedsAutowire(String beanName) {
    needsAutowire.add(beanName);
  }

  /**
   * Reconfigures the queued singletons, for example beans bound to reloaded properties.
   */
  public void processNeedsAutowire() {
    // Snapshot and clear before the loop, so names added while reprocessing wait for the next
    // call.
    Object[] names = needsAutowire.toArray();
    needsAutowire.clear();
    for (int i = 0; i < names.length; i++) {
      String beanName = (String)names[i];
      // Names whose singleton does not exist are dropped without effect; the null class skips the
      // type check in unwrapAndReprocessBean.
      if (getBeanFactory().containsSingleton(beanName))
        unwrapAndReprocessBean(getBeanFactory().getSingleton(beanName), beanName, null);
    }
  }

  public void addBeanCreationListener(JrBeanCreationListener listener) {
    beanCreationListeners.add(listener);
  }

  private void notifyBeanCreationListeners() {
    // Snapshot and clear first, so names added during notification are handled on the next reload.
    Object[] names = addedBeanNames.toArray();
    addedBeanNames.clear();
    for (int i = 0; i < names.length; i++) {
      String beanName = (String)names[i];
      if (!getBeanFactory().containsSingleton(beanName))
        continue;
      Object bean = getBeanFactory().getSingleton(beanName);
      // Having bean != null in the loop condition skips all listeners for a null singleton.
      for (Iterator it = beanCreationListeners.iterator(); bean != null && it.hasNext();) {
        JrBeanCreationListener listener = (JrBeanCreationListener)it.next();
        if (listener.isApplicable(bean)) {
          listener.getLogger().info("Processing re-created bean '" + beanName + "'");
          listener.process(bean, (DefaultListableBeanFactory)bf);
        }
      }
    }
  }

  public PostProcessorRegistry getPostProcessorRegistry() {
    return postProcessorRegistry;
  }

  public boolean isPreInstantiateSingletonsCalled() {
    // Once initialization is reported over, this is true whatever the factory's own flag says.
    return !springInitializing || getBeanFactory().isPreInstantiateSingletonsCalled();
  }

  public void setSpringInitializing(boolean springInitializing) {
    this.springInitializing = springInitializing;
  }

  /**
   * Destroys the singleton even while bean definitions are reloading, when destroySingleton skips.
   */
  public static void jrDestroySingleton(JrDefaultListableBeanFactory bf, String beanName) {
    try {
      // Looked up on the runtime class, so any factory with a public jrDestroySingleton(String)
      // works; every failure is only logged.
      bf.getClass().getMethod("jrDestroySingleton", new Class[] { String.class }).invoke(bf, new Object[] { beanName });
    } catch (Exception e) {
      log.error(e);
    }
  }

  private void unwrapAndReprocessBeans(Class klass) {
    Map beans = getBeansOfType(klass);
    if (log.isTraceEnabled()) {
      if (klass == null) {
        if (beans.isEmpty()) {
          log.trace("No beans found at all");
        } else {
          log.trace("All beans found: " + beans);
        }
      } else {
        if (beans.isEmpty()) {
          log.trace("No beans of type '" + klass.getName() + "'");
        } else {
          log.trace("Beans of type '" + klass.getName() + "': " + beans);
        }
      }
    }

    for (Iterator i = beans.entrySet().iterator(); i.hasNext();) {
      Map.Entry beanEntry = (Map.Entry)i.next();
      String beanName = (String)beanEntry.getKey();
      Object bean = beanEntry.getValue();
      if (bean == null) {
        if (log.isTraceEnabled())
          log.trace("Bean '" + beanName + "' is null");
        continue;
      }
      unwrapAndReprocessBean(bean, beanName, klass);
    }
  }

  private Map getBeansOfType(Class klass) {
    // The two false flags leave out prototypes and keep the lookup from initializing lazy
    // singletons or factory beans just to learn their types; a null class returns every bean.
    Map beans = getBeanFactory().getBeansOfType(klass, false, false);
    // JDK proxies are added because their own class never matches klass, yet their target may.
    if (klass != null && !Proxy.isProxyClass(klass)) {
      // proxy beans may wrap beans of this type
      beans.putAll(getBeanFactory().getBeansOfType(Proxy.class, false, false));
    }
    return beans;
  }

  private void unwrapAndReprocessBean(Object bean, String beanName, Class klass) {
    // Becomes false for a factory bean or a name without a definition, which sends reprocessBean
    // down the autowire-only path.
    boolean hasValidDefinition = true;
    bean = SpringAopUtil.unwrapAdvisedBean(bean);
    if (bean == null) {
      if (log.isTraceEnabled())
        log.trace("Unwrapped bean '" + beanName + "' is null.");
      return;
    } else {
      if (log.isTraceEnabled())
        log.trace("Unwrapped bean '" + beanName + "' to class '" + bean.getClass().getName() + "'.");
    }

    try {
      BeanDefinition bdf = getBeanFactory().getBeanDefinition(beanName);
      if (isFactoryBeanDefinition(bdf)) {
        // don't process factory beans
        hasValidDefinition = false;
        if (log.isTraceEnabled())
          log.trace("Bean '" + beanName + "' is a factory bean.");
      }
    } catch (NoSuchBeanDefinitionException e) {
      hasValidDefinition = false;
      if (log.isTraceEnabled())
        log.trace("Bean '" + beanName + "' does not have a valid definition.");
    }

    // Checked on the unwrapped bean, so a proxy whose target is of another type stops here; a null
    // class accepts every bean.
    if (klass != null && !klass.isAssignableFrom(bean.getClass())) {
      if (log.isTraceEnabled())
        log.trace(klass.getName() + " is not assignable from '" + bean.getClass().getName() + "'");
      return;
    }

    reprocessBean(beanName, bean, hasValidDefinition);
  }

  private void reprocessBean(String beanName, Object bean, boolean hasValidDefinition) {
    StopWatch sw = log.createStopWatch("SpringBeanReloader.reprocessBean");

    try {
      if (hasValidDefinition) {
        // Fetched by name and merged, so changes in parent definitions reach the bean too.
        BeanDefinition bd = getMergedBeanDefinition(getBeanFactory(), beanName);
        getPropertyResourceConfigurerHelper().apply(beanName, bd); // apply property config
        String beanClassName = bean.getClass().getName();
        if (BEAN_TYPES_NOT_TO_RELOAD.contains(beanClassName)) {
          log.log("Skipping reconfiguring bean " + beanName + "' [" + beanClassName + "]");
          return;
        }

        JrConfigurationReloader configurationReloader = ConfigurationReloaderHolder.getInstance();
        if (configurationReloader != null && bd instanceof RootBeanDefinition) {
          // a bean whose @Bean method was renamed is destroyed instead
          configurationReloader.checkForRemovedBeanConfiguration(getBeanFactory(), beanName, (RootBeanDefinition)bd);
          // The check may have removed the definition, and then the bean is not reconfigured.
          if (!getBeanFactory().containsBeanDefinition(beanName))
            return;
        }
        log.echo("Reconfiguring bean '" + beanName + "' [" + bean.getClass().getName() + "]");
        // Reset before configureBean, so afterwards jrWasEligible tells whether each
        // post-processor applied during this reconfiguration.
        List postProcessors = resetBeanPostProcessors();
        // configureBean applies the merged definition and the bean post-processors to the existing
        // instance instead of making a new one.
        getBeanFactory().configureBean(bean, beanName);
        if (beanPostProcessorsChanged(postProcessors, bean, beanName)) {
          // made again by reInstantiateSingletons, so the post-processor's proxy is added or dropped
          log.echo("Re-creating bean '" + beanName + "' [" + bean.getClass().getName() + "]");
          jrDestroySingleton(getBeanFactory(), beanName);
        }
      } else {
        if (AUTOWIRE_BEAN_ENABLED) {
          // no usable bean definition (missing or a factory bean), so at least autowire it
          log.echo("Autowiring annotations for bean of type [" + bean.getClass().getName() + "]");
          getBeanFactory().autowireBean(bean);
        }
      }
    } catch (Exception e) {
      // Any failure is logged, and the caller goes on with the remaining beans.
      log.echo("Failed to reconfiguring bean '" + beanName + "' [" + bean.getClass().getName() + "]");
      log.error(e);
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Spring caches the annotations found on a class, which keeps its identity when it is reloaded.
   */
  private static void clearAnnotationCache() {
    try {
      AnnotationUtils.clearCache();
    } catch (NoSuchMethodError e) {
      // a Spring without AnnotationUtils.clearCache
    }
  }

  /**
   * The factory's JrBeanPostProcessors, each made to forget whether it applied to an earlier bean.
   */
  private List resetBeanPostProcessors() {
    List result = new ArrayList();
    for (Iterator it = ((AbstractBeanFactory)bf).getBeanPostProcessors().iterator(); it.hasNext();) {
      Object pp = it.next();
      if (pp instanceof JrBeanPostProcessor) {
        ((JrBeanPostProcessor)pp).jrReset();
        result.add(pp);
      }
    }
    return result;
  }

  /**
   * True when a post-processor applied to the bean as it was reconfigured, from the answer it
   * keeps for the class, and no longer applies to its reloaded class, or the other way round.
   */
  private static boolean beanPostProcessorsChanged(List postProcessors, Object bean, String beanName) {
    // For example, a post-processor that applied before but not to the reloaded class gives true
    // != false, so changed becomes true and the singleton is re-created.
    boolean changed = false;
    for (Iterator it = postProcessors.iterator(); it.hasNext();) {
      JrBeanPostProcessor pp = (JrBeanPostProcessor)it.next();
      // each one is asked, as asking renews the answer it keeps for the class
      changed |= pp.jrWasEligible() != pp.jrIsEligible(bean.getClass(), bean, beanName);
    }
    return changed;
  }

  /*
  ############################################################
  ## Utility methods etc
  ############################################################
  */

  private static BeanDefinition getMergedBeanDefinition(
      ConfigurableListableBeanFactory bf, String beanName) {

    if (HAS_GET_MERGED_BEAN_DEF_METHOD) {
      return bf.getMergedBeanDefinition(beanName);
    } else {
      // method not on ConfigurableBeanFactory, call it through reflection
      return getMergedBeanDefinitionRefl(bf, beanName);
    }
  }

  private static BeanDefinition getMergedBeanDefinitionRefl(
      ConfigurableListableBeanFactory bf, String beanName) {

    try {
      // The method is looked up on AbstractBeanFactory, so invoke fails unless bf is one; any
      // reflection failure is rethrown as RuntimeException.
      Method m = AbstractBeanFactory.class.getMethod("getMergedBeanDefinition", new Class[] { String.class });
      return (BeanDefinition)m.invoke(bf, new Object[] { beanName });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private boolean isFactoryBeanDefinition(BeanDefinition bdf) {
    // Resolves the bean class if needed and tests FactoryBean assignability; if resolution fails
    // or the definition is of another type, the class name decides.
    if (bdf instanceof AbstractBeanDefinition) {
      AbstractBeanDefinition abdf = (AbstractBeanDefinition)bdf;
      try {
        if (!abdf.hasBeanClass()) {
          abdf.resolveBeanClass(getBeanFactory().getBeanClassLoader());
        }
        if (abdf.hasBeanClass()) {
          return FactoryBean.class.isAssignableFrom(abdf.getBeanClass());
        }
      } catch (ClassNotFoundException e) {
        // fall back to the class name check
      } catch (IllegalStateException e) {
        // fall back to the class name check
      }
    }
    // For example, a class named OrderFactoryBean counts, while FactoryBeanHelper does not; a
    // definition with no class name is never a factory bean.
    return bdf.getBeanClassName() != null && bdf.getBeanClassName().endsWith("FactoryBean");
  }

  private static boolean isAnnotationBeanDefinitionEnabled() {
    boolean result = false;
    try {
      // A missing class surfaces as NoClassDefFoundError, so result stays false.
      ComponentScanBeanDefinitionParser.class.getName(); //trigger class loading
      result = true;
    } catch (NoClassDefFoundError e) {
      // not available
    } catch (LinkageError e) {
      // not able to use
    }
    // Logged once, during class initialization.
    log.log("ComponentScanBeanDefinitionParser found: " + result);
    return result;
  }

  private static boolean isAutowireBeanEnabled() {
    boolean result = false;
    try {
      // getDeclaredMethod searches only the interface itself, not its superinterfaces.
      AutowireCapableBeanFactory.class.getDeclaredMethod("autowireBean", new Class[] { Object.class });
      result = true;
    } catch (SecurityException e) {
      // not available
    } catch (NoSuchMethodException e) {
      // not available
    }
    log.log("AutowireCapableBeanFactory.autowireBean() found: " + result);
    return result;
  }

  private static boolean hasGetMergedBeanDefinitionMethod() {
    boolean result = false;
    try {
      // getMethod also finds methods inherited from superinterfaces.
      ConfigurableBeanFactory.class.getMethod("getMergedBeanDefinition", new Class[] { String.class });
      result = true;
    } catch (SecurityException e) {
      // not available
    } catch (NoSuchMethodException e) {
      // not available
    }
    log.log("ConfigurableBeanFactory.getMergedBeanDefinition() found: " + result);
    return result;
  }

  /**
   * The bean factory post-processors that run again on every reload of bean definitions.
   */
  public static class PostProcessorRegistry {
    /**
     * Ordered by registration, each processor at most once.
     */
    private final Set postProcessors = Collections.synchronizedSet(new LinkedHashSet());

    public void registerPostProcessor(JrBeanFactoryPostProcessor postProcessor) {
      postProcessors.add(postProcessor);
    }

    /**
     * Called from reloadBeanDefinitions; a failing processor is logged and the rest still run, and
     * processors registered during a run take effect on the next run.
     */
    void runPostProcessors(ConfigurableListableBeanFactory bf) {
      Object[] pps = postProcessors.toArray();
      for (int i = 0; i < pps.length; i++) {
        try {
          ((BeanFactoryPostProcessor)pps[i]).postProcessBeanFactory(bf);
        } catch (Exception e) {
          log.error(e);
        }
      }
    }
  }

}
