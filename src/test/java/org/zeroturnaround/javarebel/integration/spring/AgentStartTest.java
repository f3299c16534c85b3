/*
 * Launches child JVMs with this test JVM's `-javaagent` argument and checks the log output. One
 * child runs a Spring XML context and an annotation context; another runs a plain main without
 * Spring's jars. A third check, in process, confirms that an annotation context's bean factory has
 * a reloader.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The plug-in starts under the agent, patches Spring's classes and gives each bean factory its
 * reloader; without Spring it stays inactive.
 */
public class AgentStartTest extends ReloadTestSupport {

  @Configuration
  public static class Config {
    @Bean
    public StringBuilder text() {
      // Its `toString` is `"annotated"`, which the launched program prints and the test looks for.
      return new StringBuilder("annotated");
    }
  }

  /**
   * Starts an XML and an annotation context.
   */
  public static class SpringMain {
    public static void main(String[] args) {
      FileSystemXmlApplicationContext xml = new FileSystemXmlApplicationContext("file:" + args[0]);
      AnnotationConfigApplicationContext annotated = new AnnotationConfigApplicationContext(Config.class);
      // Prints both contexts' beans on one line, so a single assertion proves both started and
      // resolved their beans.
      System.out.println("beans: " + xml.getBean("greeter").getClass().getSimpleName() + " " + annotated.getBean("text"));
    }
  }

  public static class PlainMain {
    public static void main(String[] args) {
      System.out.println("application ran");
    }
  }

  /**
   * Command: java from this JVM's home, the same agent argument, `java.lang` opened to unnamed
   * modules, info logging, then classpath, main class and the extra arguments.
   */
  private static String run(String classPath, Class<?> main, String... args) throws Exception {
    String agent = null;
    // If several `-javaagent` arguments exist, the last one is used.
    for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
      if (arg.startsWith("-javaagent:"))
        agent = arg;
    List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        agent, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Drebel.log=info", "-cp", classPath, main.getName()));
    command.addAll(Arrays.asList(args));
    // stderr is merged into stdout, so logged errors and stack traces appear in the returned text.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The `\A` delimiter makes `next()` return the whole stream as one token; reading fully before
    // `waitFor` keeps the child from blocking on a full output pipe.
    String output = new Scanner(process.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
    process.waitFor();
    return output;
  }

  @Test
  public void springApplicationRunsThroughTheProcessors() throws Exception {
    File xml = write(tmp.newFile("beans.xml"), XmlReloadTest.beans(XmlReloadTest.greeter("greeter", "x")));
    String output = run(System.getProperty("java.class.path"), SpringMain.class, xml.getPath());

    assertTrue(output, output.contains("Spring Bean Plugin (spring_plugin) plug-in initialised"));
    assertTrue(output, output.contains("Processed org.springframework.beans.factory.support.DefaultListableBeanFactory"));
    assertTrue(output, output.contains("Processed org.springframework.context.annotation.ConfigurationClassPostProcessor"));
    assertTrue(output, output.contains("beans: Greeter annotated"));
    // Any log line containing `"failed"` or `"Exception"` fails the test, whatever its cause.
    assertFalse(output, output.contains("failed"));
    assertFalse(output, output.contains("Exception"));
  }

  @Test
  public void withoutSpringThePluginIsInactive() throws Exception {
    // Only the project's own compiled classes are on the classpath, so Spring cannot be found and
    // the plug-in should report itself inactive.
    String classPath = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
    String output = run(classPath, PlainMain.class);

    assertTrue(output, output.contains("plug-in inactive"));
    assertTrue(output, output.contains("application ran"));
  }

  @Test
  public void everyBeanFactoryGetsItsReloader() {
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Config.class);
    // The cast alone fails unless the context's factory implements the reloading factory type.
    assertNotNull(((JrDefaultListableBeanFactory) ctx.getBeanFactory()).getReloader());
    ctx.close();
  }
}
