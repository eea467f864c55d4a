package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweAppResourceSubItem;

/**
 * Interface permettant de gerer l'association d'un sous-item d'une ressource-set a une ressource d'un resource-set parent
 *
 */
public interface IKweAppResourceSubItemEdit extends IKweAppResourceSubItem {
	/**
	 * Only setting is supported; a null or empty id throws.
	 */
	public void 
		setResource(
				Object pContext,
				String resourceId)
		throws Exception;

}
