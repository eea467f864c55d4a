// Stand-in for the platform's security contexts of a person: the one the context signed in with,
// when it matches the role pattern, with the selects "name" (Role.Organization.Project) and the project's name.
package com.matrixone.vplm.posbusinessmodel;

import com.matrixone.apps.common.Person;
import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.StringList;

public class SecurityContext {
	public static MapList getSecurityContexts(Context ctx, Person person, String rolePattern, StringList selects, String where) {
		MapList res = new MapList();
		String name = ctx.getRole().substring("ctx::".length());
		if (Store.like(name, rolePattern)) {
			Map<String, String> sc = new HashMap<>();
			for (String s : selects)
				if (s.equals("name"))
					sc.put(s, name);
				else if (s.equals("from[Security Context Project].to.name"))
					sc.put(s, name.substring(name.lastIndexOf('.') + 1));
			res.add(sc);
		}
		return res;
	}
}
