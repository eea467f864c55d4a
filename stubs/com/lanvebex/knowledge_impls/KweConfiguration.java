// Stand-in for the platform's configuration: one instance of each configured class.
package com.lanvebex.knowledge_impls;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KweConfiguration {
	private static final Map<Class<?>, Object> _instances = new ConcurrentHashMap<>();

	public static Object get(Class<?> c) {
		return _instances.computeIfAbsent(c, k -> {
			try {
				return k.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("No configuration for " + k, e);
			}
		});
	}
}
