/*
 * Keeps one process-wide map from a key to a concurrent set of values. add creates the set on
 * first use. remove drops the key once its set is empty, so a key is present only while it holds
 * at least one value.
 */
package cool.taomu.framework.cache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的集合缓存：一个键对应一组值。
 */
public class SetCache<T> {

	private static final SetCache<Object> instance = new SetCache<>();

	private final Map<String, Set<T>> cache = new ConcurrentHashMap<>();

	private SetCache() {
	}

	@SuppressWarnings("unchecked")
	public static <T> SetCache<T> getInstance() {
		return (SetCache<T>) instance;
	}

	/**
	 * Gives a copy, empty for an unknown key, so callers may add and remove while they loop.
	 */
	public Set<T> get(String key) {
		return new HashSet<>(cache.getOrDefault(key, Collections.emptySet()));
	}

	public void add(String key, T value) {
		// compute runs atomically per key, so two adds racing on a new key end up sharing one set.
		cache.compute(key, (k, values) -> {
			Set<T> set = (values != null) ? values : ConcurrentHashMap.newKeySet();
			set.add(value);
			return set;
		});
	}

	public void remove(String key, T value) {
		cache.computeIfPresent(key, (k, values) -> {
			values.remove(value);
			return values.isEmpty() ? null : values;
		});
	}
}
