// Stand-in for the platform's modeler base: a modeler joined to a session converts PLMIDs
// ("PLMIDv2:<physicalid>,<type>") and object ids of the database into each other; unknown ones are left out.
package com.lanvebex.vplm.modeler;

import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Store;

public abstract class PLMCoreAbstractModeler {
	public abstract String getModelerName();

	public abstract String getModelerPackageName();

	protected abstract IPLMSecurityToken getSecurityToken();

	@SuppressWarnings("rawtypes")
	protected String[] PLMID2M1ID(List ids) {
		List<String> res = new ArrayList<>();
		for (Object id : ids) {
			Store.Obj o = id == null ? null : Store.object(PLMCoreModelerSession.physicalId(id.toString()));
			if (o != null)
				res.add(o.id);
		}
		return res.toArray(new String[0]);
	}

	@SuppressWarnings("rawtypes")
	protected String[] M1ID2PLMID(List ids) {
		List<String> res = new ArrayList<>();
		for (Object id : ids) {
			Store.Obj o = id == null ? null : Store.object(id.toString());
			if (o != null)
				res.add(PLMCoreModelerSession.plmId(o));
		}
		return res.toArray(new String[0]);
	}
}
