package org.zeroturnaround.javarebel.integration.spring;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

/**
 * Files, classes compiled at run time and waits for the tests, which run under the stand-in agent.
 */
public abstract class ReloadTestSupport {

  /**
   * Read once, when the class is loaded.
   */
  protected static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the file and makes it newer than any earlier version, as an edit would.
   */
  protected static File write(File file, String content) throws IOException {
    long previous = file.exists() ? file.lastModified() : 0;
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    // Coarse file-system timestamps could give an edit the same time as the version before it. For
    // example, a previous time of 10 000 ms and a current time of 10 500 ms gives 12 000 ms.
    file.setLastModified(Math.max(System.currentTimeMillis(), previous + 2000));
    return file;
  }

  /**
   * Compiles the sources (class name, source, ...) into the folder for Java 8, making the class
   * files it writes newer than any earlier one.
   */
  protected static void compile(File classes, String... namesAndSources) throws IOException {
    // Sources go to a separate temp folder, so only class files land in the classes folder.
    File src = Files.createTempDirectory("src").toFile();
    // Putting the classes folder on the class path lets a lone recompiled AppConfig resolve
    // classes compiled earlier.
    List<String> args = new ArrayList<String>(Arrays.asList("--release", "8", "-nowarn", "-d", classes.getPath(),
        "-cp", classes.getPath() + File.pathSeparator + System.getProperty("java.class.path")));
    for (int i = 0; i < namesAndSources.length; i += 2) {
      args.add(write(new File(src, namesAndSources[i].replace('.', '/') + ".java"), namesAndSources[i + 1]).getPath());
    }
    // Taken before compiling, so the files javac writes can be told apart from those it left
    // alone.
    Map<File, Long> before = times(classes, new HashMap<File, Long>());
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (javac.run(null, null, null, args.toArray(new String[0])) != 0)
      throw new IllegalStateException("compilation failed");
    long time = System.currentTimeMillis();
    for (Long t : before.values())
      time = Math.max(time, t + 2000);
    for (Map.Entry<File, Long> written : times(classes, new HashMap<File, Long>()).entrySet())
      if (!written.getValue().equals(before.get(written.getKey())))
        written.getKey().setLastModified(time);
  }

  private static Map<File, Long> times(File dir, Map<File, Long> result) {
    File[] files = dir.listFiles();
    // listFiles returns null for a missing folder, which gives an empty map.
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isDirectory())
        times(files[i], result);
      else
        result.put(files[i], files[i].lastModified());
    }
    return result;
  }

  /**
   * A loader over the classes folder, as an application's own classes would be loaded.
   */
  protected static ClassLoader loaderOf(File classes) throws IOException {
    // The parent is the test's loader, so Msg, Holder and the agent's classes are shared, not
    // loaded again.
    return new URLClassLoader(new URL[] { classes.toURI().toURL() }, ReloadTestSupport.class.getClassLoader());
  }

  /**
   * Lets the throttle intervals of the plug-in pass: the check interval, and the reloader's own
   * second between two checks.
   */
  protected static void waitCheckInterval() throws InterruptedException {
    // This waits at least 1 s plus a 100 ms margin. With a check interval of 0 it is 1100 ms, and
    // with 3000 it is 3100 ms.
    Thread.sleep(Math.max(CHECK_INTERVAL, 1000) + 100);
  }

  /**
   * What the agent does around each HTTP request.
   */
  protected static void requestCycle() {
    RequestIntegrationFactory.getInstance().fireRequestCycle();
  }

}
