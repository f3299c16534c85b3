package org.zeroturnaround.javarebel.integration.spring.annotations;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * A component-scan parser that can parse its element again (ComponentScanBeanDefinitionParserCBP).
 */
public interface JrBeanDefinitionParser {

  /**
   * Parses the same element again with the given context and returns the parser's result.
   */
  BeanDefinition reparse(Element element, ParserContext parserContext);

}
