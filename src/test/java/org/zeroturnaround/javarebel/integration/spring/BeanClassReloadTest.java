/*
 * Compiles small bean classes into a temporary folder and starts an annotation-config context over
 * them with the same class loader. It then recompiles a class with new annotations and checks what
 * the reloader does: existing singletons are re-injected in place, and proxies are reconfigured
 * through their target. It also checks that skipped types are left alone, that factory products
 * are only autowired, and that several Spring caches forget the old class. Each test calls start,
 * registers beans with define, refreshes the context and then recompiles; reload forces the check
 * the agent would otherwise make on the next use of the class.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.objenesis.ObjenesisStd;
import org.springmodules.validation.bean.conf.loader.annotation.AnnotationBeanValidationConfigurationLoader;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * A changed bean class is reloaded; its singletons are re-injected and Spring's caches drop it.
 */
public class BeanClassReloadTest extends ReloadTestSupport {

  /**
   * Pasted in front of a setter by service() to make that setter autowired in a recompiled
   * version.
   */
  static final String AUTOWIRED = "@org.springframework.beans.factory.annotation.Autowired";

  /** Supplies its dep; toString is its name. Only the annotations differ between versions. */
  static String service(String onDep, String onName) {
    // With two empty strings the class has no annotations, so Spring sets dep and name only from
    // property values in the definition.
    return "package bc; public class Service implements java.util.function.Supplier<Object> {"
        + " private Object dep; private String name;"
        + onDep + " public void setDep(Dep dep) { this.dep = dep; }"
        + onName + " public void setName(String name) { this.name = name; }"
        + " public Object get() { return dep; } public String toString() { return name; } }";
  }

  /**
   * Has no link to Service, so reloading it shows whether Service beans are touched; the version
   * text makes each compiled source differ.
   */
  static String other(String version) {
    return "package bc; public class Other { public String toString() { return \"" + version + "\"; } }";
  }

  /** Counts the calls of initApplicationContext. */
  static final String AWARE = "package bc; public class Aware extends org.springframework.context.support.ApplicationObjectSupport {"
      + " private int inits; protected void initApplicationContext() { inits++; } public String toString() { return \"\" + inits; } }";

  /**
   * Saved before start replaces the thread's context loader, so close can put it back.
   */
  private final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
  private File classes;
  private ClassLoader loader;
  private AnnotationConfigApplicationContext ctx;
  // the reloader holds these weakly
  private final Set<Object> changed = new HashSet<Object>();
  /**
   * Adds the classes of every event to changed, so a test can check which reloads were announced.
   */
  private final JrBeanEventListener listener = new JrBeanEventListener() {
    public void beansMayHaveChanged(BeanChangeEvent event) {
      changed.addAll(event.classes);
    }
  };
  /**
   * The same instance fills its parameter-name cache and is later read reflectively in
   * cachesDropTheReloadedClass.
   */
  private final LocalVariableTableParameterNameDiscoverer names = new LocalVariableTableParameterNameDiscoverer();

  @After
  public void close() {
    // Runs even when a test fails before ctx is set, so no later test inherits the temporary
    // loader.
    Thread.currentThread().setContextClassLoader(contextLoader);
    if (ctx != null)
      ctx.close();
  }

  /** Compiles Dep, Service (no annotations) and the extra sources, and starts a context over them. */
  private void start(String... sources) throws Exception {
    classes = tmp.newFolder("classes");
    // Holds name and source pairs: Dep and Service take the first four slots, then the caller's
    // pairs follow; start("bc.Other", src) gives six entries.
    String[] all = new String[sources.length + 4];
    System.arraycopy(new String[] { "bc.Dep", "package bc; public class Dep {}", "bc.Service", service("", "") }, 0, all, 0, 4);
    System.arraycopy(sources, 0, all, 4, sources.length);
    compile(classes, all);
    loader = loaderOf(classes);
    // Set so that code looking classes up through the thread's context loader also finds the bc
    // classes.
    Thread.currentThread().setContextClassLoader(loader);
    ctx = new AnnotationConfigApplicationContext();
    ctx.setClassLoader(loader);
    // Every test gets a dep bean for the recompiled setters to be autowired with.
    ctx.registerBeanDefinition("dep", new RootBeanDefinition("bc.Dep"));
  }

