/*
 * Represents one resource set sub-item, a business object known only by its id. It reads the
 * sub-item's display id, whether it is bound to a resource and which resource it points to, and
 * lists its criterion value objects, optionally placed by a caller-given list of criterion names.
 * setResource binds the sub-item to a resource by connecting them and setting IsResourceSet to
 * TRUE.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweAppResourceCriterionValue;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.MQLCommand;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class 
	KweAppResourceSubItem
implements 
	IKweAppResourceSubItemEdit
	{
		private final String _subItemID;
		public KweAppResourceSubItem(
				KweAppResourceItem pParent,
				String pSubItemID)
			{
				// The parent item is not kept; all queries start from the sub-item id.
				_subItemID = pSubItemID;	
			}
		@Override
		public String 
			getId(Object pContext)
			throws Exception
			{
				String id = "";
				// Name and item name come back in one pipe-joined dump; a non-empty name wins, so
				// "SI1|Foo" gives "SI1" and "|Foo" gives "Foo".
				String[] nns = MQLCommand.exec((Context) pContext, "print businessobject $1 select $2 $3 dump $4", 
						new String[] {_subItemID, "name", "attribute[PLMResourceSetSubItem_ItemName].value", "|"}).trim().split("\\|");
				if(nns[0] != null && !"".equals(nns[0])) id = nns[0];
				else id = nns[1];
				return id;
			}
		public boolean
			isResourceSet(Object pContext)
			throws Exception
			{
				// The comparison is case-sensitive on "TRUE", the same text setResource writes.
				return "TRUE".equals(MQLCommand.exec((Context) pContext, "print businessobject $1 select $2 dump", 
							new String[] {_subItemID, "attribute[PLMResourceSetSubItem_IsResourceSet].value"}).trim());
			}
		@SuppressWarnings("resource")
		@Override
		public String 
			getResource(Object pContext)
			throws Exception
			{
				Context context = (Context) pContext;
				ExpansionIterator itr = new BusinessObject(_subItemID).getExpansionIterator(
						context,
						ExpandParams.getParams()
							.setRelPattern("PLMResourceSetSubItemResource")
							.setTypePattern("*")
							.setBusSelects(new StringList(new String[] { "id", "name" }))
							.setGetTo(false)
							.setGetFrom(true)
							.setRecurse((short)2)
							.setLimit((short)0));
				try {
					// Only the first connected resource is returned, and null when there is none;
					// the finally block closes the iterator even on the early return.
					if(itr.hasNext()) {
						RelationshipWithSelect rws = itr.next();
						return rws.getTargetSelectData("id");
					}
				}
				finally {
					if(itr != null) itr.close();
				}
				return null;
			}
		@SuppressWarnings("resource")
		@Override
		public List<IKweAppResourceCriterionValue> 
			getCriterionValues(Object pContext, String...criteriaNames)
			throws Exception
			{
				List<IKweAppResourceCriterionValue> criterionValues = new ArrayList<IKweAppResourceCriterionValue>();
				Context context = (Context) pContext;
				// When names are given, the list is pre-filled with one null per name so each slot
				// can be filled by position.
				if(criteriaNames != null && criteriaNames.length > 0) {
					for (int i = 0; i < criteriaNames.length; i++) {
						criterionValues.add(null);
					}
				}
				ExpansionIterator itr = new BusinessObject(_subItemID).getExpansionIterator(
						context,
						ExpandParams
							.getParams()
							.setRelPattern("PLMResourceSetSubItem2CriterionValue")
							.setTypePattern("PLMResourceSetSubItemCriterionValue")
							.setBusSelects(new StringList(new String[] { "id", "name", "attribute[PLMResourceSetSubItemCriterionValue_Name]",
							"attribute[PLMResourceSetSubItemCriterionValue_Value]"
								}))
							.setGetTo(false)
							.setGetFrom(true)
							.setRecurse((short)2)
							.setLimit((short)0));
				try {
					while (itr.hasNext()) {
						int index = -1;
						RelationshipWithSelect rws = itr.next();
						String critName = rws.getTargetSelectData("attribute[PLMResourceSetSubItemCriterionValue_Name]");
						boolean isValid = true;
						// Example: with names {"A","B"}, a value named B goes to slot 1, one named
						// C is skipped, and if no A exists slot 0 stays null; with no names every
						// value is appended in expansion order.
						if (criteriaNames != null && criteriaNames.length > 0) {
							isValid = false;
							for (int i = 0; i < criteriaNames.length; i++) {
								if(criteriaNames[i].equals(critName)) {
									index = i;
									isValid = true;
									break;
								}
							}
						}
						if(isValid) {
							IKweAppResourceCriterionValue crit =
									new KweAppResourceCriterionValue(
											this,
											rws.getTargetSelectData("id"));
							// index stays -1 only when no names were given, so appending happens
							// only in that case.
							if (index==-1)	criterionValues.add(crit);
							else			criterionValues.set(index, crit);
						}
					}
				}
				finally {
					if(itr != null) itr.close();
				}
				return criterionValues;
			}
		@SuppressWarnings("deprecation")
		@Override
		public void 
			setResource(
					Object pContext,
					String resourceId)
			throws Exception
			{
				// Pour le moment, uniquement le SET est supporte, pas le UNSET
				if(resourceId != null && !resourceId.equals("")) {
					//Connect subItem and resource
					BusinessObject subItemBO = new BusinessObject(_subItemID);
					BusinessObject resourceBO = new BusinessObject(resourceId);
					ConnectParameters connectParms = new ConnectParameters();
					// The link goes from the sub-item to the resource, the direction getResource
					// expands.
					connectParms
					.setFrom(true)
					.setRelType("PLMResourceSetSubItemResource")
					.setTarget(resourceBO);
					subItemBO.connect((Context)pContext, connectParms);
					//Mise a jour attribut IsResourceSet a "TRUE"
					subItemBO.setAttributeValue((Context)pContext, "PLMResourceSetSubItem_IsResourceSet", "TRUE");
				}
				else {
					// A null or empty id is rejected with an exception rather than treated as an
					// unset.
					throw new Exception("KweAppResourceSubItem.setResource pour UNSET non supporte");
				}
			}
		
		/**
		 * getSubItemID : retourne l'ID du BO de subItem - Methode non contractuelle utilisee par KweAppResourcesTable et KweAppResourceItem
		 * @return String l'ID du BO
		 */
		String getSubItemID()
			{
				return _subItemID;
			}
	}
