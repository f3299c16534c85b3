/*
 * Tests agent hooks on Spring beyond plain beans: RMI exporting, bean factory post-processors,
 * method validation, the creation monitor marker, resource lookup and Velocity. Most tests write
 * an XML file with start or by hand, build a FileSystemXmlApplicationContext over it, then edit
 * the file or recompile a class and check the context afterwards. close closes any context and
 * unexports the RMI registry that a test left behind.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintViolationException;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.springframework.beans.JrBeanPostProcessor;
import org.springframework.beans.JrGenericApplicationContext;
import org.springframework.beans.JrScannedGenericBeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.ui.velocity.VelocityEngineFactory;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * The processors of application contexts, post-processors, remoting, resources and Velocity.
 */
public class ContextProcessorsTest extends ReloadTestSupport {

  public interface Greeting {
    /**
     * The remote interface the RMI test exports and calls.
     */
    String greet();
  }

  public static class Hello implements Greeting {
    public String greet() {
      return "hello";
    }
  }

  /** Sockets on the loopback address only. */
  public static class Loopback implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {
    /**
     * The host argument is ignored; every client socket goes to the loopback address.
     */
    public Socket createSocket(String host, int port) throws IOException {
      return new Socket(InetAddress.getLoopbackAddress(), port);
    }

    public ServerSocket createServerSocket(int port) throws IOException {
      // Binds only on loopback with a backlog of 50.
      return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }
  }

  /**
   * Counts its runs; the instance with failOnRerun set throws if that same instance is run a
   * second time.
   */
  public static class Rerun implements JrBeanFactoryPostProcessor {
    public int runs;
    public boolean failOnRerun;

    public void postProcessBeanFactory(ConfigurableListableBeanFactory bf) {
      // Pre-increment means the first run leaves runs at 1 and passes; any later run throws when
      // failOnRerun is set.
      if (++runs > 1 && failOnRerun)
        throw new IllegalStateException("rerun");
    }

    public void setFailOnRerun(boolean failOnRerun) {
      this.failOnRerun = failOnRerun;
    }
  }

  /**
   * A plain post-processor, expected to have run exactly once even after a reload.
   */
  public static class Once implements BeanFactoryPostProcessor {
    public int runs;

    public void postProcessBeanFactory(ConfigurableListableBeanFactory bf) {
      runs++;
    }
  }

  /**
   * Name of the creation monitor marker checked through MonitorUtil.isActive.
   */
  private static final String CREATED = "created_through_appcontext";
  private FileSystemXmlApplicationContext ctx;
  private Registry registry;

  @After
  public void close() throws Exception {
    if (ctx != null)
      ctx.close();
    if (registry != null)
      UnicastRemoteObject.unexportObject(registry, true);
  }

  private File start(String body) throws Exception {
    File xml = write(tmp.newFile("beans.xml"), beans(body));
    // The single-path constructor refreshes at once, so the context is ready when start returns.
    ctx = new FileSystemXmlApplicationContext("file:" + xml.getPath());
    return xml;
  }

  private static String beans(String body) {
    // Adds the p namespace to the shared wrapper so properties can be written as attributes.
    return XmlReloadTest.beans(body).replace("<beans ", "<beans xmlns:p='http://www.springframework.org/schema/p' ");
  }

