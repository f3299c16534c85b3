/*
 * Each test compiles classes in package `t` into a temporary folder, loads them through one
 * loader, and starts an XML context that uses that loader. It then recompiles a class, triggers
 * the reload with `checkAndReload` or `getBean`, and asserts that transaction, cache, JMX and
 * scheduling behaviour match the new class. Static counters and lists in this class record what
 * the compiled code did.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.cache.CacheManager;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jmx.export.MBeanExporterListener;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.spring.JavaConfigTestSupport.Life;
import org.zeroturnaround.javarebel.integration.spring.support.SpringAopUtil;

/**
 * Transactions, cache advice, @Scheduled tasks and JMX exports follow reloaded beans. The stand-in
 * keeps the annotations a Method object had when it was made, so the classes change annotations
 * on the type, which Spring reads again from the redefined class.
 */
public class AopReloadTest extends ReloadTestSupport {

  /**
   * Counts `doBegin` calls in a static field shared by all tests, so each assertion compares
   * against a snapshot rather than zero.
   */
  public static class Tm extends AbstractPlatformTransactionManager {
    public static int begun;
    protected Object doGetTransaction() { return new Object(); }
    protected void doBegin(Object tx, TransactionDefinition def) { begun++; }
    protected void doCommit(DefaultTransactionStatus s) { }
    protected void doRollback(DefaultTransactionStatus s) { }
  }

  private FileSystemXmlApplicationContext ctx;
  private File classes;
  private ClassLoader loader;

  @After
  public void close() {
    // `ctx` is still null when a test fails before `start` assigns it.
    if (ctx != null)
      ctx.close();
  }

  /**
   * Declares the `beans`, `tx`, `cache` and `task` namespaces with their schema locations, so
   * bodies may use any of those elements.
   */
  static String beans(String body) {
    String s = "http://www.springframework.org/schema/";
    return "<beans xmlns='" + s + "beans' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:tx='" + s + "tx' xmlns:cache='" + s + "cache'"
        + " xmlns:task='" + s + "task' xsi:schemaLocation='" + s + "beans " + s + "beans/spring-beans.xsd " + s + "tx " + s + "tx/spring-tx.xsd "
        + s + "cache " + s + "cache/spring-cache.xsd " + s + "task " + s + "task/spring-task.xsd'>" + body + "</beans>";
  }

  private File start(String body) throws Exception {
    File xml = write(tmp.newFile("beans.xml"), beans(body));
    // Built without refreshing so the class loader can be set first; the `t` classes are visible
    // only through that loader, and a refresh before this would fail to load them.
    ctx = new FileSystemXmlApplicationContext(new String[] { "file:" + xml.getPath() }, false, null);
    if (loader != null) {
      ctx.setClassLoader(loader);
      Thread.currentThread().setContextClassLoader(loader);
    }
    ctx.refresh();
    return xml;
  }

  /** Compiles the class (again) into the classes folder; the first time also makes the loader. */
  private Class<?> compile(String name, String source) throws Exception {
    // The folder is made once, and each compile overwrites the class file in the same place.
    if (classes == null)
      classes = tmp.newFolder("classes");
    compile(classes, name, source);
    // The loader is made only on the first call, so every later version of a class is loaded
    // through the same loader the context uses.
    if (loader == null)
      loader = loaderOf(classes);
    return loader.loadClass(name);
  }

  /**
   * Invokes the first public method with that name, without overload matching; primitive arguments
   * such as 7 arrive boxed.
   */
  private static Object call(Object bean, String method, Object... args) throws Exception {
    for (Method m : bean.getClass().getMethods())
      if (m.getName().equals(method))
        return m.invoke(bean, args);
    throw new NoSuchMethodException(method);
  }

  /**
   * `work` returns whether a real transaction is active, so false means no transactional advice
   * ran around it.
   */
  static String svc(String annotation) {
    return "package t; " + annotation + " public class Svc { public boolean work() {"
        + " return org.springframework.transaction.support.TransactionSynchronizationManager.isActualTransactionActive(); } }";
  }

  @Test
  public void reloadedClassGainsAndLosesTransactions() throws Exception {
    compile("t.Svc", svc(""));
    start("<tx:annotation-driven transaction-manager='tm'/><bean id='tm' class='" + Tm.class.getName() + "'/><bean id='svc' class='t.Svc'/>"
        + "<bean id='watch' class='org.springframework.util.StopWatch'/>");
    Object svc = ctx.getBean("svc");
    assertEquals(false, call(svc, "work"));
    // only reloadable classes without interfaces are proxied ahead of any @Transactional
    assertTrue(AopUtils.isCglibProxy(svc));
    assertFalse(AopUtils.isAopProxy(ctx.getBean("tm")));
    assertFalse(AopUtils.isAopProxy(ctx.getBean("watch")));

    // a proxied bean's calls do not pass getBean, so the class is checked as the agent would
    assertTrue(ReloaderFactory.getInstance().checkAndReload(compile("t.Svc", svc("@org.springframework.transaction.annotation.Transactional"))));
    // Snapshot taken because `begun` is static and other tests also start transactions.
    int begun = Tm.begun;
    // After the class gains `@Transactional`, the same proxied instance runs `work` inside a
    // transaction, and exactly one begin is counted.
    assertEquals(true, call(svc, "work"));
    assertEquals(begun + 1, Tm.begun);

    assertTrue(ReloaderFactory.getInstance().checkAndReload(compile("t.Svc", svc(""))));
    // With the annotation removed, no transaction is active and the begin count stays where it
    // was.
    assertEquals(false, call(svc, "work"));
    assertEquals(begun + 1, Tm.begun);
  }

