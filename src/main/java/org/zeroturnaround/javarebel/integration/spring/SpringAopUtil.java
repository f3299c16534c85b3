package org.zeroturnaround.javarebel.integration.spring;

import org.springframework.aop.framework.Advised;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SpringAopUtil {

  /**
   * Evaluated once at class load. It is false when Spring AOP's Advised is not on the classpath.
   */
  private static final boolean ENABLED = isEnabled();

  /**
   * Unwraps the bean.
   *
   * @param bean
   *            Bean instance
   * @return Unwrapped bean instance. If the bean is not wrapped (default
   *         scenario) then returns the original bean instance.
   */
  public static Object unwrapAdvisedBean(Object bean) {
    if (ENABLED) {
      // When Spring AOP is used, then the bean instance can be a proxy.
      try {
        // If the bean is wrapped in AOP proxy then the target object can be
        // retrieved
        while (bean instanceof Advised) {
          bean = ((Advised) bean).getTargetSource().getTarget();
        }
      } catch (Exception e) {
        LoggerFactory.getInstance().error(e);
      }
    }
    return bean;
  }

  private static boolean isEnabled() {
    try {
      // Checking if Spring AOP is used
      return Advised.class.getName() != null;
    } catch (NoClassDefFoundError e) {
      // If a class in Spring classpath is missing then disable the
      // functionality of this bean
      return false;
    }
  }
}
