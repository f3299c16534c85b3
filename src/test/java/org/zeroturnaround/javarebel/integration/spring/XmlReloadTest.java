/*
 * Starts a Spring context from a temporary XML file built by beans() and greeter(), rewrites that
 * file, and then checks the beans after waitCheckInterval() and, in most tests, requestCycle().
 * The static Greeter.created counter is shared by every test in the JVM, so a test compares the
 * counter with a value it read earlier. close() then shuts the context after each test.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * A changed Spring XML file is read again and the running beans follow it.
 */
public class XmlReloadTest extends ReloadTestSupport {

  public static class Greeter {
    /**
     * Counts every Greeter ever constructed, across all tests, so only differences from an earlier
     * reading are meaningful.
     */
    public static int created;
    private String name;

    public Greeter() {
      created++;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * Set only by start(); it stays null if a test fails before that call, which close() allows for.
   */
  private FileSystemXmlApplicationContext ctx;

  @After
  public void close() {
    if (ctx != null)
      ctx.close();
  }

  static String beans(String body) {
    return "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd'>"
        + body + "</beans>";
  }

  /**
   * A null id gives a bean without an id, which Spring names after its class plus "#0", "#1" and
   * so on. For example, greeter(null, "x") names the bean XmlReloadTest$Greeter#0 with its package
   * prefix.
   */
  static String greeter(String id, String name) {
    return "<bean " + (id == null ? "" : "id='" + id + "' ") + "class='" + Greeter.class.getName() + "'><property name='name' value='" + name + "'/></bean>";
  }

  private File start(String body) throws Exception {
    File xml = write(tmp.newFile("beans.xml"), beans(body));
    // The "file:" prefix makes Spring read the path as a file URL.
    ctx = new FileSystemXmlApplicationContext("file:" + xml.getPath());
    return xml;
  }

  private Greeter greeter(String name) {
    return (Greeter) ctx.getBean(name);
  }

  @Test
  public void changedPropertyValueReachesTheSameSingleton() throws Exception {
    File xml = start(greeter("greeter", "World"));
    Greeter before = greeter("greeter");
    assertEquals("World", before.getName());

    write(xml, beans(greeter("greeter", "Reloaded")));
    waitCheckInterval();
    ctx.containsBeanDefinition("greeter");

    // assertSame shows that the new property value was applied to the existing singleton and that
    // no new instance replaced it.
    assertSame(before, greeter("greeter"));
    assertEquals("Reloaded", before.getName());
  }

  @Test
  public void addedSingletonIsCreatedAndAnonymousBeanIsReplaced() throws Exception {
    File xml = start(greeter("greeter", "a") + greeter(null, "anonymous"));
    int created = Greeter.created;

    // The rewrite keeps "greeter" unchanged, changes the anonymous bean's value and adds the
    // "added" bean.
    write(xml, beans(greeter("greeter", "a") + greeter(null, "anonymous2") + greeter("added", "new")));
    waitCheckInterval();
    requestCycle();

    assertTrue(ctx.getBeanFactory().containsSingleton("added"));
    assertEquals("new", greeter("added").getName());
    String[] names = ctx.getBeanNamesForType(Greeter.class);
    // The three names are "greeter", the one anonymous bean and "added". The old anonymous bean
    // must not remain next to the new one.
    assertEquals(3, names.length);
    assertEquals("anonymous2", greeter(Greeter.class.getName() + "#0").getName());
    // Two new instances are expected: one for "added" and one for the changed anonymous bean. The
    // unchanged "greeter" is not created again.
    assertEquals(created + 2, Greeter.created);
  }

  @Test
  public void importedFileIsMonitored() throws Exception {
    File other = write(tmp.newFile("other.xml"), beans(greeter("imported", "one")));
    // Spring resolves the import relative to beans.xml, so other.xml must lie in the same
    // temporary folder. Later only other.xml is edited.
    start("<import resource='other.xml'/>");
    assertEquals("one", greeter("imported").getName());

    write(other, beans(greeter("imported", "two")));
    waitCheckInterval();
    requestCycle();

    assertEquals("two", greeter("imported").getName());
  }

  @Test
  public void invalidEditKeepsBeansAndNextValidEditIsPickedUp() throws Exception {
    File xml = start(greeter("greeter", "valid"));

    // Dropping the closing tag leaves XML that cannot be parsed. The beans must then keep "valid".
    write(xml, beans(greeter("greeter", "broken")).replace("</beans>", ""));
    waitCheckInterval();
    requestCycle();
    assertEquals("valid", greeter("greeter").getName());

    write(xml, beans(greeter("greeter", "fixed")));
    waitCheckInterval();
    requestCycle();
    assertEquals("fixed", greeter("greeter").getName());
  }

  @Test
  public void unchangedFileIsNotReadAgain() throws Exception {
    start(greeter("greeter", "same"));
    Greeter before = greeter("greeter");
    // This name is set only in code. If the unchanged file were read again, the property would go
    // back to "same".
    before.setName("changed in code");

    waitCheckInterval();
    requestCycle();

    assertEquals("changed in code", before.getName());
  }
}
