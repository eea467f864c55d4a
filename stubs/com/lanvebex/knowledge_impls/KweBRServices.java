// Stand-in for the platform's business-rule services helpers: the pre-commit opening set.
package com.lanvebex.knowledge_impls;

public class KweBRServices {
	public static boolean isPrecommitOpeningSet(String openingSetId) {
		return "PrecommitTriggerOpenings".equals(openingSetId);
	}
}