  @Test
  public void rmiExportedServiceStaysExportedAcrossDefinitionReload() throws Exception {
    int port;
    // Binds port 0 to get a free port and closes it, so the registry can take that port next.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    // The registry uses loopback sockets on both sides.
    registry = LocateRegistry.createRegistry(port, new Loopback(), new Loopback());
    String body = "<bean id='loopback' class='" + Loopback.class.getName() + "'/><bean id='hello' class='" + Hello.class.getName() + "'/>"
        + "<bean class='" + RmiServiceExporter.class.getName() + "' p:serviceName='hello' p:service-ref='hello' p:registryPort='" + port
        + "' p:serviceInterface='" + Greeting.class.getName() + "' p:registryClientSocketFactory-ref='loopback' p:clientSocketFactory-ref='loopback'/>";
    File xml = start(body);
    RmiServiceExporter before = ctx.getBean(RmiServiceExporter.class);
    RmiProxyFactoryBean client = new RmiProxyFactoryBean();
    client.setServiceUrl("rmi://127.0.0.1:" + port + "/hello");
    client.setServiceInterface(Greeting.class);
    client.setRegistryClientSocketFactory(new Loopback());
    client.afterPropertiesSet();
    Greeting greeting = (Greeting) client.getObject();
    assertEquals("hello", greeting.greet());

    // The appended comment changes the file without changing any bean, which is enough to make the
    // XML reload.
    write(xml, beans(body + "<!-- edited -->"));
    waitCheckInterval();
    requestCycle();

    // The reload made a new exporter, yet the stub fetched before still answers below.
    assertNotSame(before, ctx.getBean(RmiServiceExporter.class));
    assertEquals("hello", greeting.greet());
    // The old exporter is destroyed only after the context closes.
    ctx.close();
    before.destroy();
  }

  @Test
  public void registeredPostProcessorsRunAgainOnReload() throws Exception {
    start("<bean class='" + Rerun.class.getName() + "' p:failOnRerun='true'/><bean id='rerun' class='" + Rerun.class.getName() + "'/>"
        + "<bean class='" + Once.class.getName() + "'/>");
    Rerun rerun = (Rerun) ctx.getBean("rerun");
    int runs = rerun.runs;

    waitCheckInterval();
    requestCycle();

    // Exactly one more run of the named instance after the reload cycle.
    assertEquals(runs + 1, rerun.runs);
    assertEquals(1, ctx.getBean(Once.class).runs);
  }

  static String calc(String annotation) {
    return "package v; " + annotation + " public class Calc { public int half(@javax.validation.constraints.Min(0) int x) { return x / 2; } }";
  }

  /**
   * Returns the result, or the class of the exception thrown inside half, so either can be
   * compared with assertEquals.
   */
  private Object half(int x) throws Exception {
    Object calc = ctx.getBean("calc");
    try {
      return calc.getClass().getMethod("half", int.class).invoke(calc, x);
    }
    catch (InvocationTargetException e) {
      return e.getCause().getClass();
    }
  }

  @Test
  public void beanIsMadeAgainWhenMethodValidationStartsOrStopsApplyingToItsClass() throws Exception {
    File classes = tmp.newFolder("classes");
    compile(classes, "v.Calc", calc(""));
    ClassLoader loader = loaderOf(classes);
    // Passing false delays the refresh until the test loader is set.
    ctx = new FileSystemXmlApplicationContext(new String[] { "file:" + write(tmp.newFile("beans.xml"), beans("<bean class='" + MethodValidationPostProcessor.class.getName()
        + "'/><bean id='calc' class='v.Calc'/><bean id='hello' class='" + Hello.class.getName() + "'/>")).getPath() }, false);
    ctx.setClassLoader(loader);
    ctx.refresh();
    Object hello = ctx.getBean("hello");
    // Without @Validated nothing checks the argument: -4 / 2 gives -2.
    assertEquals(-2, half(-4));

    compile(classes, "v.Calc", calc("@org.springframework.validation.annotation.Validated"));
    // After adding @Validated the calc bean is made again with validation, so -4 fails and 2 gives
    // 1.
    assertTrue(ReloaderFactory.getInstance().checkAndReload(loader.loadClass("v.Calc")));
    assertEquals(ConstraintViolationException.class, half(-4));
    assertEquals(1, half(2));

    compile(classes, "v.Calc", calc(""));
    // Removing the annotation again makes a bean without validation, while the unrelated hello
    // bean keeps its instance.
    assertTrue(ReloaderFactory.getInstance().checkAndReload(loader.loadClass("v.Calc")));
    assertEquals(-2, half(-4));
    assertSame(hello, ctx.getBean("hello"));
  }

