// Stand-in for the agent SDK's caching Javassist processor base: this agent keeps no cache of
// patched bytes, so it processes like JavassistClassBytecodeProcessor; subclasses may still name
// the cache key (getCachingPolicy).
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /** What the patched bytes depend on besides the class itself. */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  public static class CachingPolicy {
    private final boolean[] flags;

    private CachingPolicy(boolean[] flags) {
      this.flags = flags;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(flags.clone());
    }
  }
}
