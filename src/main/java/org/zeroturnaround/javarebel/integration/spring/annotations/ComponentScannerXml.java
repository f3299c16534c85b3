/*
 * Re-parses an XML component-scan element when a rescan is requested. The constructor resolves the
 * JR bean factory and, when rescanning only changed packages is enabled along with resource
 * integration, builds one watcher over the file-system directories behind the base packages.
 * scan() returns early if that watcher reports no change. It also returns early until the
 * factory's reloader has seen singleton pre-instantiation. Otherwise it reparses the element with
 * the saved parser and context.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrDefaultListableBeanFactoryUtil;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.spring.SpringPlugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * The scanner associated with an XML component scan element.
 */
public class ComponentScannerXml implements JrComponentScanner {

  /**
   * A logger.
   */
  private static final Logger jrLogger = LoggerFactory.getLogger("Spring");

  /**
   * The filter used for the directory watcher
   */
  private static final PathFilter filter = new ClassFilePathFilter();


  /**
   * The parser used to re-parse the component scanner XML element.
   */
  private final JrBeanDefinitionParser beanDefinitionParser;

  /**
   * The component scanner XML element.
   */
  private final Element element;

  /**
   * The parser context associated with the XML element.
   */
  private final ParserContext parserContext;

  /**
   * The default list bean factory with JR extensions.
   */
  private final JrDefaultListableBeanFactory jrbf;

  /**
   * A directory watcher, if state watching is enabled.
   */
  private final Watcher watcher;

  public ComponentScannerXml(JrBeanDefinitionParser beanDefinitionParser, Element element,
                             ParserContext parserContext) {
    this.beanDefinitionParser = beanDefinitionParser;
    this.element = element;
    this.parserContext = parserContext;
    this.jrbf = JrDefaultListableBeanFactoryUtil.getBeanFactory(parserContext);
    // A null element or missing base-package attribute leads to a null base package, so no watcher
    // is built and every scan goes on to the factory check.
    Attr basePackageAttr = (element == null ? null : element.getAttributeNode("base-package"));
    String basePackage = (basePackageAttr == null ? null : basePackageAttr.getValue());
    this.watcher = listenForPackageDirectoryFileEvents(basePackage);
    jrLogger.info("New scanner {}", this);
  }

  private Watcher listenForPackageDirectoryFileEvents(String basePackage) {
    // Returns null, meaning "always rescan", when the feature flag is off, resource integration is
    // disabled, the package is empty, or no resource resolves to a directory.
    if (!SpringPlugin.RESCAN_ONLY_CHANGED_PACKAGES || !ResourceIntegrationFactory.getInstance().isEnabled())
      return null;

    if (basePackage == null || basePackage.length() == 0)
      return null;

    Collection resources = getPackageResources(basePackage);
    // Keyed by directory, so a directory reached through several package entries gets a single
    // watcher.
    Map watchers = new HashMap();

    Iterator iterator = resources.iterator();
    while (iterator.hasNext()) {
      URL url = (URL) iterator.next();
      // Non-file URLs, such as entries inside a jar, cannot be watched as directories and are
      // skipped.
      if (!ResourceUtils.isFileURL(url))
        continue;

      File dir = ResourceUtils.getFile(url);
      if (dir.isDirectory() && !watchers.containsKey(dir)) {
        watchers.put(dir, DirWatcher.make(dir, filter));
        jrLogger.info("Start listening directory {} for changes in package {}", dir, basePackage);
      }
    }

    if (watchers.size() == 0)
      return null;
    else
      return MultiWatcher.make(watchers.values());
  }

  public Element getElement() {
    return element;
  }

  public JrBeanDefinitionParser getBeanDefinitionParser() {
    return beanDefinitionParser;
  }

  /**
   * Returns a text form of the element, the tag followed by its attributes, or the scanner itself
   * when there is no element.
   */
  public Object getSpec() {
    if (this.element != null)
      return elementToString();

    return this;
  }

  public void scan() {
    if (watcher != null && !watcher.hasChanged()) {
      jrLogger.info("Skipping re-scanning of {}", this);
      return;
    }

    // Without a JR-aware factory or reloader, or before singleton pre-instantiation has run, a
    // scan does nothing.
    if (jrbf == null || jrbf.getReloader() == null || !jrbf.getReloader().isPreInstantiateSingletonsCalled())
      return;

    StopWatch sw = jrLogger.createStopWatch("ComponentScannerXml.scan");
    // The stopwatch is stopped even if reparse throws; unlike the annotation scanner, exceptions
    // here propagate to the caller.
    try {
      jrLogger.trace("Re-scanning {}", this);
      beanDefinitionParser.reparse(element, parserContext);
    } finally {
      sw.stop();
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("XmlComponentScanner[parser ");
    sb.append(MiscUtil.identityToString(beanDefinitionParser));
    sb.append(" with factory ");
    sb.append(MiscUtil.identityToString(jrbf));
    sb.append(" and context ");
    sb.append(MiscUtil.identityToString(parserContext));
    // elementToString supplies its own leading and trailing spaces, so no separator is added here.
    if (element != null)
      sb.append(elementToString());
    sb.append(" and watching ");
    sb.append(watcher != null);

    return sb.toString();
  }

  private String elementToString() {
    StringBuffer sb = new StringBuffer();

    sb.append(" <");
    sb.append(element.getTagName());

    NamedNodeMap nnm = element.getAttributes();
    // Produces " <tag a1 a2> ", with each non-null attribute written through its own toString.
    for (int i = 0; i < nnm.getLength(); i++) {
      Node n = nnm.item(i);
      if (n != null) {
        sb.append(" ");
        sb.append(n);
      }
    }

    sb.append("> ");

    return sb.toString();
  }

  /**
   * Collects every class-loader resource URL for each listed package. A package can yield several
   * URLs, for example one per classpath directory.
   */
  private static Collection getPackageResources(String basePackage) {
    try {
      Collection result = new ArrayList();

      // base-package may list several packages. For example, "a.b, c.d" is trimmed and looked up
      // as "a/b" and "c/d" (a class loader takes resource names without a leading slash).
      String[] packages = basePackage.split(",");
      for (int i = 0; i < packages.length; i++) {
        String packagePath = packages[i].trim().replace('.', '/');

        // The loader returns URLs from all classpath roots holding that path, not just the first
        // match.
        Enumeration urls = ClassUtils.getDefaultClassLoader().getResources(packagePath);
        while (urls.hasMoreElements())
          result.add(urls.nextElement());
      }

      return result;
    } catch (IOException e) {
      // One IOException discards URLs already gathered for earlier packages, and the empty list is
      // returned.
      jrLogger.warn("Failed to get package resources", e);
    }

    // The shared immutable empty list is fine because the caller only iterates over the result.
    return Collections.EMPTY_LIST;
  }

}
