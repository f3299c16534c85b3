// Stand-in for the agent SDK's reflection helpers: members made accessible; lookups on exactly
// the given class answer null when absent.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {

  /** The value of a static field declared by klass. */
  public static Object getFieldValue(Class klass, String field) {
    try {
      Field f = klass.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(null);
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Cannot read static field " + klass.getName() + "." + field, e);
    }
  }

  /** The value of an instance field declared by the target's class or a superclass. */
  public static Object getFieldValue(Object target, String field) {
    for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
      }
      catch (NoSuchFieldException e) {
        // look in the superclass
      }
      catch (IllegalAccessException e) {
        throw new IllegalArgumentException("Cannot read field " + c.getName() + "." + field, e);
      }
    }
    throw new IllegalArgumentException("No field " + field + " in " + target.getClass().getName());
  }

  public static Method getDeclaredMethod(Class klass, String name, Class[] paramTypes) {
    try {
      Method m = klass.getDeclaredMethod(name, paramTypes);
      m.setAccessible(true);
      return m;
    }
    catch (NoSuchMethodException e) {
      return null;
    }
  }

  public static Constructor getDeclaredConstructor(Class klass, Class[] paramTypes) {
    try {
      Constructor c = klass.getDeclaredConstructor(paramTypes);
      c.setAccessible(true);
      return c;
    }
    catch (NoSuchMethodException e) {
      return null;
    }
  }
}
