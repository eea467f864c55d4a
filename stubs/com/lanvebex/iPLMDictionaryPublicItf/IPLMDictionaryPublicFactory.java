// Stand-in for the platform's PLM dictionary factory: types and their policies from the stand-in dictionary file.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.db.Store;

public class IPLMDictionaryPublicFactory {
	public IPLMDictionaryPublicItf getDictionary() {
		return new IPLMDictionaryPublicItf() {
			@Override
			public String getClass(Context ctx, String typeName) {
				if (!Store.typeSettings.containsKey(typeName))
					throw new IllegalArgumentException("Unknown type " + typeName);
				return typeName;
			}

			@Override
			public String computeNewPolicyToUse2(Context ctx, String clazz, List<?> extra) {
				return Store.typeSettings.get(clazz).getAttribute("Policy");
			}
		};
	}
}
