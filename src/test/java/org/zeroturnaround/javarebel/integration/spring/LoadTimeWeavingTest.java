/*
 * Checks that class file transformers registered through Spring's load-time weaving are applied by
 * the agent, both when a class is first loaded and when it is reloaded. Each test compiles
 * ltw.Greeter into a temporary folder and loads it through a fresh URLClassLoader. It then calls
 * get through Supplier and checks whether Weaver turned "plain" into "WOVEN", and how often Weaver
 * ran. springAgent runs before any test, so Spring's InstrumentationSavingAgent holds the agent's
 * Instrumentation before a context looks for it. The last test checks the class loaders that
 * Spring creates to load classes on their own.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableLoadTimeWeaving;
import org.springframework.instrument.InstrumentationSavingAgent;
import org.springframework.instrument.classloading.LoadTimeWeaver;
import org.springframework.instrument.classloading.SimpleInstrumentableClassLoader;
import org.springframework.instrument.classloading.WeavingTransformer;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.host.Agent;

/**
 * Spring's class file transformers reach the classes through the agent, on load and on reload.
 */
public class LoadTimeWeavingTest extends ReloadTestSupport {

  /**
   * Weaves "plain" into "WOVEN" in the one class it knows by its internal name.
   */
  static class Weaver implements ClassFileTransformer {
    /**
     * Counts only calls that matched Greeter, so a test can tell a woven load from a woven reload.
     */
    int runs;

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
      // Returning null tells the caller the class bytes are left unchanged, as
      // ClassFileTransformer specifies.
      if (!"ltw/Greeter".equals(className))
        return null;
      runs++;
      // ISO-8859-1 maps each byte to one char and back, so all other bytes survive the round trip;
      // "plain" and "WOVEN" are both five characters long, so the string constant keeps a valid
      // length.
      return new String(bytes, StandardCharsets.ISO_8859_1).replace("plain", "WOVEN").getBytes(StandardCharsets.ISO_8859_1);
    }
  }

  /**
   * An empty configuration whose only job is to make the context register a LoadTimeWeaver bean.
   */
  @Configuration
  @EnableLoadTimeWeaving
  public static class WeavingConfig {
  }

  private AnnotationConfigApplicationContext ctx;
  /**
   * JUnit makes a new instance for each test, so runs starts at zero in every test.
   */
  private final Weaver weaver = new Weaver();
  /** The agent holds its processors weakly. */
  private WeavingTransformer transformer;

  /**
   * Runs once before all tests, so the Instrumentation is saved before any context needs it.
   */
  @BeforeClass
  public static void springAgent() {
    // what -javaagent:spring-instrument.jar does next to the agent
    InstrumentationSavingAgent.premain("", Agent.getInstrumentation());
  }

  @After
  public void close() {
    if (ctx != null)
      ctx.close();
  }

  /**
   * Each call compiles Greeter for the given version into the same folder, so a second call gives
   * the reloader a newer class file for a class that is already loaded.
   */
  private File greeter(String version) throws Exception {
    // A fixed folder rather than newFolder, because the second call must overwrite the first one's
    // class file.
    File classes = new File(tmp.getRoot(), "classes");
    compile(classes, "ltw.Greeter", "package ltw; public class Greeter implements java.util.function.Supplier<String> {"
        + " public String get() { return \"" + version + " plain\"; } }");
    return classes;
  }

  private static Object greet(Class<?> c) throws Exception {
    // Greeter has a public no-argument constructor and implements Supplier, so it can be created
    // and called in the same way whichever loader defined it.
    return ((Supplier<?>) c.getDeclaredConstructor().newInstance()).get();
  }

  @Test
  public void contextWeaverTransformsLoadedAndReloadedClasses() throws Exception {
    File classes = greeter("v1");
    ClassLoader loader = loaderOf(classes);
    ctx = new AnnotationConfigApplicationContext();
    ctx.setClassLoader(loader);
    ctx.register(WeavingConfig.class);
    ctx.refresh();
    // The transformer is added after refresh but before Greeter is loaded, so even the first load
    // is woven.
    ctx.getBean(LoadTimeWeaver.class).addTransformer(weaver);

    Class<?> greeter = loader.loadClass("ltw.Greeter");
    assertEquals("v1 WOVEN", greet(greeter));
    assertEquals(1, weaver.runs);
    // A second loader over the same folder is not covered by the context's weaver, so its copy of
    // Greeter stays plain.
    assertEquals("v1 plain", greet(loaderOf(classes).loadClass("ltw.Greeter")));

    greeter("v2");
    // checkAndReload finds the newer class file and reloads the class in place; the same Class
    // object then answers v2, woven again, which is the weaver's second run.
    assertTrue(ReloaderFactory.getInstance().checkAndReload(greeter));
    assertEquals("v2 WOVEN", greet(greeter));
    assertEquals(2, weaver.runs);
  }

  @Test
  public void weavingTransformerTransformsClassesOfItsLoader() throws Exception {
    File classes = greeter("v1");
    ClassLoader loader = loaderOf(classes);
    // A WeavingTransformer used alone, without a context, and tied to loader; it is stored in a
    // field so it stays reachable for the whole test.
    transformer = new WeavingTransformer(loader);
    transformer.addTransformer(weaver);

    Class<?> greeter = loader.loadClass("ltw.Greeter");
    assertEquals("v1 WOVEN", greet(greeter));
    assertEquals("v1 plain", greet(loaderOf(classes).loadClass("ltw.Greeter")));

    greeter("v2");
    assertTrue(ReloaderFactory.getInstance().checkAndReload(greeter));
    assertEquals("v2 WOVEN", greet(greeter));
    // One run on the first load and one on the reload.
    assertEquals(2, weaver.runs);
  }

  @Test
  public void overridingLoadersLeaveTheAgentsClassesToTheirParent() throws Exception {
    File classes = greeter("v1");
    ClassLoader loader = loaderOf(classes);
    ctx = new AnnotationConfigApplicationContext();
    ctx.setClassLoader(loader);
    ctx.register(WeavingConfig.class);
    ctx.refresh();
    // Two overriding loaders: the weaver's throwaway loader, and a SimpleInstrumentableClassLoader
    // over the application's loader.
    ClassLoader[] overriding = { ctx.getBean(LoadTimeWeaver.class).getThrowawayClassLoader(), new SimpleInstrumentableClassLoader(loader) };

    for (ClassLoader l : overriding) {
      // The agent's API and the plug-in's classes must come from the parent, so each overriding
      // loader returns the very Class objects the test uses.
      assertSame(IntegrationFactory.class, l.loadClass(IntegrationFactory.class.getName()));
      assertSame(SpringPlugin.class, l.loadClass(SpringPlugin.class.getName()));
      // Application classes, by contrast, are defined by the overriding loader itself.
      Class<?> own = l.loadClass("ltw.Greeter");
      assertNotSame(loader.loadClass("ltw.Greeter"), own);
      assertSame(l, own.getClassLoader());
      // Each overriding loader also acts as a ClassResourceSource, and its resource for Greeter is
      // matched to the class file in the folder by modification time.
      assertEquals(new File(classes, "ltw/Greeter.class").lastModified(), ((ClassResourceSource) l).getClassResource("ltw.Greeter").lastModified());
    }
  }
}
