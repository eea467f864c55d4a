// Stand-in for the platform's named cache registry, with the value handler that dates values and tells stale ones.
package com.lanvebex.knowledge_impls;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class KweBasicSLRUCacheManager {
	/** Dates nothing and keeps every value. */
	public static class ValueHandler {
		public boolean resetAgeOnAccess() {
			return false;
		}

		public Object getCurrentDate() {
			return null;
		}

		public boolean isUptodate(Object valueDate, Object currentDate) {
			return true;
		}

		public void disposeHandler() {
		}
	}

	private static final Map<String, KweBasicSLRUCache> _caches = new HashMap<>();

	public static synchronized KweBasicSLRUCache get(String name) {
		return _caches.get(name);
	}

	/** Options: PROBATION and PROTECTED sizes (10 and 30 by default), VALUEHANDLER. */
	public static synchronized KweBasicSLRUCache getOrCreate(String name, Map<String, Object> options) {
		return _caches.computeIfAbsent(name, n -> new KweBasicSLRUCache<>((Integer) options.getOrDefault("PROBATION", 10),
				(Integer) options.getOrDefault("PROTECTED", 30), (ValueHandler) options.getOrDefault("VALUEHANDLER", new ValueHandler())));
	}

	public static KweBasicSLRUCache getOrCreate(String name) {
		return getOrCreate(name, Collections.emptyMap());
	}

	/** Drops every cache. */
	static synchronized void clear() {
		for (KweBasicSLRUCache c : _caches.values())
			c._handler.disposeHandler();
		_caches.clear();
	}
}
