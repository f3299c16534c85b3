/*
 * Builds an AnnotationConfigApplicationContext from two configuration classes that are compiled at
 * run time into a temporary folder and loaded through their own class loader, and recompiles one
 * of them for reload tests. start must run before change and msg, because it creates the folder,
 * the loader and ctx. close restores the thread's context class loader, which was saved when the
 * test instance was made. The generated sources import the nested bean types with a wildcard, so
 * these types must stay public and static.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * A context on two configuration classes compiled into a classes folder: AppConfig, which changes,
 * and OtherConfig, which does not.
 */
public abstract class JavaConfigTestSupport extends ReloadTestSupport {

  /**
   * Each call of AppConfig's msg() returns a new one, so identity shows whether that method ran
   * again.
   */
  public static class Msg {
    public final String text;

    public Msg(String text) {
      this.text = text;
    }
  }

  public static class Holder {
    public final Msg msg;

    public Holder(Msg msg) {
      this.msg = msg;
    }
  }

  /**
   * Gets msg through the constructor and pong through a field, so the Ping and Pong cycle can be
   * closed after construction.
   */
  public static class Ping extends Holder {
    @Autowired
    public Pong pong;

    public Ping(Msg msg) {
      super(msg);
    }
  }

  public static class Pong {
    @Autowired
    public Ping ping;
  }

  /** Never reports running, so each start of the lifecycle processor starts it again. */
  public static class Life implements SmartLifecycle, ApplicationListener<ContextRefreshedEvent> {
    /**
     * Counted by the reload tests: starts for each lifecycle start call, refreshes for each
     * ContextRefreshedEvent.
     */
    public int starts, refreshes;

    public void start() { starts++; }
    public void onApplicationEvent(ContextRefreshedEvent event) { refreshes++; }
    public void stop() {}
    public boolean isRunning() { return false; }
    public boolean isAutoStartup() { return true; }
    /**
     * Runs the callback at once, so the lifecycle processor does not wait on this bean when it
     * stops.
     */
    public void stop(Runnable callback) { callback.run(); }
    public int getPhase() { return 0; }
  }

  protected AnnotationConfigApplicationContext ctx;
  /**
   * Captured at construction, so close can restore the context class loader that start replaces.
   */
  private final ClassLoader previous = Thread.currentThread().getContextClassLoader();
  /**
   * Set by start and reused by change, so the recompiled AppConfig lands in the folder the loader
   * reads.
   */
  private File classes;

  @After
  public void close() {
    // ctx is still null when a test stops before start, for example one skipped by an assumption.
    if (ctx != null)
      ctx.close();
    Thread.currentThread().setContextClassLoader(previous);
  }

  static String source(String name, String annotation, String body) {
    return "package jc; import org.springframework.context.annotation.*; import " + JavaConfigTestSupport.class.getName() + ".*;"
        + annotation + " public class " + name + " {" + body + "}";
  }

  /** The changing class: its @Bean methods and its toString give the text. */
  static String appConfig(String annotation, String text) {
    return source("AppConfig", annotation, "@Bean public Msg msg() { return new Msg(\"" + text + "\"); }"
        + "@Bean public Life life() { return new Life(); }"
        + "public String toString() { return \"" + text + "\"; }");
  }

  protected void start(String appConfig, String otherBeans) throws Exception {
    // newFolder fails if the folder already exists, so start can run only once per test.
    classes = tmp.newFolder("classes");
    // OtherConfig is compiled only here, so later changes leave it as it is.
    compile(classes, "jc.AppConfig", appConfig, "jc.OtherConfig", source("OtherConfig", "@Configuration", otherBeans));
    ClassLoader loader = loaderOf(classes);
    // The thread's loader is set too, so lookups through the context class loader also see the jc
    // classes.
    Thread.currentThread().setContextClassLoader(loader);
    ctx = new AnnotationConfigApplicationContext();
    ctx.setClassLoader(loader);
    // The classes are loaded through loader, since they are not on the test's own class path.
    ctx.register(loader.loadClass("jc.AppConfig"), loader.loadClass("jc.OtherConfig"));
    ctx.refresh();
  }

  /** Recompiles AppConfig and lets getBean of the config bean check its class. */
  protected void change(String appConfig) throws Exception {
    // Only AppConfig is recompiled into the same folder, and its class file is made newer.
    compile(classes, "jc.AppConfig", appConfig);
    waitCheckInterval();
    // The greedy regex removes everything through the last `return "` (the one in toString) and
    // the closing `"; }}`; for text "two" only "two" is left, and that is compared with toString
    // of the appConfig bean.
    assertEquals("the class was reloaded", appConfig.replaceAll(".*return \"|\"; }}$", ""), ctx.getBean("appConfig").toString());
  }

  protected Msg msg() {
    return (Msg) ctx.getBean("msg");
  }
}
