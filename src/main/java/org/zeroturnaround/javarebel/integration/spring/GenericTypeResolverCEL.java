/*
 * Evicts the class named in any class event from a shared map, logging at trace level only when an
 * entry was actually removed.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class GenericTypeResolverCEL implements ClassEventListener {
    private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix("Spring");
    
    /**
     * Held by reference, so removals are visible to every other holder of this map.
     */
    private final Map cache;

    public GenericTypeResolverCEL(Map cache) {
        this.cache = cache;
    }

    public void onClassEvent(int event, Class klass) {
        // The event type is ignored; a null result means no entry existed, so nothing is logged.
        Object value = cache.remove(klass);
        if (value != null) {
            jrLogger.trace("Class {} removed from GenericTypeResolver.typeVariableCache", klass.getName());
        }
    }
    
    public int priority() {
        return PRIORITY_CORE + 9950;
    }
}
