/*
 * Unwraps Spring AOP proxies when Spring AOP classes are present, following Advised proxies
 * through static target sources until a non-proxy is reached. It returns null at the first
 * non-static source, and returns the bean unchanged when AOP is unavailable.
 */
package org.zeroturnaround.javarebel.integration.spring.support;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.Advised;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SpringAopUtil {
	private static final boolean ENABLED = isEnabled();

	public static Object unwrapAdvisedBean(Object bean) {
		if (ENABLED) {
			try {
				while (bean instanceof Advised) {
					TargetSource ts = ((Advised) bean).getTargetSource();
					if (ts.isStatic()) {
						bean = ts.getTarget();
					} else {
						return null;
					}
				}
			} catch (Exception e) {
				LoggerFactory.getInstance().error(e);
			}
		}
		return bean;
	}

	private static boolean isEnabled() {
		try {
			// Fails with NoClassDefFoundError when Spring AOP is absent, which disables
			// unwrapping.
			Advised.class.getName();
			return true;
		} catch (NoClassDefFoundError e) {
		}
		return false;
	}
}
