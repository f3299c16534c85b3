package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A Spring Boot 1.1 application follows its changed application.yml. Runs in its own surefire
 * execution with spring-boot 1.1.12 in place of 1.5.22 (see pom.xml), so it uses only API both have
 * (also in the application and bean it borrows from SpringBootReloadTest).
 */
public class SpringBoot11YamlReloadTest extends ReloadTestSupport {

  private ConfigurableApplicationContext ctx;

  @After
  public void close() {
    if (ctx != null)
      ctx.close();
  }

  /**
   * Writes the YAML as config/application.yml in a new folder and starts the borrowed App on it.
   * The location goes after the given arguments.
   */
  private File start(String yaml, String... args) throws Exception {
    File config = tmp.newFolder("config");
    File file = write(new File(config, "application.yml"), yaml);
    SpringApplication app = new SpringApplication(SpringBootReloadTest.App.class);
    app.setWebEnvironment(false);
    String[] all = Arrays.copyOf(args, args.length + 1);
    // The trailing slash makes the location a folder to search, e.g. file:/tmp/x/config/ rather
    // than a file named config.
    all[args.length] = "--spring.config.location=file:" + config.getPath() + "/";
    ctx = app.run(all);
    return file;
  }

  @Test
  public void changedYamlValueReachesEnvironmentAndBoundBean() throws Exception {
    File file = start("app:\n  name: one\n");
    assertEquals("one", ctx.getBean(SpringBootReloadTest.AppProperties.class).getName());

    write(file, "app:\n  name: two\n");
    waitCheckInterval();
    requestCycle();

    // the bean first: a read of the environment would re-read the file by itself
    assertEquals("two", ctx.getBean(SpringBootReloadTest.AppProperties.class).getName());
    assertEquals("two", ctx.getEnvironment().getProperty("app.name"));
  }

  /**
   * One loader reads the file for the default documents and then for the profile's.
   */
  @Test
  public void defaultDocumentsAreReadAgainWithoutTheProfile() throws Exception {
    File file = start("x: one\n---\nspring:\n  profiles: dev\napp:\n  name: dev-one\n", "--spring.profiles.active=dev");

    write(file, "x: two\n---\nspring:\n  profiles: dev\napp:\n  name: dev-two\n");
    waitCheckInterval();
    requestCycle();

    assertEquals("dev-two", ctx.getBean(SpringBootReloadTest.AppProperties.class).getName());
    // x exists only in the default document, so this shows the defaults were read again, not just
    // the dev one.
    assertEquals("two", ctx.getEnvironment().getProperty("x"));
  }
}
