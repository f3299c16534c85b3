/*
 * Finds the reloading bean factory behind an XML parser context by narrowing what the general
 * lookup returns.
 */
package org.springframework.beans;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.zeroturnaround.javarebel.integration.spring.support.DefaultListableBeanFactoryUtil;

public class JrDefaultListableBeanFactoryUtil {

  /**
   * Null when the context's registry is no reloading bean factory.
   */
  public static JrDefaultListableBeanFactory getBeanFactory(ParserContext parserContext) {
    DefaultListableBeanFactory bf = DefaultListableBeanFactoryUtil.getBeanFactory(parserContext);
    // `instanceof` is false for null, so a lookup that found no factory also yields null here
    // instead of failing on the cast.
    return bf instanceof JrDefaultListableBeanFactory ? (JrDefaultListableBeanFactory) bf : null;
  }

}
