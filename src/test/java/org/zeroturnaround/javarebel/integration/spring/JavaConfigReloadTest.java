/*
 * Tests what happens to beans when AppConfig is recompiled during a test, using the start and
 * change helpers of JavaConfigTestSupport. start builds a context on AppConfig and on an
 * OtherConfig that holds the given bean methods. change recompiles AppConfig and waits until the
 * new class is in effect. Instances captured before the change are then compared with those
 * fetched after it, to tell rebuilt beans from kept ones.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * A changed @Configuration class re-runs its @Bean methods.
 */
public class JavaConfigReloadTest extends JavaConfigTestSupport {

  /**
   * Bean methods for OtherConfig: holder takes the msg bean of AppConfig as a parameter, so it
   * depends on the changing class, while other depends on nothing.
   */
  static final String HOLDER = "@Bean public Holder holder(Msg msg) { return new Holder(msg); }"
      + "@Bean public StringBuilder other() { return new StringBuilder(); }";

  @Test
  public void changedBeanMethodRebuildsItsBeansAndTheirDependants() throws Exception {
    // Instances and Life's counters are captured first, so the assertions can tell which beans
    // were rebuilt and how often Life was started and notified.
    start(appConfig("@Configuration", "one"), HOLDER);
    Object other = ctx.getBean("other");
    Holder holder = ctx.getBean(Holder.class);
    Life life = ctx.getBean(Life.class);
    int starts = life.starts, refreshes = life.refreshes;

    change(appConfig("@Configuration", "two"));

    assertEquals("two", msg().text);
    // holder depends on msg, so it is rebuilt and wired to the new msg instance.
    assertNotSame(holder, ctx.getBean(Holder.class));
    assertSame(msg(), ctx.getBean(Holder.class).msg);
    // other has no dependency on AppConfig and keeps its instance.
    assertSame(other, ctx.getBean("other"));
    // Life keeps its instance, yet it is started exactly once more and gets exactly one more
    // ContextRefreshedEvent.
    assertSame(life, ctx.getBean(Life.class));
    assertEquals(starts + 1, life.starts);
    assertEquals(refreshes + 1, life.refreshes);
  }

  @Test
  public void componentWithBeanMethodsIsAConfigurationAndEveryChangeIsApplied() throws Exception {
    // With @Component in place of @Configuration, AppConfig still counts as a configuration
    // because of its @Bean methods; two changes in a row check that each recompile is applied, not
    // only the first.
    start(appConfig("@org.springframework.stereotype.Component", "one"), HOLDER);

    change(appConfig("@org.springframework.stereotype.Component", "two"));
    assertEquals("two", ctx.getBean(Holder.class).msg.text);

    change(appConfig("@org.springframework.stereotype.Component", "three"));
    assertEquals("three", ctx.getBean(Holder.class).msg.text);
  }

  @Test
  public void dependantsInOtherConfigurationsAndInCyclesAreRebuilt() throws Exception {
    // OtherConfig here takes msg through a field, so the configuration bean itself depends on msg;
    // ping takes msg as a parameter, and Ping and Pong reference each other through @Autowired
    // fields, forming a cycle.
    start(appConfig("@Configuration", "one"), "@org.springframework.beans.factory.annotation.Autowired Msg msg;"
        + "@Bean public Holder holder() { return new Holder(msg); }"
        + "@Bean public Ping ping(Msg msg) { return new Ping(msg); }"
        + "@Bean public Pong pong() { return new Pong(); }");
    Pong pong = ctx.getBean(Pong.class);

    change(appConfig("@Configuration", "two"));

    // a configuration that depends on the bean is rebuilt with the beans it built
    assertEquals("two", ((Holder) ctx.getBean("holder")).msg.text);
    Ping ping = ctx.getBean(Ping.class);
    assertEquals("two", ping.msg.text);
    // pong is rebuilt together with ping, and the new pong points back at the new ping, so the
    // cycle is closed again.
    assertNotSame(pong, ping.pong);
    assertSame(ping, ping.pong.ping);
  }
}
