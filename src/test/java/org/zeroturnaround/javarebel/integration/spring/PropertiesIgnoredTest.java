/*
 * Checks that with rebel.spring.ignore_properties set, an edited properties file leaves
 * placeholder values unchanged. An edited XML file is still reloaded, and its placeholders are
 * still resolved. The context handling is borrowed from an instance of PropertiesReloadTest, so
 * close is passed on to that instance.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Runs in its own JVM with rebel.spring.ignore_properties=true (pom.xml, execution
 * "ignore-properties").
 */
public class PropertiesIgnoredTest extends ReloadTestSupport {

  /**
   * Used only for start and its ctx; the files come from this test's own tmp.
   */
  private final PropertiesReloadTest context = new PropertiesReloadTest();

  @After
  public void close() {
    context.close();
  }

  @Test
  public void changedPropertiesDoNotReachPlaceholdersButEditedXmlIsStillResolved() throws Exception {
    // Skipped unless the JVM was started with the property.
    assumeTrue(Boolean.getBoolean("rebel.spring.ignore_properties"));
    File props = write(tmp.newFile("app.properties"), "name=one\n");
    String body = PropertiesReloadTest.configurer(null, PropertySourcesPlaceholderConfigurer.class, props) + XmlReloadTest.greeter("greeter", "${name}");
    File xml = write(tmp.newFile("beans.xml"), XmlReloadTest.beans(body));
    XmlReloadTest.Greeter greeter = context.start(xml);

    write(props, "name=two\n");
    PropertiesReloadTest.reloadAfterPropertiesInterval();
    assertEquals("one", greeter.getName());

    write(xml, XmlReloadTest.beans(body + XmlReloadTest.greeter("other", "x")));
    PropertiesReloadTest.reloadAfterPropertiesInterval();
    // After the XML edit the value must be resolved rather than the raw placeholder; whether it is
    // one or two is not checked.
    assertNotEquals("${name}", greeter.getName());
  }
}
