// Stand-in for the platform's Knowledgeware entry point: the dictionary, the value factory and the business-rule
// services, which the platform hands out from its PRM plug-in (KweBRServicesForPRM).
package com.lanvebex.knowledge_itfs;

import com.lanvebex.Knowledge_Procs.KweBRServicesForPRM;
import com.lanvebex.knowledge_impls.KweDictionary;

public class KweInterfacesServices {
	/** The right to call the platform's protected services. */
	public static class Token {
	}

	public static IKweDictionary getKweDictionary() {
		return KweDictionary.instance;
	}

	public static IKweValueFactory getKweValueFactory() {
		return KweDictionary.instance;
	}

	public static IKweBRServices getBRServices() {
		return KweBRServicesForPRM.getBRServices();
	}

	public static IKweBRServices getBRServicesWithCache() {
		return KweBRServicesForPRM.getBRServicesWithCache();
	}
}