  /**
   * Properties come as alternating name and value; ("name", "defined") adds one property value,
   * and an odd count fails on properties[i + 1].
   */
  private RootBeanDefinition define(String name, String className, String... properties) {
    RootBeanDefinition bd = new RootBeanDefinition(className);
    for (int i = 0; i < properties.length; i += 2)
      bd.getPropertyValues().add(properties[i], properties[i + 1]);
    ctx.registerBeanDefinition(name, bd);
    // Returned so a caller can change the definition further, as setScope does for proto.
    return bd;
  }

  private Supplier<?> bean(String name) {
    // Every bean read this way is a compiled class implementing Supplier, whose get returns its
    // dep.
    return (Supplier<?>) ctx.getBean(name);
  }

  private Class<?> type(String name) throws ClassNotFoundException {
    // Passing false loads the class through the test loader without running its static
    // initialisation.
    return Class.forName(name, false, loader);
  }

  /** What the agent does on the next use of the class. */
  private void reload(String className) throws Exception {
    // The assertion makes a test fail if the reloader finds nothing new to load, for example when
    // the class file was not changed.
    assertTrue(ReloaderFactory.getInstance().checkAndReload(type(className)));
  }

  private static Field field(Class<?> declaring, String name) throws Exception {
    // setAccessible lets the cache tests read private static and instance fields of Spring
    // classes.
    Field f = declaring.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  @Test
  public void changedBeanClassIsReinjectedOnNextGetBean() throws Exception {
    start();
    define("service", "bc.Service");
    ctx.refresh();
    Supplier<?> service = bean("service");
    // Without annotations and without a dep property, nothing is injected at first.
    assertNull(service.get());

    compile(classes, "bc.Service", service(AUTOWIRED, "@org.springframework.beans.factory.annotation.Value(\"reloaded\")"));

    // No reload call is made here: the getBean itself must notice the recompiled class and
    // reconfigure the same instance.
    assertSame(service, bean("service"));
    assertSame(ctx.getBean("dep"), service.get());
    assertEquals("reloaded", service.toString());
  }

  @Test
  public void proxiedBeanIsReconfiguredThroughItsTargetAndOnlyForItsOwnClass() throws Exception {
    start("bc.Other", other("1"));
    define("service", "bc.Service", "name", "defined");
    define("proxies", BeanNameAutoProxyCreator.class.getName(), "beanNames", "service");
    ctx.refresh();
    Supplier<?> proxy = bean("service");
    // The raw Service behind the AOP proxy; setting its name in code bypasses the bean definition.
    Object target = ((Advised) proxy).getTargetSource().getTarget();
    target.getClass().getMethod("setName", String.class).invoke(target, "set in code");
    // Registered only now, so changed records just the two reloads below.
    JrBeanReloader.addSpringBeanEventListener(listener);
    // Loads Other once so the reloader has a loaded version to compare the recompiled class
    // against.
    type("bc.Other");

    compile(classes, "bc.Other", other("2"));
    reload("bc.Other");
    // Reloading an unrelated class must leave the proxied target alone, so the name set in code
    // survives.
    assertEquals("set in code", proxy.toString());

    compile(classes, "bc.Service", service(AUTOWIRED, ""));
    reload("bc.Service");
    assertSame(ctx.getBean("dep"), proxy.get());
    // After Service itself reloads, the definition's property is applied to the target again,
    // replacing the value set in code.
    assertEquals("defined", proxy.toString());
    assertTrue(changed.contains(type("bc.Other")) && changed.contains(type("bc.Service")));
  }

  @Test
  public void skippedTypesAreLeftAndFactoryProductsAreOnlyAutowired() throws Exception {
    // Product extends Service, so it inherits the setters; the factory hands out a Product that is
    // not a defined bean of its own.
    start("bc.Product", "package bc; public class Product extends Service {}",
        "bc.Factory", "package bc; public class Factory implements org.springframework.beans.factory.FactoryBean<Object> {"
        + " public void setName(String name) {} public Object getObject() { return new Product(); }"
        + " public Class<?> getObjectType() { return Product.class; } public boolean isSingleton() { return true; } }");
    define("service", "bc.Service");
    define("factory", "bc.Factory", "name", "of the factory");
    ctx.refresh();
    Supplier<?> product = bean("factory");
    compile(classes, "bc.Service", service(AUTOWIRED, ""));

    // Removed in finally so the skip list does not leak into other tests.
    JrBeanReloader.BEAN_TYPES_NOT_TO_RELOAD.add("bc.Service");
    try {
      reload("bc.Service");
    } finally {
      JrBeanReloader.BEAN_TYPES_NOT_TO_RELOAD.remove("bc.Service");
    }
    // Service was skipped, so the existing bean still has no dep.
    assertNull(bean("service").get());
    assertSame(ctx.getBean("dep"), product.get());
    // The factory's name property belongs to the factory, not the product, so the product is
    // autowired but its name stays null.
    assertNull(product.toString());
  }

  @Test
  public void cachesDropTheReloadedClass() throws Exception {
    // Proto is Service's source with every "Service" replaced by "Proto", with @Resource on
    // setDep, and it is defined with prototype scope.
    start("bc.Aware", AWARE, "bc.Proto", service("@javax.annotation.Resource", "").replace("Service", "Proto"));
    define("service", "bc.Service");
    define("aware", "bc.Aware");
    define("proto", "bc.Proto").setScope("prototype");
    ctx.refresh();
    Supplier<?> service = bean("service");
    // With @Resource the prototype is injected even before any reload.
    assertNotNull(bean("proto").get());
    Class<?> serviceClass = type("bc.Service");
    // This call and the next fill two Spring caches keyed by the Service class.
    GenericTypeResolver.getTypeVariableMap(serviceClass);
    names.getParameterNames(serviceClass.getMethod("setName", String.class));
    // its constructor needs spring-web and its other dependencies, so it is made without one
    Object validation = new ObjenesisStd().newInstance(AnnotationBeanValidationConfigurationLoader.class);
    // Filled by hand with the Service class as key, then set into the loader's private map.
    Map<Class<?>, Object> configurations = new HashMap<Class<?>, Object>();
    configurations.put(serviceClass, null);
    field(AnnotationBeanValidationConfigurationLoader.class, "configurationByClass").set(validation, configurations);
    // The three caches that must drop serviceClass once the class is reloaded.
    Map<?, ?>[] caches = {
        (Map<?, ?>) field(GenericTypeResolver.class, "typeVariableCache").get(null),
        (Map<?, ?>) field(LocalVariableTableParameterNameDiscoverer.class, "parameterNamesCache").get(names),
        configurations };
    for (Map<?, ?> cache : caches)
      assertTrue(cache.containsKey(serviceClass));

    // Aware is compiled again together with the new Service, and both are reloaded below.
    compile(classes, "bc.Service", service("@javax.annotation.Resource", ""), "bc.Aware", AWARE);
    reload("bc.Service");
    reload("bc.Aware");
    ((ClassEventListener) validation).onClassEvent(1, serviceClass);

    // The recompiled Service now has @Resource on setDep, so the old instance receives dep.
    assertSame(ctx.getBean("dep"), service.get());
    assertNotNull(bean("proto").get());
    // initApplicationContext ran once at refresh and once more after Aware was reloaded, so the
    // count reads "2".
    assertEquals("2", ctx.getBean("aware").toString());
    for (Map<?, ?> cache : caches)
      assertFalse(cache.containsKey(serviceClass));
  }
}
