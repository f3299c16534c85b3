package org.zeroturnaround.javarebel.integration.spring.boot;

import java.lang.reflect.Method;

import org.springframework.beans.JrBeanCreationListener;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Listener that processes CommandLineRunner beans on bean reload. It executes
 * their run method with the original command line arguments via reflection.
 *
 *
 */
public class JrRunCmdLineOnReload implements JrBeanCreationListener {

  private static Logger log = LoggerFactory.getLogger("Spring-Boot");

  private String[] args;
  private Class clazz;

  public JrRunCmdLineOnReload(String[] args) {
    this.args = args;
    try {
      clazz = Class.forName("org.springframework.boot.CommandLineRunner");
    } catch (ClassNotFoundException e) {
      log.error(e);
    }
  }

  @Override
  public boolean isApplicable(Object bean) {
    return clazz.isAssignableFrom(bean.getClass());
  }

  @Override
  public void process(Object bean, DefaultListableBeanFactory factory) {
    try {
      // The public run(String[]), declared on the bean's class or inherited.
      Method m = bean.getClass().getMethod("run", String[].class);
      m.setAccessible(true);
      // The array is wrapped so invoke passes it as the single String[] argument instead of
      // spreading it as varargs.
      m.invoke(bean, new Object[] {args});
    } catch (final Exception ex) {
      log.error(new IllegalStateException("Failed to execute CommandLineRunner", ex));
      log.errorEcho("Failed to execute CommandLineRunner '" + bean + "'");
    }
  }

  @Override
  public Logger getLogger() {
    return log;
  }

}
