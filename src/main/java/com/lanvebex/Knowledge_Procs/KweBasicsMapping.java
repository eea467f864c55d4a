package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweAttributeAccessAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;

/**
 * Reads a basic attribute under either its constraint variable name or its query name; writes are
 * not applied.
 */
public class KweBasicsMapping extends KweAttributeAccessAdapter implements IKweAttributeAccess {

	// Le mapping entre le nom de variable de contrainte,
	// Et le nom QL
	private static final String [][] tMapping = {
		{"owner", 										"V_user"},
		{"organization", 								"V_organization"},
		{"project", 									"V_project"},
		{"originated", 									"C_created"},
		{"modified", 									"C_modified"},
		{"reserved", 									"LOCKSTATUS"},
		{"reservedby", 									"LOCKUSER"},
		{"current", 									"V_maturity"},
		{"majorrevision", 								"V_version"},
	};

	protected IKweValue getValueInternal(Object pContext, IKweInstance pInstance, String pAttributeName) {
		IKweValue resVal = null;
		if (pInstance != null && pAttributeName != null && !"".equals(pAttributeName)) {
			String stAttKey = null;
			// recherche de la clé sur le quelle faire le getValue
			for (int i = 0; i < tMapping.length && stAttKey == null; i++) {
				// The lookup works both ways: "owner" reads "V_user", and "V_user" reads "owner".
				if (tMapping[i][0].equals(pAttributeName)) {
					stAttKey = tMapping[i][1];
				} else if (tMapping[i][1].equals(pAttributeName)) {
					stAttKey = tMapping[i][0];
				}
			}
			if (stAttKey != null) {
				resVal = pInstance.getValue(pContext, stAttKey);
				
				// traitement de cas particuliers : 
				// - Reserve passe de TRUE a "TRUE" en String
				if ("LOCKSTATUS".equals(pAttributeName)) {
					// passe de TRUE a "TRUE" en String
					IKweValueFactory valFactory = KweInterfacesServices.getKweValueFactory();
					try {
						// Reading LOCKSTATUS goes through "reserved"; the boolean becomes the
						// string "TRUE" or "FALSE".
						resVal = valFactory.createString(pContext, resVal.booleanValue()?"TRUE":"FALSE");
					} catch (KweValueException e) {
						// On a conversion failure, the unconverted value is returned.
						e.printStackTrace();
					}
				} else if ("reserved".equals(pAttributeName)) {
					// passe de "TRUE" ou "true" a TRUE en boolean
					IKweValueFactory valFactory = KweInterfacesServices.getKweValueFactory();
					try {
						// Reading "reserved" goes through LOCKSTATUS; its string becomes a
						// boolean, matched case-insensitively.
						resVal = valFactory.createBoolean(pContext, "TRUE".equalsIgnoreCase(resVal.stringValue()));
					} catch (KweValueException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return resVal;
	}

	protected int setValueInternal(Object pContext, IKweInstance pInstance, String pKey, IKweValue pValue) {
		// Returns 1 for every key without writing anything.
		return 1;
	}

}
