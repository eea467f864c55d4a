// Stand-in for the platform's PLM dictionary: the class of a type and the policy configured for it.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;

public interface IPLMDictionaryPublicItf {
	String getClass(Context ctx, String typeName);

	String computeNewPolicyToUse2(Context ctx, String clazz, List<?> extra);
}
