// Stand-in for the platform's business-rules modeler: a business rule is a PLMBusinessRule object with
// PLM_ExternalID, V_Name, V_OpeningId, V_ExecutionType (the opening's, from the setup data), V_hasPrecedence, and
// V_Body / V_Variables ("ThisObject:<fact type>;") stored as chunk lists whose values start with their index,
// "00".."99" then "N<i>N". Changes are kept locally until commitLocalChanges, which creates a new rule.
package com.lanvebex.JBusinessRulesModeler;

import com.lanvebex.knowledge_itfs.IKweBROpening;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.matrixone.apps.domain.util.FrameworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import matrix.db.AttributeList;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.db.Store;

public class BreFactory {
	private static final BreFactory _service = new BreFactory();
	private static final int CHUNK = 1000;

	public static BreFactory getService() {
		return _service;
	}

	static List<String> toChunks(String text) {
		List<String> res = new ArrayList<>();
		for (int i = 0, n = 0; i < text.length() || n == 0; i += CHUNK, n++)
			res.add((n < 100 ? String.format("%02d", n) : "N" + n + "N") + text.substring(i, Math.min(text.length(), i + CHUNK)));
		return res;
	}

	static String fromChunks(List<String> chunks) {
		TreeMap<Integer, String> sorted = new TreeMap<>();
		for (String c : chunks) {
			int end = c.startsWith("N") ? c.indexOf('N', 1) : 2;
			sorted.put(Integer.valueOf(c.substring(c.startsWith("N") ? 1 : 0, end)), c.substring(c.startsWith("N") ? end + 1 : end));
		}
		return String.join("", sorted.values());
	}

	private static final class Rule implements IBreBusinessRule {
		private String _id;
		private final Map<String, List<String>> _local = new HashMap<>();

		Rule(String id) {
			_id = id;
		}

		private String read(String attribute) {
			List<String> v = _local.get(attribute);
			return v != null ? fromChunks(v) : fromChunks(Store.object(_id).values(attribute));
		}

		@Override
		public String getVariables(Context ctx) {
			return read("V_Variables");
		}

		@Override
		public String getFactType(Context ctx) {
			String vars = getVariables(ctx);
			return vars.substring("ThisObject:".length(), vars.indexOf(';'));
		}

		@Override
		public String getBody(Context ctx) {
			return read("V_Body");
		}

		@Override
		public void setV_Name(Context ctx, String name) {
			_local.put("V_Name", Collections.singletonList(name));
		}

		@Override
		public void setBody(Context ctx, String body) {
			_local.put("V_Body", toChunks(body));
		}

		@Override
		public void sethasPrecedence(Context ctx, boolean hasPrecedence) {
			_local.put("V_hasPrecedence", Collections.singletonList(Boolean.toString(hasPrecedence)));
		}

		@Override
		public void commitLocalChanges(Context ctx) throws Exception {
			if (_id == null) {
				String name = FrameworkUtil.autoName(ctx, "type_PLMBusinessRule", null, "policy_VPLM_SMB_Definition", "vplm", null);
				_id = CreateParameters.getParams().setType("PLMBusinessRule").setName(name).setVault("vplm")
						.setPolicy(Store.typeSettings.get("PLMBusinessRule").getAttribute("Policy")).setAttributeList(new AttributeList()).create(ctx).getObjectId();
				_local.putIfAbsent("V_Name", Collections.singletonList(name));
				_local.put("PLM_ExternalID", Collections.singletonList(name));
			}
			for (Map.Entry<String, List<String>> e : _local.entrySet())
				Store.set(ctx, _id, e.getKey(), e.getValue());
			_local.clear();
		}

		@Override
		public void forgetLocalChanges(Context ctx) {
			_local.clear();
		}

		@Override
		public String getObjectId(Context ctx) {
			return _id;
		}
	}

	public IBreBusinessRule getBusinessRule(Context ctx, String objectId) {
		if (Store.object(objectId) == null || !"PLMBusinessRule".equals(Store.object(objectId).type))
			throw new IllegalArgumentException("No business rule " + objectId);
		return new Rule(Store.object(objectId).id);
	}

	/** A new rule of the opening for the fact type, created by its first commitLocalChanges. */
	public IBreBusinessRule createBusinessRule(Context ctx, String openingId, String factType) {
		IKweBROpening opening = ((IKweSetupDataXMLParser) KweInterfacesServices.getBRServices()).getBusinessRuleOpening(ctx, openingId)
				.orElseThrow(() -> new IllegalArgumentException("Unknown opening " + openingId));
		Rule r = new Rule(null);
		r._local.put("V_OpeningId", Collections.singletonList(openingId));
		r._local.put("V_ExecutionType", Collections.singletonList(Integer.toString(opening.getExecutionType())));
		r._local.put("V_hasPrecedence", Collections.singletonList("false"));
		r._local.put("V_Variables", toChunks("ThisObject:" + factType + ";"));
		r._local.put("V_Body", toChunks(""));
		return r;
	}
}
