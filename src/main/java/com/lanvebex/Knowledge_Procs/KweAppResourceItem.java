/*
 * Represents one opening of the resource table's opening set as a resource item, named by the
 * opening's id. Criteria are derived in memory from the opening's parameters, while sub-items are
 * database objects hanging under the resource set object through PLMResourceSet2SubItem and tagged
 * with this item's logical name. addSubItem creates such an object plus one criterion value object
 * per criterion, getSubItems finds them again by that tag, and removeSubItem disconnects one.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweAppResourceCriterion;
import com.lanvebex.knowledge_itfs.IKweAppResourceSubItem;
import com.lanvebex.knowledge_itfs.IKweOpening;
import com.lanvebex.knowledge_itfs.IKweOpeningParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class 
	KweAppResourceItem
implements 
	IKweAppResourceItemEdit
	{
		/**
		 * Owning table; it supplies the resource set object id under which the sub-items of every
		 * item are attached.
		 */
		private final KweAppResourcesTable _parent;
		private final IKweOpening _opening;
		public KweAppResourceItem(
				KweAppResourcesTable pParent,
				IKweOpening pOpening)
			{
				_parent = pParent;
				_opening = pOpening;
			}
		@Override
		public String 
			getLogicalName()
		{
			return _opening.getId();
		}
		@Override
		public List<IKweAppResourceCriterion> 
			getCriteria()
			{
				List<IKweOpeningParameter> params = (List<IKweOpeningParameter>) (List) _opening.getParameters();
				// With no parameters the immutable empty list is returned; otherwise only
				// parameters flagged as criteria are wrapped, in their original order.
				List<IKweAppResourceCriterion> res = Collections.emptyList();
				if(params != null && !params.isEmpty()) {
					res = new ArrayList<IKweAppResourceCriterion>();
					for (IKweOpeningParameter iKweOpeningParameter : params) {
						if(iKweOpeningParameter.isCriterion()) {
							res.add(new KweAppResourceCriterion(iKweOpeningParameter));
						}
					}
				}
				return res;
			}
		@SuppressWarnings("resource")
		@Override
		public List<IKweAppResourceSubItem> 
			getSubItems(Object pContext)
			throws Exception
			{
				List<IKweAppResourceSubItem> subItems = new ArrayList<IKweAppResourceSubItem>();
				Context context = (Context) pContext;
				// Sub-items of all items share the same resource set, so the where clause on the
				// logical name attribute keeps only those created for this item.
				ExpansionIterator itr = new BusinessObject(_parent.getResourceSetID()).getExpansionIterator(
						context,
						ExpandParams
							.getParams()
							.setRelPattern("PLMResourceSet2SubItem")
							.setTypePattern("PLMResourceSetSubItem")
							.setBusSelects(new StringList(new String[] { "id", "name", "attribute[PLMResourceSetSubItem_IsResourceSet]" }))
							.setGetTo(false)
							.setGetFrom(true)
							.setRecurse((short)2)
							.setObjWhere("attribute[PLMResourceSetItem_LogicalName] == const '" + getLogicalName() + "'")
							.setLimit((short)0));
				try {
					while (itr.hasNext()) {
						RelationshipWithSelect rws = itr.next();
						subItems.add(
								new KweAppResourceSubItem(
										this,
										rws.getTargetSelectData("id")));
					}
				}
				finally {
					// The iterator is closed in the finally block even when reading a row fails.
					if(itr != null) itr.close();
				}
				return subItems;			
			}
		@Override
		public IKweAppResourceSubItemEdit 
			addSubItem(
					Object pContext)
			throws Exception
			{
				KweAppResourceSubItem newSubItem = null;
				Context context = (Context) pContext;
				// The logical name attribute set here is the tag that getSubItems later filters
				// on.
				BusinessObject subItemBO = 
					PRMServices.createAndConnectObject(
							context, 
							_parent.getResourceSetID(), 
							"PLMResourceSet2SubItem", 
							"PLMResourceSetSubItem", 
							null,
							new String[][]{new String[]{"PLMResourceSetItem_LogicalName", getLogicalName()}});
				if(subItemBO != null) {
					// Ajout des valeurs des criteres dans l'objet ressource
					List<IKweOpeningParameter> params = (List<IKweOpeningParameter>) (List) _opening.getParameters();
					// Each criterion gets its value object up front, unset and empty, so
					// getCriterionValues finds an entry whose getValue reads as null until a value
					// is set.
					for (IKweOpeningParameter iKweOpeningParameter : params) {
						if(iKweOpeningParameter.isCriterion()) {
							PRMServices
							.createAndConnectObject(
										context, 
										subItemBO.getObjectId(), 
										"PLMResourceSetSubItem2CriterionValue", 
										"PLMResourceSetSubItemCriterionValue", 
										null,
										new String[][]{	new String[]{"PLMResourceSetSubItemCriterionValue_Name",		iKweOpeningParameter.getName()},
														new String[]{"PLMResourceSetSubItemCriterionValue_Value",	""},
														new String[]{"PLMResourceSetSubItemCriterionValue_IsSet",	"false"}});
						}
					}
					newSubItem = new KweAppResourceSubItem(this, subItemBO.getObjectId());
				}
				// Null when the sub-item object could not be created.
				return newSubItem;
			}
		@Override
		public void 
			removeSubItem(Object pContext, IKweAppResourceSubItem pSubItem)
			throws Exception
			{
				// Sub-items of any other class are ignored without error.
				if(pSubItem instanceof KweAppResourceSubItem) {
					String subItemId = ((KweAppResourceSubItem)pSubItem).getSubItemID();
					new BusinessObject(_parent.getResourceSetID()).disconnect((Context)pContext, new RelationshipType("PLMResourceSet2SubItem"), true, new BusinessObject(subItemId));
				}
			}
	}
