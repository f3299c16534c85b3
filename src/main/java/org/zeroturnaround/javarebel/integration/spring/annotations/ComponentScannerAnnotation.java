/*
 * Re-runs an annotation-driven component scan by reflection. It loads Spring's
 * ComponentScanAnnotationParser class by name and calls its declared "parse" method on the stored
 * parser with the stored spec. Any failure is logged and not rethrown.
 */
package org.zeroturnaround.javarebel.integration.spring.annotations;

import java.lang.reflect.Method;

import org.springframework.beans.JrComponentScanner;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class ComponentScannerAnnotation implements JrComponentScanner {
  
  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Spring");
  
  private final Object parser;
  private final Object spec;
  private final String declaringClass;

  public ComponentScannerAnnotation(Object parser, Object spec, String declaringClass) {
    this.parser = parser;
    this.spec = spec;
    this.declaringClass = declaringClass;
  }
  
  public Object getSpec() {
    return spec;
  }
  
  public void scan() {
    try {
      Class parserClass = Class.forName("org.springframework.context.annotation.ComponentScanAnnotationParser");
      Method[] methods = parserClass.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
        Method m = methods[i];
        // Made accessible before the name check, so a non-public parse method can still be
        // invoked.
        m.setAccessible(true);
        if ("parse".equals(m.getName())) {
          Object[] values;
          // The two-parameter overload also receives the declaring class name; a parse method with
          // any other parameter count gets the spec alone.
          if(m.getParameterTypes().length == 2) {
            values = new Object[] {spec, declaringClass};
          } else {
            values = new Object[] {spec};
          }
          StopWatch sw = LOG.createStopWatch("ComponentScannerAnnotation.scan");
          try {
            m.invoke(parser, values);
          } finally {
            sw.stop();
          }
          // Only the first method named "parse" in the order getDeclaredMethods returns runs; if
          // none is found, nothing happens.
          return;
        }
      }
    } catch (Exception e) {
      // Catches a missing class as well as an invocation failure; either way the scan is skipped
      // and the error is logged.
      LOG.errorTrace(e);
    }
  }

}
