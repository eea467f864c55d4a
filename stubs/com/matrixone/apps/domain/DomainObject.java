// Stand-in for the platform's domain object: a business object of the stand-in database with attribute access,
// creation and a search by type.
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.db.Store;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainObject extends BusinessObject {
	private DomainObject(String id) {
		super(id);
	}

	public static DomainObject newInstance(Context ctx, String id) {
		return new DomainObject(id);
	}

	public static DomainObject newInstance(Context ctx) {
		return new DomainObject(null);
	}

	public void createObject(Context ctx, String type, String name, String revision, String policy, String vault) throws MatrixException {
		_id = CreateParameters.getParams().setType(type).setName(name).setRevision(revision).setPolicy(policy).setVault(vault).create(ctx).getObjectId();
	}

	public String getAttributeValue(Context ctx, String attribute) throws MatrixException {
		return getAttributeValues(ctx, attribute).getValue();
	}

	public String getId(Context ctx) throws MatrixException {
		return getObjectId(ctx);
	}

	/**
	 * The vault argument is ignored in this stub, unlike the platform's search, which limits its
	 * results to the vaults that match that pattern.
	 */
	public static MapList findObjects(Context ctx, String typePattern, String vault, String where, StringList selects) {
		MapList res = new MapList();
		for (Store.Obj o : Store.objects())
			if (Store.like(o.type, typePattern) && Store.matches(o, where)) {
				Map<String, String> m = new HashMap<>();
				for (String s : selects)
					m.put(s, String.join(",", Store.select(o, s)));
				res.add(m);
			}
		return res;
	}
}
