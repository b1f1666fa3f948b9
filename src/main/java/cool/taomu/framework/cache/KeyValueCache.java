/*
 * Holds one process-wide map from string keys to values, reached through getInstance. store and
 * remove act on a single key. get also accepts a key containing *, and then it scans every entry
 * instead of doing one lookup.
 */
package cool.taomu.framework.cache;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * 内存中的键值缓存，保存对象本身（会话中带有在线的 ChannelHandlerContext）。
 */
public class KeyValueCache {

	private static final KeyValueCache instance = new KeyValueCache();

	private final Map<String, Serializable> cache = new ConcurrentHashMap<>();

	private KeyValueCache() {
	}

	public static KeyValueCache getInstance() {
		return instance;
	}

	public <T extends Serializable> String store(String key, T value) {
		cache.put(key, value);
		return key;
	}

	/**
	 * A key with "*" gives a HashSet of the values of every key it matches, e.g. mqtt-retain-*
	 * gives all retained messages.
	 */
	public Serializable get(String key) {
		if (!key.contains("*")) {
			return cache.get(key);
		}
		StringBuilder regex = new StringBuilder();
		// The limit -1 keeps empty parts, so a trailing * still adds .*. For example,
		// mqtt-retain-* splits into mqtt-retain- and an empty part, which gives the quoted prefix
		// followed by .*, matching any key with that prefix.
		for (String part : key.split("\\*", -1)) {
			regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
		}
		Pattern pattern = Pattern.compile(regex.toString());
		HashSet<Serializable> values = new HashSet<>();
		cache.forEach((k, v) -> {
			if (pattern.matcher(k).matches()) {
				values.add(v);
			}
		});
		// When no key matches, this is an empty set, never null.
		return values;
	}

	public void remove(String key) {
		cache.remove(key);
	}
}
