package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweAppResourceCriterionValue;
import com.lanvebex.knowledge_itfs.IKweValue;

/**
 * Interface permettant d'ajouter une valeur de critere a une ressource de machine
 */
public interface IKweAppResourceCriterionValueEdit extends IKweAppResourceCriterionValue {
	/**
	 * In the implementation shown, a null value marks the criterion as not set.
	 */
	public void 
		setValue(
				Object pContext,
				IKweValue pValue)
		throws Exception;
}
