// Stand-in for the platform's segmented LRU cache: a missing key is computed by the filler and enters the probation
// segment, a second access promotes it to the protected segment; a value the handler finds stale is computed again.
package com.lanvebex.knowledge_impls;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class KweBasicSLRUCache<K, V> {
	public interface CacheFiller<K, V> {
		V compute(K key);
	}

	private final class Entry {
		final V value;
		Object date;

		Entry(V value, Object date) {
			this.value = value;
			this.date = date;
		}
	}

	private final int _probationSize, _protectedSize;
	final KweBasicSLRUCacheManager.ValueHandler _handler;
	private final LinkedHashMap<K, Entry> _probation = new LinkedHashMap<>(16, 0.75f, true);
	private final LinkedHashMap<K, Entry> _protected = new LinkedHashMap<>(16, 0.75f, true);

	KweBasicSLRUCache(int probationSize, int protectedSize, KweBasicSLRUCacheManager.ValueHandler handler) {
		_probationSize = probationSize;
		_protectedSize = protectedSize;
		_handler = handler;
	}

	private void trim(LinkedHashMap<K, Entry> segment, int size, LinkedHashMap<K, Entry> demoteTo) {
		for (Iterator<Map.Entry<K, Entry>> it = segment.entrySet().iterator(); segment.size() > size && it.hasNext();) {
			Map.Entry<K, Entry> eldest = it.next();
			it.remove();
			if (demoteTo != null)
				demoteTo.put(eldest.getKey(), eldest.getValue());
		}
	}

	public synchronized V getCachedValue(K key, CacheFiller<K, V> filler) {
		Object now = _handler.getCurrentDate();
		Entry e = _protected.get(key);
		if (e == null && (e = _probation.remove(key)) != null) {
			_protected.put(key, e);
			trim(_protected, _protectedSize, _probation);
			trim(_probation, _probationSize, null);
		}
		if (e != null && !_handler.isUptodate(e.date, now)) {
			_protected.remove(key);
			e = null;
		}
		if (e == null) {
			e = new Entry(filler.compute(key), now);
			_probation.put(key, e);
			trim(_probation, _probationSize, null);
		} else if (_handler.resetAgeOnAccess())
			e.date = now;
		return e.value;
	}
}
