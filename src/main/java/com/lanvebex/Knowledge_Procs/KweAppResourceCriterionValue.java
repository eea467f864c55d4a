/*
 * Reads and writes one criterion value held by a business object known by its id. The value lives
 * in two attributes, an IsSet flag and a text Value, so an unset value differs from an empty one;
 * setValue writes both and getValue reads both back. checkAuthorizedValue walks from the value to
 * its sub-item's logical name, finds the opening and the matching parameter, and lets the
 * parameter judge the value.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweOpening;
import com.lanvebex.knowledge_itfs.IKweOpeningParameter;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.Iterator;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;

public class 
	KweAppResourceCriterionValue
implements 
	IKweAppResourceCriterionValueEdit
	{
		private final String _criterionValueID;
		public KweAppResourceCriterionValue(
				KweAppResourceSubItem pParent,
				String pCriterionValueID)
			{
				// Only the id is kept, so the parent may be null, as in the resources table's
				// getObjectFromUIId.
				_criterionValueID = pCriterionValueID;	
			}
		@Override
		public String 
			getName(
					Object pContext)
			throws Exception
			{
				return MQLCommand.exec((Context) pContext, "print businessobject $1 select $2 dump", 
						new String[] {_criterionValueID, "attribute[PLMResourceSetSubItemCriterionValue_Name].value"}).trim();
			}
		@Override
		public IKweValue 
			getValue(
					Object pContext)
			throws Exception
			{
				IKweValue resVal = null;
				// Both attributes come back in one query, joined by the pipe separator passed as
				// the last argument.
				String strIsSetAndValue = MQLCommand.exec((Context) pContext, "print businessobject $1 select $2 $3 dump $4", 
									new String[] {_criterionValueID, 
											      "attribute[PLMResourceSetSubItemCriterionValue_IsSet].value",
											      "attribute[PLMResourceSetSubItemCriterionValue_Value].value",
											      "|"}).trim();
				// The -1 limit keeps a trailing empty field: a dump of "true|" gives ["true", ""]
				// and so an empty string value, while "true|42" gives the string "42".
				String[] tabIsSetAndValue = strIsSetAndValue.split("\\|", -1);
				// Any IsSet other than true, in any letter case, leaves the result null, which is
				// how an unset value is reported.
				if ("true".equalsIgnoreCase(tabIsSetAndValue[0]))
					resVal = KweInterfacesServices.getKweValueFactory().createString(pContext, tabIsSetAndValue[1]);
				return resVal;
			}
		public boolean
			checkAuthorizedValue(
					Object pContext,
					IKweValue pValue)
			throws Exception
			{
				if (pContext instanceof Context && pValue != null)
				{
					boolean retour = false;
					// pour comprendre si on autorise une telle valeur, il faut :
					// 1 - remonter du criterionValue a la BR concernes
					// 2 - scanner les parametres et le controle possible value
					// 3 - appeler la bonne overload et regarder la reponse
					// MQL reponse d'un coup pour etre plus rapide possible
					Object tabObjetsAChercher = null;
					String typePartBrid = null;
					// One query gets the criterion name and, through the incoming relationship
					// from the sub-item, that sub-item's logical name, which names the opening to
					// look up.
					String joinCriterionValue2SubItem = MQLCommand.exec((Context) pContext, "print businessobject $1 select $2 $3 dump $4", 
							new String[] {_criterionValueID, 
										  "attribute[PLMResourceSetSubItemCriterionValue_Name].value", 
										  "to[PLMResourceSetSubItem2CriterionValue].from.attribute[PLMResourceSetItem_LogicalName].value", 
										  "|"}).trim();
					String[] tabCriterionValuetoSubItem = joinCriterionValue2SubItem.split("\\|");
					String nomCriterion = tabCriterionValuetoSubItem[0];
					String logicalName = tabCriterionValuetoSubItem[1];
					IKweSetupDataXMLParser brServices = (IKweSetupDataXMLParser) KweInterfacesServices.getBRServices();
					IKweOpening local_opening = brServices.getOpening(pContext, logicalName).orElse(null);
					if (local_opening != null)
					{
						IKweOpeningParameter local_opening_param = null;
						List<IKweOpeningParameter> local_opening_Parameters = (List<IKweOpeningParameter>) (List) local_opening.getParameters();
						Iterator<IKweOpeningParameter> it2 = local_opening_Parameters.iterator();
						// Stops at the first parameter whose name equals the criterion name; a
						// parameter that does not match is reset to null so the loop goes on.
						while (it2.hasNext() && (local_opening_param == null))
						{
							local_opening_param = it2.next();
							if (!nomCriterion.equals(local_opening_param.getName()))
								local_opening_param = null;
						}
						if (local_opening_param != null)
							retour = local_opening_param.isPossibleValue(pValue.toString());
					}
					return retour;
				}
				else
					return false;
			}
	
		/**
		 * ATTENTION : cette version de la methode est une methode de "pseudo-administration"
		 */
		@Override
		public void 
			setValue(
					Object pContext,
					IKweValue pValue)
			throws Exception
			{
				BusinessObject retCritValBO = new BusinessObject(_criterionValueID);
				AttributeList at_list_Atts = new AttributeList();
				// A null value writes IsSet false and an empty Value, which getValue then reads
				// back as null; any other value writes true and its string form.
				if (pValue != null)
				{
					at_list_Atts.add(new Attribute(new AttributeType("PLMResourceSetSubItemCriterionValue_IsSet"), "true"));
					at_list_Atts.add(new Attribute(new AttributeType("PLMResourceSetSubItemCriterionValue_Value"), pValue.toString()));
				}
				else
				{
					at_list_Atts.add(new Attribute(new AttributeType("PLMResourceSetSubItemCriterionValue_IsSet"), "false"));
					at_list_Atts.add(new Attribute(new AttributeType("PLMResourceSetSubItemCriterionValue_Value"), ""));
				}
				retCritValBO.setAttributeValues((Context) pContext, at_list_Atts);	
			}
		
		/**
		 * getCriterionValueID : retourne l'ID du BO de critereValue - Methode non contractuelle utilisee par KweAppResourcesTable
		 * @return String l'ID du BO repondant au criterionValueID
		 */
		String getCriterionValueID()
			{
				return _criterionValueID;
			}
	}