  /**
   * `next` increments `n`, so a cached result repeats the earlier number while a real call yields
   * the next one.
   */
  static String calc(String cache) {
    return "package t; @org.springframework.cache.annotation.Cacheable(\"" + cache + "\") public class Calc { int n; public int next(int x) { return ++n; } }";
  }

  @Test
  public void changedCacheableUsesItsNewCache() throws Exception {
    compile("t.Calc", calc("a"));
    start("<cache:annotation-driven/><bean id='cacheManager' class='org.springframework.cache.concurrent.ConcurrentMapCacheManager'/><bean id='calc' class='t.Calc'/>");
    Object calc = ctx.getBean("calc");
    assertEquals(1, call(calc, "next", 7));
    // The second call with key 7 is served from cache `"a"`, so `n` is not incremented.
    assertEquals(1, call(calc, "next", 7));

    assertTrue(ReloaderFactory.getInstance().checkAndReload(compile("t.Calc", calc("b"))));
    // Cache `"b"` starts empty, so this call runs the method and `n` goes from 1 to 2; the next
    // call with 7 hits `"b"`.
    assertEquals(2, call(calc, "next", 7));
    assertEquals(2, call(calc, "next", 7));
    assertNotNull(ctx.getBean(CacheManager.class).getCache("b").get(7));
  }

  /**
   * Its class is never recompiled, so it serves as the export that should be left in place.
   */
  @ManagedResource(objectName = "test:name=plain")
  public static class Plain {
  }

  public static class Registrations implements MBeanExporterListener {
    /**
     * Static, so the names survive from the listener instance Spring creates; the test clears it
     * after startup so only registrations caused by the reload are counted.
     */
    static final List<String> names = Collections.synchronizedList(new ArrayList<String>());
    public void mbeanRegistered(ObjectName name) { names.add(name.toString()); }
    public void mbeanUnregistered(ObjectName name) { }
  }

  /**
   * The annotation text goes in front of `reset`, deciding whether it is exported as an operation.
   */
  static String stats(String annotation) {
    return "package t; @org.springframework.jmx.export.annotation.ManagedResource(objectName=\"test:name=stats\") public class Stats { "
        + annotation + " public void reset() { } }";
  }

  @Test
  public void changedBeanIsExportedAgainOnceAndOthersAreLeft() throws Exception {
    compile("t.Stats", stats(""));
    start("<bean id='server' class='org.springframework.jmx.support.MBeanServerFactoryBean'/><bean id='exporter' class='org.springframework.jmx.export.annotation.AnnotationMBeanExporter'>"
        + "<property name='server' ref='server'/><property name='listeners'><bean class='" + Registrations.class.getName() + "'/></property></bean>"
        + "<bean id='stats' class='t.Stats'/><bean id='plain' class='" + Plain.class.getName() + "'/>");
    MBeanServer server = ctx.getBean(MBeanServer.class);
    ObjectName name = new ObjectName("test:name=stats");
    // At startup `reset` is not annotated, so the MBean exposes no operations.
    assertEquals(0, server.getMBeanInfo(name).getOperations().length);
    Registrations.names.clear();

    compile("t.Stats", stats("@org.springframework.jmx.export.annotation.ManagedOperation"));
    // The reload is triggered here by fetching the bean, not by `checkAndReload`.
    ctx.getBean("stats");

    MBeanOperationInfo[] ops = server.getMBeanInfo(name).getOperations();
    assertEquals(1, ops.length);
    assertEquals("reset", ops[0].getName());
    // Only the changed bean was registered again, and exactly once.
    assertEquals(Collections.singletonList("test:name=stats"), Registrations.names);
    // Still two MBeans under the test domain, `stats` and `plain`, so none was duplicated or lost.
    assertEquals(2, server.queryNames(new ObjectName("test:*"), null).size());
    // the exporter's own policy (fail on existing) is back
    assertEquals(0, ((JrMBeanRegistrationSupport) ctx.getBean("exporter")).jrGetRegistrationBehavior());
  }

