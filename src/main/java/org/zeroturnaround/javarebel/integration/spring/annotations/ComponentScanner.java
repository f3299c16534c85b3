/*
 * Replays one XML component-scan element by calling JrBeanDefinitionParser.reparse through
 * reflection. The constructor captures the parser, the element and the parser context, and looks
 * up the JrDefaultListableBeanFactory behind that context. scan does nothing until that factory
 * exists and reports that pre-instantiation of singletons has been called; only then does doScan
 * invoke reparse with the stored element and context, timing the call with a stop watch.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.javarebel.integration.spring.support.DefaultListableBeanFactoryUtil;

public class ComponentScanner {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

  /**
   * Shared by every instance; stays null if the lookup in the static block failed.
   */
  private static Method reparseMethod;

  static {
    try {
      // Resolves JrBeanDefinitionParser.reparse(Element, ParserContext) once, when the class
      // loads. getDeclaredMethod also finds non-public methods.
      reparseMethod = JrBeanDefinitionParser.class.getDeclaredMethod("reparse", new Class[] { Element.class, ParserContext.class });
    } catch (SecurityException e) {
      log.errorEcho(e);
    } catch (NoSuchMethodException e) {
      log.errorEcho(e);
    }
  }

  private JrBeanDefinitionParser beanDefinitionParser;

  private Element element;

  private ParserContext parserContext;

  private JrDefaultListableBeanFactory jrbf;

  public ComponentScanner(JrBeanDefinitionParser beanDefinitionParser, Element element, ParserContext parserContext) {
    this.beanDefinitionParser = beanDefinitionParser;
    this.element = element;
    this.parserContext = parserContext;

    // The cast requires the util to return a JrDefaultListableBeanFactory or null; any other type
    // throws ClassCastException here.
    this.jrbf = (JrDefaultListableBeanFactory) DefaultListableBeanFactoryUtil.getBeanFactory(parserContext);
  }

  public void scan() throws Throwable {
    // Skipped before singletons are pre-instantiated, so no replay runs while the context is still
    // starting.
    if (jrbf == null || !jrbf.isPreInstantiateSingletonsCalled()) return;

    doScan();
  }

  private void doScan() throws Throwable {
    StopWatch sw = log.createStopWatch("ComponentScanner.doScan");
    try {
      reparseMethod.invoke(beanDefinitionParser, new Object[] { element, parserContext });
    } catch (IllegalAccessException e) {
      log.errorEcho(e);
      throw e;
    } catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper so callers see the exception thrown by reparse itself.
      log.errorEcho(e.getTargetException());
      throw e.getTargetException();
    } finally {
      if (sw != null) sw.stop();
    }
  }

}
