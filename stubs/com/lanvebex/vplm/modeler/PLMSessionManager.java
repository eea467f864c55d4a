// Stand-in for the platform's session manager: session id -> the Context the host registered for it.
package com.lanvebex.vplm.modeler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;

public class PLMSessionManager {
	public static final class Registration {
		private final Context _ctx;

		Registration(Context ctx) {
			_ctx = ctx;
		}

		public Context getContext() {
			return _ctx;
		}
	}

	private static final PLMSessionManager _manager = new PLMSessionManager();
	private final Map<String, Registration> _sessions = new ConcurrentHashMap<>();

	public static PLMSessionManager getPLMSessionManager() {
		return _manager;
	}

	/** The host signs a session in; a session already signed in keeps its Context. */
	public void register(String sessionId, Context ctx) {
		_sessions.putIfAbsent(sessionId, new Registration(ctx));
	}

	public Registration getRegisteredContext(String sessionId) {
		Registration r = _sessions.get(sessionId);
		if (r == null)
			throw new IllegalStateException("No session " + sessionId);
		return r;
	}

	public Context pushM1Context(String sessionId) {
		return getRegisteredContext(sessionId).getContext();
	}

	public void popM1Context(String sessionId) {
		getRegisteredContext(sessionId);
	}
}
