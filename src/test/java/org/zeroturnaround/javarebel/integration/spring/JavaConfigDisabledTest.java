package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import org.junit.Test;

/**
 * With -Drebel.spring.javaconfig=false (read once, so this runs in its own JVM: see pom.xml) a
 * changed @Configuration class is reloaded but its @Bean methods are not run again.
 */
public class JavaConfigDisabledTest extends JavaConfigTestSupport {

  @Test
  public void changeIsNotApplied() throws Exception {
    // The flag is read once per JVM, so a run without the property skips this test rather than
    // failing it.
    assumeFalse("needs -Drebel.spring.javaconfig=false", SpringPlugin.RELOAD_JAVACONFIG);
    start(appConfig("@Configuration", "one"), "");

    change(appConfig("@Configuration", "two"));

    // change() already proved the new class is loaded, so "one" here means only the @Bean methods
    // were not re-run.
    assertEquals("one", msg().text);
  }
}
