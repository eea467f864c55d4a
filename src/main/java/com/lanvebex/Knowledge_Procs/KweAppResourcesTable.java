package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweAppResourceItem;
import com.lanvebex.knowledge_itfs.IKweAppResourcesTable;
import com.lanvebex.knowledge_itfs.IKweAppResourcesTableFinder;
import com.lanvebex.knowledge_itfs.IKweOpening;
import com.lanvebex.knowledge_itfs.IKweOpeningSet;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Resource table built on one resource set object and the opening set whose id matches its
 * V_ResourceSetID attribute.
 */
public class 
	KweAppResourcesTable
implements 
	IKweAppResourcesTable
,
	IKweAppResourcesTableFinder
	{
		private final String _resourceSetID;
		private IKweOpeningSet _openingSet;
		public KweAppResourcesTable(
				Context pContext,
				String  pResourceSetID)
			throws MatrixException
			{
				// _resourceSetID is the business object id; the V_ResourceSetID attribute read
				// next is the opening set id, a different value.
				_resourceSetID = pResourceSetID;
				// Recherche de l'ID du set dans la BR
				String resourceSetId = MQLCommand.exec(pContext, "print businessobject $1 select $2 dump", new String[] {_resourceSetID, "attribute[V_ResourceSetID].value"}).trim();
				// Recherche de l'openingSet
				IKweSetupDataXMLParser brServices = (IKweSetupDataXMLParser) KweInterfacesServices.getBRServices();
				if(brServices != null) {
					List<IKweOpeningSet> openingSets = brServices.getOpeningSets(pContext);
					Iterator<IKweOpeningSet> it = openingSets.iterator();
					// The first opening set whose id matches is kept.
					while(it.hasNext() && _openingSet == null) {
						IKweOpeningSet os = it.next();
						if (resourceSetId.equals(os.getId())) {
							_openingSet = os;
						}
					}
				}
				// Construction fails when BR services are missing or no set matches, so
				// _openingSet is non-null in every table built.
				if(_openingSet == null)
					throw new MatrixException("No opening set " + resourceSetId + " for the resource set " + _resourceSetID);
			}
		@Override
		public String 
			getId()
			{
				return _openingSet.getId();
			}
		@Override
		public List<IKweAppResourceItem> 
			getAllResourcesItems() 
			{
				List<IKweAppResourceItem> list = new ArrayList<IKweAppResourceItem>();
				List<IKweOpening> allLocalOpenings = (List<IKweOpening>) (List) _openingSet.getOpenings();
				Iterator<IKweOpening> it = allLocalOpenings.iterator();
				while(it.hasNext()) {
					list.add(new KweAppResourceItem(this, it.next()));
				}
				return list;
			}
		@Override
		public IKweAppResourceItem 
			findResourceItem(String logicalName)
			{
				// Null or empty names return null without searching.
				if(logicalName == null || "".equals(logicalName)) return null;
				// Utilisation de l'OpeningSet pour la recherche par logical name
				List<IKweOpening> allLocalOpenings = (List<IKweOpening>) (List) _openingSet.getOpenings();
				for (IKweOpening opening : allLocalOpenings) {
					if(opening != null) {
						if(logicalName.equals(opening.getId())) {
							return new KweAppResourceItem(this, opening);
						}
					}
				}
				return null;
			}
		public String
			getResourceTableStatus(
					Context pContext)
			throws MatrixException
			{
				// "UNKNOWN" is always replaced by the query result, so it is never returned.
				String status = "UNKNOWN";
				status = MQLCommand.exec(pContext, "print businessobject $1 select $2 dump", new String[] {_resourceSetID, "attribute[V_ResourceSetTableStatus].value"}).trim();
				return status;
			}
		public void
			setResourceTableStatus(
				Context pContext,
				String	status)
			throws MatrixException
			{
				// Writes through the attribute name qualified by the PLMResourceSetRepReference
				// type.
				MQLCommand.exec(pContext, "mod businessobject $1 $2 $3", new String[] {_resourceSetID, "PLMResourceSetRepReference.V_ResourceSetTableStatus", status});
			}
	
		/**
		 * getUIIdFromObject: retourne l'identifiant UI d'un criterionValue ou d'un subItem
		 * @param pObject l'objet dont on veut l'identifiant UI
		 * @return String l'identifiant UI, ou null si l'objet n'est pas gere
		 */
		public String getUIIdFromObject(Object pObject)
		{
			// UI ids are a prefix plus the object id, e.g. "CritVal_" + id; getObjectFromUIId
			// strips the same prefix and accepts only criterion values.
			if (pObject instanceof KweAppResourceCriterionValue)
			{
				// retour de l'ID
				return "CritVal_" + ((KweAppResourceCriterionValue)pObject).getCriterionValueID();
			}
			else if (pObject instanceof KweAppResourceSubItem)
			{
				// retour de l'ID
				return "SubItem_" + ((KweAppResourceSubItem)pObject).getSubItemID();
			}
			else
				return null;
		}
		
		/**
		 * getObjectFromUIId: a partir d'un identifiant UI donne, on recherche l'objet correspondant
		 * @param pUIID l'identifiant UI
		 * @return Object le criterionValue correspondant, ou null
		 */
		public Object getObjectFromUIId(String pUIID)
		{
			// Uniquement le criterionValue est editable dans le use case
			if (pUIID != null && pUIID.startsWith("CritVal_"))
				return new KweAppResourceCriterionValue(null, pUIID.substring("CritVal_".length()));
			else
				return null;
		}
		
		/**
		 * getResourceSetID : retourne l'ID du BO de la resourcesTable - Methode non contractuelle utilisee par KweAppResourceItem
		 * @return String l'ID du BO
		 */
		String getResourceSetID()
			{
				return _resourceSetID;
			}
	}
