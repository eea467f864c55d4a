// Stand-in for the platform's error manager: collects the errors reported while an action runs.
package com.lanvebex.knowledge_impls;

import java.util.ArrayList;
import java.util.List;

public class KweErrorManager {
	private static final KweErrorManager _manager = new KweErrorManager();
	private static final ThreadLocal<List<Object>> _reported = new ThreadLocal<>();

	public static KweErrorManager getManager() {
		return _manager;
	}

	static void report(Object error) {
		if (_reported.get() != null)
			_reported.get().add(error);
	}

	/** Runs the action; x1 is true when no error was reported or thrown, x2 the errors of the class asked. */
	public <E> KweUtils.Tuple.Pair<Boolean, List<E>> tryAndSearchNoExc(Class<E> errClass, KweUtils.ThrowingSupplier<?> action) {
		List<Object> reported = new ArrayList<>();
		_reported.set(reported);
		try {
			action.get();
		} catch (Exception e) {
			reported.add(e);
		} finally {
			_reported.remove();
		}
		List<E> found = new ArrayList<>();
		for (Object o : reported)
			if (errClass.isInstance(o))
				found.add(errClass.cast(o));
		return KweUtils.Tuple.make(reported.isEmpty(), found);
	}
}