  @Test
  public void contextsLeaveTheCreationMonitorAndCarryTheirMarkers() throws Exception {
    // Records for each load whether the marker was active at that moment.
    final List<Boolean> loading = new ArrayList<Boolean>();
    File xml = write(tmp.newFile("beans.xml"), beans(""));
    FileSystemXmlApplicationContext refreshable = new FileSystemXmlApplicationContext(new String[] { "file:" + xml.getPath() }, false) {
      protected void loadBeanDefinitions(DefaultListableBeanFactory bf) throws IOException {
        loading.add(MonitorUtil.isActive(CREATED));
        // The second refresh fails while loading, to check that the marker is cleared on failure
        // too.
        if (loading.size() > 1)
          throw new IOException("broken");
        super.loadBeanDefinitions(bf);
      }
    };
    refreshable.refresh();
    // The marker is cleared after a successful refresh, and below after a failed one.
    assertFalse(MonitorUtil.isActive(CREATED));
    try {
      refreshable.refresh();
      fail();
    }
    catch (RuntimeException e) {
      assertFalse(MonitorUtil.isActive(CREATED));
    }
    // Both loads, the good one and the broken one, ran with the marker active.
    assertEquals("[true, true]", loading.toString());

    // An AnnotationConfigApplicationContext is expected to be a JrGenericApplicationContext.
    assertTrue(new AnnotationConfigApplicationContext() instanceof JrGenericApplicationContext);
    assertFalse(MonitorUtil.isActive(CREATED));
    try {
      // The anonymous subclass throws during construction, and the marker must still be cleared
      // after that exception.
      new GenericApplicationContext() {
        protected ResourcePatternResolver getResourcePatternResolver() {
          throw new IllegalStateException("broken");
        }
      };
      fail();
    }
    catch (IllegalStateException e) {
      assertFalse(MonitorUtil.isActive(CREATED));
    }
    // Spring's scanned definition and method validation types are expected to carry the agent's
    // marker types.
    assertTrue(JrScannedGenericBeanDefinition.class.isAssignableFrom(ScannedGenericBeanDefinition.class));
    assertTrue(JrBeanPostProcessor.class.isAssignableFrom(MethodValidationPostProcessor.class));
  }

  @Test
  public void resourceTheAgentAddsHidesItsClassPathCopy() throws Exception {
    // Both roots get res/a.xml and res/dir, but only own gets b.xml.
    final File own = tmp.newFolder("own"), added = tmp.newFolder("added");
    for (File root : new File[] { own, added }) {
      write(new File(root, "res/a.xml"), root.getName());
      new File(root, "res/dir").mkdirs();
    }
    write(new File(own, "res/b.xml"), "own");
    PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loaderOf(own)) {
      public Resource[] getResources(String pattern) throws IOException {
        // For "classpath*:res/" alone, the result is own's root plus the added res folder, as it
        // would be with the agent's folder on the class path.
        Resource[] roots = super.getResources(pattern);
        if (!pattern.equals("classpath*:res/"))
          return roots;
        // as the agent adds its own folder to the class path
        return new Resource[] { roots[0], new UrlResource(new File(added, "res").toURI()) };
      }
    };

    List<String> found = new ArrayList<String>();
    for (Resource r : resolver.getResources("classpath*:res/*"))
      found.add(r.getFile().getParentFile().getParentFile().getName() + ":" + r.getFilename());
    Collections.sort(found);
    // a.xml appears once, from added, so the added copy hides own's; dir appears from both roots,
    // and b.xml exists only in own.
    assertEquals("[added:a.xml, added:dir, own:b.xml, own:dir]", found.toString());
  }

  @Test
  public void velocityFindsItsTemplatesOutsideAWebContext() throws Exception {
    File templates = tmp.newFolder("templates");
    write(new File(templates, "hello.vm"), "Hello $name");
    VelocityEngineFactory factory = new VelocityEngineFactory();
    // A file URI with no web context around it; the engine must still find the template there.
    factory.setResourceLoaderPath(templates.toURI().toString());
    assertTrue(factory.createVelocityEngine().resourceExists("hello.vm"));
  }
}
