// Stand-in for the platform's instance helpers: the attribute of an instance by name, from its supported types
// and their fathers.
package com.lanvebex.knowledge_itfs;

public class KweInstanceAdapter {
	public static IKweAttribute getKweAttributeFromInstanceAndAttributeName(IKweInstance inst, String attrName) {
		for (IKweType t : inst.listSupportedTypes())
			if (t != null && t.getAttributes(true).containsKey(attrName))
				return t.getAttributes(true).get(attrName);
		return null;
	}
}
