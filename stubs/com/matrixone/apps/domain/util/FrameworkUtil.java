// Stand-in for the platform's object name generator: "<type>-<7 digits>", counted per type in the stand-in database.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Store;

public class FrameworkUtil {
	public static String autoName(Context ctx, String symbolicType, String series, String symbolicPolicy, String vault, String revision) {
		String type = symbolicType.substring("type_".length());
		synchronized (Store.class) {
			String last = Store.property("eServiceObjectGenerator", type);
			int next = last.isEmpty() ? 1 : Integer.parseInt(last) + 1;
			Store.setProperty(ctx, "eServiceObjectGenerator", type, Integer.toString(next));
			return type + "-" + String.format("%07d", next);
		}
	}
}
