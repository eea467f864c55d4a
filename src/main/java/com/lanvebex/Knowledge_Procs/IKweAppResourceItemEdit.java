package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweAppResourceItem;
import com.lanvebex.knowledge_itfs.IKweAppResourceSubItem;

/**
 * Interface permettant d'ajouter dans une ressource-set un sous-item (une "ressource-item" en terme generique)
 */
public interface IKweAppResourceItemEdit extends IKweAppResourceItem {
	/**
	 * Methode permettant d'ajouter dans une ressource-set un sous-item avec toutes les informations minimales demandees
	 */
	public IKweAppResourceSubItemEdit 
		addSubItem(
				Object pContext)
		throws Exception;
	/**
	 * The implementation shown ignores sub-items of any other class, without error.
	 */
	public void
		removeSubItem(
				Object pContext,
				IKweAppResourceSubItem pSubItem)
		throws Exception;
}
