/*
 * Compiles @Component classes into a temporary folder and starts a context that scans package app,
 * either through the XML component-scan element or through @ComponentScan. A test then adds,
 * changes or corrupts class files and calls change or the same steps by hand, waiting out the
 * check interval and running a request cycle. After that it checks which beans the context holds.
 * addedComponentBecomesBean is the shared check run after each test's own setup, and it needs ctx
 * and loader already set.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultBeanNameGenerator;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Classes added or changed in a component-scanned package folder become beans without a restart.
 */
public class ComponentScanReloadTest extends ReloadTestSupport {

  /**
   * Spring makes one per parse of the scan element that names it.
   */
  public static class CountingNameGenerator extends AnnotationBeanNameGenerator {
    /**
     * Static and never reset, so the test compares counts taken before and after a change rather
     * than absolute values.
     */
    static int created;

    public CountingNameGenerator() {
      created++;
    }
  }

  /**
   * Put back in close after the context is closed.
   */
  private final ClassLoader original = Thread.currentThread().getContextClassLoader();
  private AbstractApplicationContext ctx;
  private ClassLoader loader;
  private File classes;

  @After
  public void close() {
    if (ctx != null)
      ctx.close();
    Thread.currentThread().setContextClassLoader(original);
  }

  private static String component(String pkg, String name, String body) {
    return "package " + pkg + "; @org.springframework.stereotype.Component public class " + name + " {" + body + "}";
  }

  /**
   * Compiles app.A and the given classes.
   */
  private void compileA(String... namesAndSources) throws Exception {
    classes = tmp.newFolder("classes");
    // A is always compiled, and its toString returns "1" so a later version can differ.
    compile(classes, "app.A", component("app", "A", "public String toString() { return \"1\"; }"));
    // Skips the second compile when no extra classes are given.
    if (namesAndSources.length > 0)
      compile(classes, namesAndSources);
    loader = loaderOf(classes);
    Thread.currentThread().setContextClassLoader(loader);
  }

  private static String beans(String body) {
    return "<beans xmlns='http://www.springframework.org/schema/beans'"
        + " xmlns:context='http://www.springframework.org/schema/context' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
        + " http://www.springframework.org/schema/context http://www.springframework.org/schema/context/spring-context.xsd'>"
        + body + "</beans>";
  }

  private File startXml(String body) throws Exception {
    File xml = write(tmp.newFile("beans.xml"), beans(body));
    // Passing false delays the refresh until the test loader is set on the context.
    ctx = new FileSystemXmlApplicationContext(new String[] { "file:" + xml.getPath() }, false);
    ctx.setClassLoader(loader);
    ctx.refresh();
    return xml;
  }

  private void change(String name, String source) throws Exception {
    compile(classes, name, source);
    // Waiting out the check interval and then running a request cycle gives the agent the chance
    // to see the new class file.
    waitCheckInterval();
    requestCycle();
  }

  private void addedComponentBecomesBean() throws Exception {
    Object a = ctx.getBean("a");

    change("app.B", component("app", "B", ""));

    // The new class gets the default name "b", and lookup by name and by type return one instance.
    assertSame(ctx.getBean("b"), ctx.getBean(loader.loadClass("app.B")));
    // Adding B must not recreate the existing A.
    assertSame(a, ctx.getBean("a"));
  }

  @Test
  public void addedComponentBecomesBeanWithXmlElement() throws Exception {
    compileA();
    startXml("<context:component-scan base-package='app'/>");
    addedComponentBecomesBean();
  }

  @Test
  public void addedComponentBecomesBeanWithComponentScanAnnotation() throws Exception {
    compileA("cfg.Config", "package cfg; @org.springframework.context.annotation.Configuration"
        + " @org.springframework.context.annotation.ComponentScan(\"app\") public class Config {}");
    AnnotationConfigApplicationContext actx = new AnnotationConfigApplicationContext();
    ctx = actx;
    actx.setClassLoader(loader);
    actx.register(loader.loadClass("cfg.Config"));
    actx.refresh();
    addedComponentBecomesBean();
  }

  @Test
  public void unreadableClassFileDoesNotStopLaterScans() throws Exception {
    compileA();
    startXml("<context:component-scan base-package='app'/>");
    // Bytes that are not a class sit under a class file name; the scan run by this cycle must
    // survive them, and the file is deleted before the next scan.
    write(new File(classes, "app/Broken.class"), "not a class");
    waitCheckInterval();
    requestCycle();
    new File(classes, "app/Broken.class").delete();

    addedComponentBecomesBean();
  }

  @Test
  public void scannedBeanKeepsNameAndInstanceAndUnchangedPackageIsSkipped() throws Exception {
    compileA("other.C", component("other", "C", ""));
    String scans = "<context:component-scan base-package='app' name-generator='" + DefaultBeanNameGenerator.class.getName() + "'/>"
        + "<context:component-scan base-package='other' name-generator='" + CountingNameGenerator.class.getName() + "'/>";
    File xml = startXml(scans);
    // DefaultBeanNameGenerator names a bean by class name plus "#0".
    Object a = ctx.getBean("app.A#0");
    // Count after the startup parse of both scan elements.
    int otherParses = CountingNameGenerator.created;

    change("app.A", component("app", "A", "public String toString() { return \"2\"; }"));

    // A still has exactly one bean under the same name and the same instance after its class
    // changed.
    assertArrayEquals(new String[] { "app.A#0" }, ctx.getBeanNamesForType(loader.loadClass("app.A")));
    assertSame(a, ctx.getBean("app.A#0"));
    // Package other did not change, so its scan element is not parsed again and no new generator
    // is made.
    assertEquals(otherParses, CountingNameGenerator.created);

    // re-reading the XML drops the beans it generated names for, not those of its scans
    write(xml, beans(scans + "<bean id='x' class='java.lang.Object'/>"));
    waitCheckInterval();
    requestCycle();

    // The XML now holds one more bean, yet A keeps its instance.
    assertSame(a, ctx.getBean("app.A#0"));
  }
}
