/*
 * Runs small Spring Boot applications whose spring.config.location points at a temporary folder.
 * The tests then edit the property or YAML files and check the Environment and the bound
 * AppProperties bean after a wait and a requestCycle. One test drives YamlPropertySourceLoader
 * directly through JrReloadablePropertiesLoader, which Spring's loader class implements only once
 * the plug-in has processed it. Another test counts runs of a CommandLineRunner declared in an
 * imported XML file. Runner.runs is static and never cleared in this code, so the runner test
 * expects only its own entries in it.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.core.io.FileSystemResource;
import org.zeroturnaround.javarebel.integration.spring.annotations.JrReloadablePropertiesLoader;

/**
 * A Spring Boot application follows its changed application properties, and a command-line runner
 * re-created by a reload runs again.
 */
public class SpringBootReloadTest extends ReloadTestSupport {

  /**
   * Bound to the app.* properties, so app.name ends up in name.
   */
  @ConfigurationProperties(prefix = "app")
  public static class AppProperties {
    private String name;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }
  }

  /**
   * Enables binding for AppProperties and registers it as a bean, which the tests fetch by type.
   */
  @Configuration
  @EnableConfigurationProperties(AppProperties.class)
  public static class App {
  }

  public static class Runner implements CommandLineRunner {
    /**
     * Each entry is the run's arguments in Arrays.toString form, such as "[x, a]"; the list is
     * static, so it outlives a replaced runner bean.
     */
    static final List<String> runs = new ArrayList<String>();

    public void run(String... args) {
      runs.add(Arrays.toString(args));
    }
  }

  /**
   * The runner's XML location comes from the runner.xml command-line property, resolved as a
   * placeholder.
   */
  @Configuration
  @ImportResource("${runner.xml}")
  public static class RunnerApp {
  }

  private ConfigurableApplicationContext ctx;

  @After
  public void close() {
    if (ctx != null)
      ctx.close();
  }

  private void run(Class<?> source, String... args) {
    SpringApplication app = new SpringApplication(source);
    // No web environment, so no server is started.
    app.setWebEnvironment(false);
    app.setBannerMode(Banner.Mode.OFF);
    ctx = app.run(args);
  }

  private static String location(File config) {
    // The trailing slash makes Boot treat the location as a folder and look for the application
    // files inside it.
    return "--spring.config.location=file:" + config.getPath() + "/";
  }

  @Test
  public void changedValueReachesEnvironmentAndBoundBean() throws Exception {
    File config = tmp.newFolder("config");
    File file = write(new File(config, "application.properties"), "app.name=one\n");
    run(App.class, location(config));
    assertEquals("one", ctx.getBean(AppProperties.class).getName());

    write(file, "app.name=two\n");
    waitCheckInterval();
    requestCycle();

    // the bean first: a read of the environment would re-read the file by itself
    assertEquals("two", ctx.getBean(AppProperties.class).getName());
    assertEquals("two", ctx.getEnvironment().getProperty("app.name"));
  }

  @Test
  public void profileFileIsReadAgainFromItself() throws Exception {
    File config = tmp.newFolder("config");
    write(new File(config, "application.properties"), "app.name=one\n");
    File dev = write(new File(config, "application-dev.properties"), "app.name=dev-one\n");
    // one loader reads both files, the base one last
    run(App.class, location(config), "--spring.profiles.active=dev");

    // Only the profile file changes.
    write(dev, "app.name=dev-two\n");
    waitCheckInterval();
    requestCycle();

    assertEquals("dev-two", ctx.getBean(AppProperties.class).getName());
  }

  @Test
  public void fileWithUnchangedTimestampIsNotReadAgain() throws Exception {
    File config = tmp.newFolder("config");
    File file = write(new File(config, "application.properties"), "app.name=one\n");
    run(App.class, location(config));

    // The content changes but the old timestamp is put back, so a check by modification time sees
    // no change and the old value stays.
    long time = file.lastModified();
    write(file, "app.name=two\n");
    file.setLastModified(time);
    waitCheckInterval();
    requestCycle();

    assertEquals("one", ctx.getEnvironment().getProperty("app.name"));
  }

  static String yaml(String name) {
    // Two YAML documents: the default one with app.name set to the name, and a dev-profile one
    // with dev- in front of it; for example, yaml("one") gives one and dev-one.
    return "app:\n  name: " + name + "\n---\nspring:\n  profiles: dev\napp:\n  name: dev-" + name + "\n";
  }

  /**
   * On Boot 1.5 the YAML loader's result is not wrapped (its load calls no getObject), but the
   * processor still applies: __reload reads the file again for the profile the loader was given.
   */
  @Test
  public void yamlLoaderReadsItsFileAgainForTheSameProfile() throws Exception {
    File yml = write(tmp.newFile("application.yml"), yaml("one"));
    // Two loaders, one for each profile, so each keeps its own arguments for __reload.
    YamlPropertySourceLoader loader = new YamlPropertySourceLoader();
    YamlPropertySourceLoader devLoader = new YamlPropertySourceLoader();
    // The third argument is the profile; null reads the documents that have no profile.
    assertEquals("one", loader.load("default", new FileSystemResource(yml), null).getProperty("app.name"));
    assertEquals("dev-one", devLoader.load("dev", new FileSystemResource(yml), "dev").getProperty("app.name"));

    // No wait is needed: __reload is called directly, not through the throttled check.
    write(yml, yaml("two"));

    // Each loader reads the file again with the profile it was first given: the default loader
    // yields two and the dev loader dev-two.
    assertEquals("two", ((JrReloadablePropertiesLoader) loader).__reload().getProperty("app.name"));
    assertEquals("dev-two", ((JrReloadablePropertiesLoader) devLoader).__reload().getProperty("app.name"));
  }

  @Test
  public void recreatedCommandLineRunnerRunsAgainWithTheOriginalArguments() throws Exception {
    File xml = write(tmp.newFile("runner.xml"), XmlReloadTest.beans("<bean class='" + Runner.class.getName() + "'/>"));
    // The XML location is passed as a command-line property so that ${runner.xml} resolves; "a" is
    // an extra argument the runner must see again.
    String[] args = { "--runner.xml=file:" + xml.getPath(), "a" };
    run(RunnerApp.class, args);
    // One run at startup, with the full argument array.
    assertEquals(Arrays.asList(Arrays.toString(args)), Runner.runs);

    // an anonymous bean is replaced on each read of its file
    write(xml, XmlReloadTest.beans("<bean class='" + Runner.class.getName() + "'/>"));
    waitCheckInterval();
    requestCycle();

    // The re-created runner runs a second time with the arguments the application was started
    // with, so the list holds two equal entries.
    assertEquals(Arrays.asList(Arrays.toString(args), Arrays.toString(args)), Runner.runs);
  }
}
