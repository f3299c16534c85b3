package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * A changed message bundle reaches MessageSource.getMessage: the check interval is the cache time
 * of both message sources. The German message has an argument, so its cached MessageFormat must
 * go too.
 */
public class MessageBundleReloadTest extends ReloadTestSupport {

  private FileSystemXmlApplicationContext ctx;

  @After
  public void close() {
    if (ctx != null)
      ctx.close();
  }

  /**
   * The basename is the bundle folder's "messages" (DIR stands for the folder); the folder is on the
   * context's class loader.
   */
  private void editedMessagesAreReturned(Class<?> type, String basename) throws Exception {
    File bundles = tmp.newFolder("bundles");
    File root = write(new File(bundles, "messages.properties"), "greeting=Hello\n");
    File de = write(new File(bundles, "messages_de.properties"), "greeting=Hallo {0}\n");
    // The context finds its MessageSource by the bean name messageSource.
    File xml = write(tmp.newFile("beans.xml"), XmlReloadTest.beans("<bean id='messageSource' class='" + type.getName()
        + "'><property name='basename' value='" + basename.replace("DIR", bundles.getPath()) + "'/></bean>"));
    // Passing refresh=false lets setClassLoader take effect before refresh. With the plain
    // basename "messages", ResourceBundleMessageSource finds the bundle only through this loader.
    ctx = new FileSystemXmlApplicationContext(new String[] { "file:" + xml.getPath() }, false, null);
    ctx.setClassLoader(loaderOf(bundles));
    ctx.refresh();
    assertEquals("Hello", ctx.getMessage("greeting", null, Locale.ROOT));
    // These first calls fill the caches, including the German MessageFormat that has a {0}
    // argument.
    assertEquals("Hallo Welt", ctx.getMessage("greeting", new Object[] { "Welt" }, Locale.GERMAN));

    write(root, "greeting=Hi\n");
    write(de, "greeting=Servus {0}\n");
    waitCheckInterval();

    assertEquals("Hi", ctx.getMessage("greeting", null, Locale.ROOT));
    assertEquals("Servus Welt", ctx.getMessage("greeting", new Object[] { "Welt" }, Locale.GERMAN));
  }

  @Test
  public void resourceBundleMessageSource() throws Exception {
    editedMessagesAreReturned(ResourceBundleMessageSource.class, "messages");
  }

  @Test
  public void reloadableResourceBundleMessageSource() throws Exception {
    // Reads the bundle from a file: location rather than through the class loader.
    editedMessagesAreReturned(ReloadableResourceBundleMessageSource.class, "file:DIR/messages");
  }
}
