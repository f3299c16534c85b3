/*
 * Builds FileSystemXmlApplicationContexts from XML files that declare a placeholder configurer and
 * a greeter bean whose name is ${name}. The tests then edit the properties file or the
 * configurer's XML and check the name of the running singleton. Each edit is followed by a wait
 * and requestCycle, which does what the agent does around an HTTP request. start, configurer and
 * reloadAfterPropertiesInterval are also used by PropertiesIgnoredTest.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * A changed properties file reaches the ${...} placeholders of running beans.
 */
public class PropertiesReloadTest extends ReloadTestSupport {

  private FileSystemXmlApplicationContext ctx;

  @After
  public void close() {
    if (ctx != null)
      ctx.close();
  }

  static String configurer(String id, Class<?> type, File location) {
    // For example, configurer("conf", PropertyPlaceholderConfigurer.class, f) gives a bean with
    // id='conf' whose location is "file:" followed by f's path; with a null id the bean stays
    // anonymous.
    return "<bean " + (id == null ? "" : "id='" + id + "' ") + "class='" + type.getName() + "'><property name='location' value='file:" + location.getPath() + "'/></bean>";
  }

  /**
   * A context of the XML files, and its singleton 'greeter'.
   */
  XmlReloadTest.Greeter start(File... xmls) {
    // Each file becomes a file: location, in the given order.
    String[] locations = new String[xmls.length];
    for (int i = 0; i < xmls.length; i++)
      locations[i] = "file:" + xmls[i].getPath();
    // This constructor refreshes the context at once, so the greeter is already built when it is
    // fetched.
    ctx = new FileSystemXmlApplicationContext(locations);
    return (XmlReloadTest.Greeter) ctx.getBean("greeter");
  }

  /**
   * Lets the throttle of PropertyResourceConfigurerWrapper (2 s between checks of a configurer's
   * files) pass, then runs a request.
   */
  static void reloadAfterPropertiesInterval() throws InterruptedException {
    // 2100 ms is the 2 s throttle plus 100 ms of margin.
    Thread.sleep(2100);
    requestCycle();
  }

  /**
   * The same check for either configurer type: after the edit and the throttled reload, the
   * singleton fetched before the edit must hold the new value.
   */
  private void changedValueReachesSingleton(Class<?> type) throws Exception {
    File props = write(tmp.newFile("app.properties"), "name=one\n");
    XmlReloadTest.Greeter greeter = start(write(tmp.newFile("beans.xml"),
        XmlReloadTest.beans(configurer(null, type, props) + XmlReloadTest.greeter("greeter", "${name}"))));
    assertEquals("one", greeter.getName());

    write(props, "name=two\n");
    reloadAfterPropertiesInterval();

    assertEquals("two", greeter.getName());
  }

  @Test
  public void changedValueReachesSingletonWithPropertyPlaceholderConfigurer() throws Exception {
    changedValueReachesSingleton(PropertyPlaceholderConfigurer.class);
  }

  @Test
  public void changedValueReachesSingletonWithPropertySourcesPlaceholderConfigurer() throws Exception {
    changedValueReachesSingleton(PropertySourcesPlaceholderConfigurer.class);
  }

  /**
   * Requests every second: the 2 s throttle must count from the last check, not from the last
   * call. The re-read of the configurer's own XML must keep the configurer Spring applied.
   */
  @Test
  public void everyEditArrivesWhileRequestsKeepComing() throws Exception {
    File props = write(tmp.newFile("app.properties"), "name=one\n");
    XmlReloadTest.Greeter greeter = start(write(tmp.newFile("beans.xml"),
        XmlReloadTest.beans(configurer(null, PropertySourcesPlaceholderConfigurer.class, props) + XmlReloadTest.greeter("greeter", "${name}"))));

    // Each value gets three request cycles, each after a wait of at least 1.1 s; together they
    // span more than 2 s, so a check falls due after the edit.
    for (String value : new String[] { "two", "three" }) {
      write(props, "name=" + value + "\n");
      for (int i = 0; i < 3; i++) {
        waitCheckInterval();
        requestCycle();
      }
      assertEquals(value, greeter.getName());
    }
  }

  @Test
  public void changedConfigurerDefinitionRereadsEveryXml() throws Exception {
    File a = write(tmp.newFile("a.properties"), "name=one\n");
    File b = write(tmp.newFile("b.properties"), "name=two\n");
    // The configurer sits in its own XML file, apart from the greeter's file.
    File config = write(tmp.newFile("config.xml"), XmlReloadTest.beans(configurer("conf", PropertyPlaceholderConfigurer.class, a)));
    XmlReloadTest.Greeter greeter = start(config, write(tmp.newFile("beans.xml"), XmlReloadTest.beans(XmlReloadTest.greeter("greeter", "${name}"))));
    assertEquals("one", greeter.getName());

    // Only config.xml changes, pointing the configurer at b; the greeter's file is untouched, yet
    // its bean must get the value from b.
    write(config, XmlReloadTest.beans(configurer("conf", PropertyPlaceholderConfigurer.class, b)));
    waitCheckInterval();
    requestCycle();

    assertEquals("two", greeter.getName());
  }
}
