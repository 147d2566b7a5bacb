package f4;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Two-way map (like Guava's HashBiMap): keys and values are both unique. put() throws when the
 * value is already bound to another key; forcePut() drops that other entry. inverse() is a live
 * view over the same entries.
 */
public class ViewMap<K, V> {
    private final Map<K, V> forward;
    private final Map<V, K> backward;
    private final ViewMap<V, K> inverse;

    private ViewMap(Map<K, V> forward, Map<V, K> backward, ViewMap<V, K> inverse) {
        this.forward = forward;
        this.backward = backward;
        this.inverse = inverse != null ? inverse : new ViewMap<V, K>(backward, forward, this);
    }

    public static <K, V> ViewMap<K, V> create() {
        return new ViewMap<K, V>(new HashMap<K, V>(), new HashMap<V, K>(), null);
    }

    public ViewMap<V, K> inverse() {
        return inverse;
    }

    public V get(Object key) {
        return forward.get(key);
    }

    public V put(K key, V value) {
        K owner = backward.get(value);
        if (owner != null && !owner.equals(key)) {
            throw new IllegalArgumentException("value already present: " + value);
        }
        return forcePut(key, value);
    }

    public V forcePut(K key, V value) {
        K owner = backward.remove(value);
        if (owner != null && !owner.equals(key)) forward.remove(owner);
        V old = forward.put(key, value);
        if (old != null && !old.equals(value)) backward.remove(old);
        backward.put(value, key);
        return old;
    }

    public V remove(Object key) {
        V old = forward.remove(key);
        if (old != null) backward.remove(old);
        return old;
    }

    public int size() {
        return forward.size();
    }

    public void clear() {
        forward.clear();
        backward.clear();
    }

    public Set<K> keySet() {
        return Collections.unmodifiableSet(forward.keySet());
    }

    public Collection<V> values() {
        return Collections.unmodifiableCollection(forward.values());
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return Collections.unmodifiableSet(forward.entrySet());
    }
}
