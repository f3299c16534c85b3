// Stand-in for the agent SDK's weak identity map: keys held weakly and compared by identity
// (null keys are not supported); entries of collected keys disappear.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V> {
  private final Map<Key<K>, V> map = new HashMap<Key<K>, V>();
  private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

  private static final class Key<K> extends WeakReference<K> {
    private final int hash;

    Key(K key, ReferenceQueue<K> queue) {
      super(key, queue);
      hash = System.identityHashCode(key);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      Object k = get();
      return o instanceof Key && k != null && k == ((Key<?>) o).get();
    }
  }

  private void expunge() {
    for (Object k; (k = queue.poll()) != null;) map.remove(k);
  }

  public int size() {
    expunge();
    return map.size();
  }

  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key<Object>(key, null));
  }

  public V get(Object key) {
    expunge();
    return map.get(new Key<Object>(key, null));
  }

  public V put(K key, V value) {
    expunge();
    return map.put(new Key<K>(key, queue), value);
  }

  public V remove(Object key) {
    expunge();
    return map.remove(new Key<Object>(key, null));
  }

  public void clear() {
    map.clear();
    while (queue.poll() != null) {
    }
  }

  /** Iterates over a snapshot of the live entries; Iterator.remove removes from this map. */
  public Set<Entry<K, V>> entrySet() {
    return new AbstractSet<Entry<K, V>>() {
      public int size() {
        return WeakIdentityHashMap.this.size();
      }

      public Iterator<Entry<K, V>> iterator() {
        expunge();
        final List<Entry<K, V>> live = new ArrayList<Entry<K, V>>();
        for (Entry<Key<K>, V> e : map.entrySet()) {
          K k = e.getKey().get();
          if (k != null) live.add(new SimpleEntry<K, V>(k, e.getValue()));
        }
        final Iterator<Entry<K, V>> it = live.iterator();
        return new Iterator<Entry<K, V>>() {
          private Entry<K, V> last;

          public boolean hasNext() {
            return it.hasNext();
          }

          public Entry<K, V> next() {
            return last = it.next();
          }

          public void remove() {
            it.remove();
            WeakIdentityHashMap.this.remove(last.getKey());
          }
        };
      }
    };
  }
}