  public static class Scheduler extends ThreadPoolTaskScheduler {
    /**
     * Every future handed out is recorded, so the test can count how many schedules were made and
     * how many are still live.
     */
    final List<ScheduledFuture<?>> futures = Collections.synchronizedList(new ArrayList<ScheduledFuture<?>>());
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long delay) {
      ScheduledFuture<?> f = super.scheduleWithFixedDelay(task, delay);
      futures.add(f);
      return f;
    }
  }

  /**
   * A per-thread request depth raised and lowered by the request listener; a one-element array so
   * it can be changed in place.
   */
  static final ThreadLocal<int[]> requestDepth = new ThreadLocal<int[]>() {
    protected int[] initialValue() { return new int[1]; }
  };

  static final List<String> runs = Collections.synchronizedList(new ArrayList<String>());

  /** Each run of the compiled ticker records the label of its body, if it ran as one request. */
  public static void ran(String body) {
    // A depth of exactly 1 means the run happened inside one request; zero or nested requests
    // record the fallback text instead.
    runs.add(requestDepth.get()[0] == 1 ? body : "outside one request");
  }

  /**
   * `fixedDelay` is in milliseconds, so within the test each schedule runs `tick` only once, when
   * it is scheduled. `setName` exists so the XML can change the ticker's definition.
   */
  static String ticker(String body) {
    return "package t; public class Ticker { public void setName(String name) { }"
        + " @org.springframework.scheduling.annotation.Scheduled(fixedDelay = 3600000) public void tick() { "
        + AopReloadTest.class.getName() + ".ran(\"" + body + "\"); } }";
  }

  /**
   * Only `name` differs between versions, so rewriting the XML changes the ticker's definition and
   * nothing else. `Life` counts refreshes and starts of the context.
   */
  static String scheduling(String name) {
    return "<tx:annotation-driven transaction-manager='tm'/><bean id='tm' class='" + Tm.class.getName() + "'/><bean id='svc' class='t.Svc'/>"
        + "<task:annotation-driven scheduler='scheduler'/><bean id='scheduler' class='" + Scheduler.class.getName() + "'/>"
        + "<bean id='ticker' class='t.Ticker'><property name='name' value='" + name + "'/></bean><bean id='life' class='" + Life.class.getName() + "'/>";
  }

  private static void awaitRuns(int count) throws InterruptedException {
    // Waits at most about two seconds and never fails itself; the assertions that follow catch a
    // missing run.
    for (int i = 0; i < 100 && runs.size() < count; i++)
      Thread.sleep(20);
  }

  private static int schedules(Scheduler scheduler) {
    int live = 0;
    // Iterates over a copy of the synchronized list and counts futures that are not cancelled.
    for (ScheduledFuture<?> f : scheduler.futures.toArray(new ScheduledFuture<?>[0]))
      live += f.isCancelled() ? 0 : 1;
    return live;
  }

  @Test
  public void scheduledBeanRunsOnOneScheduleAfterReloadsEachRunOneRequest() throws Exception {
    // Raises the depth before each request and lowers it in the finally step, so `ran` can tell
    // whether a run sat inside exactly one request.
    RequestListener requests = new RequestListener() {
      public void beforeRequest() { requestDepth.get()[0]++; }
      public void requestFinally() { requestDepth.get()[0]--; }
    };
    RequestIntegrationFactory.getInstance().addRequestListener(requests);
    try {
      runs.clear();
      compile("t.Svc", svc(""));
      compile("t.Ticker", ticker("a"));
      File xml = start(scheduling("a"));
      // The initial schedule runs `tick` once, recording `"a"`.
      awaitRuns(1);
      Scheduler scheduler = ctx.getBean(Scheduler.class);
      assertTrue(AopUtils.isCglibProxy(ctx.getBean("ticker")));

      // The new XML is picked up only after the check interval, once a request cycle runs the
      // check. The recreated ticker is scheduled again and records `"a"` again, because the label
      // comes from the class, not from `name`.
      write(xml, beans(scheduling("b")));
      waitCheckInterval();
      requestCycle();
      awaitRuns(2);
      // Two schedules have been made but only one is live, so the old one was cancelled.
      assertEquals(2, scheduler.futures.size());
      assertEquals(1, schedules(scheduler));

      // an unrelated class, then the proxied scheduled bean's own class
      assertTrue(ReloaderFactory.getInstance().checkAndReload(compile("t.Svc", svc("@org.springframework.transaction.annotation.Transactional"))));
      // Reloading an unrelated class leaves the ticker's schedule alone.
      assertEquals(1, schedules(scheduler));
      // Changing the ticker's own class gives one new run, `"b"`, and still exactly one live
      // schedule.
      assertTrue(ReloaderFactory.getInstance().checkAndReload(compile("t.Ticker", ticker("b"))));
      awaitRuns(3);
      assertEquals(1, schedules(scheduler));
      // Every entry is a label, so each of the three runs happened inside exactly one request.
      assertEquals(Arrays.asList("a", "a", "b"), runs);
      // no @Configuration class changed, so the context was neither refreshed nor started again
      Life life = (Life) SpringAopUtil.unwrapAdvisedBean(ctx.getBean(Life.class));
      assertEquals(1, life.refreshes);
      assertEquals(1, life.starts);
    } finally {
      // Removed so later tests are not counted as requests by this listener.
      RequestIntegrationFactory.getInstance().removeRequestListener(requests);
    }
  }
}
