// Stand-in for the platform's modeler session over a Context: modelers made by class name, and the PLMQL access
// that serves "SELECT T0.a, T0.b FROM Pkg/Type T0 WHERE (T0.PLMID IN [ids]);" with one row per object found,
// a multi-valued attribute as a String[], PLMID only when selected and modified as epoch milliseconds.
package com.lanvebex.vplm.modeler;

import com.lanvebex.vplm.data.PLMxJResultSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.Store;

public class PLMCoreModelerSession {
	private static final Pattern REQUEST = Pattern.compile("SELECT (.+) FROM [^/]+/(\\S+) T0 WHERE \\(T0\\.PLMID IN \\[(.*)\\]\\);");

	public final class Access {
		public PLMxJResultSet searchRefOrRep(String request, boolean latest, int start, int count) {
			Matcher m = REQUEST.matcher(request.trim());
			if (!m.matches())
				throw new IllegalArgumentException("Unsupported request: " + request);
			String type = m.group(2);
			List<Map<String, Object>> rows = new ArrayList<>();
			for (String plmId : m.group(3).split(",")) {
				Store.Obj o = Store.object(physicalId(plmId.trim()));
				if (o == null || !o.type.equals(type))
					continue;
				Map<String, Object> row = new HashMap<>();
				for (String col : m.group(1).split(",")) {
					String c = col.trim().substring("T0.".length());
					row.put(type + "." + c, c.equals("PLMID") ? plmId(o) : c.equals("modified") ? Long.toString(o.modified) : c.equals("revision") ? o.revision
							: Store.isMulti(c) ? o.values(c).toArray(new String[0]) : o.value(c));
				}
				rows.add(row);
			}
			return new PLMxJResultSet(type, rows);
		}
	}

	private final Context _ctx;

	private PLMCoreModelerSession(Context ctx) {
		_ctx = ctx;
	}

	static String plmId(Store.Obj o) {
		return "PLMIDv2:" + o.physicalid + "," + o.type;
	}

	static String physicalId(String plmId) {
		return plmId.startsWith("PLMIDv2:") ? plmId.substring("PLMIDv2:".length()).split(",")[0] : plmId;
	}

	public static PLMCoreModelerSession getPLMCoreModelerSessionFromContext(Context ctx) {
		return new PLMCoreModelerSession(ctx);
	}

	public static PLMCoreModelerSession getPLMCoreModelerSession(String sessionId) {
		return new PLMCoreModelerSession(PLMSessionManager.getPLMSessionManager().getRegisteredContext(sessionId).getContext());
	}

	public void openSession() {
	}

	public void closeSession(boolean commit) {
	}

	public PLMCoreAbstractModeler getModeler(String className) throws ReflectiveOperationException {
		return (PLMCoreAbstractModeler) Class.forName(className).getDeclaredConstructor().newInstance();
	}

	public Access getVPLMAccess() {
		return new Access();
	}
}
