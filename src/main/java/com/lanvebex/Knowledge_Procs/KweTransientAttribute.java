/*
 * Reads and writes attributes whose values come from business-logic rules run against the
 * instance. Both directions build a rule input context that carries the security context and the
 * attribute name. Reading runs the computation rule INFRAComputedAttribute, or
 * INFRAComputedAttributeInternal for the internal variant, and converts the ComputedValue output
 * to the attribute's declared type. Writing runs the rule INFRAComputedAttributeWrite with the new
 * value placed in InputValue.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_impls.KweDictionary;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweAttributeAccessAdapter;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

public class KweTransientAttribute extends KweAttributeAccessAdapter implements IKweAttributeAccess {

	private final static String sReadBL = "INFRAComputedAttribute";
	private final static String sReadBLInternal = "INFRAComputedAttributeInternal";
	private final static String sReadBL_ComputedAttr = "ComputedValue";
	private final static String sAttrName = "AttributeName";

	private final static String sWriteBL = "INFRAComputedAttributeWrite";
	private final static String sWriteBL_InputAttr = "InputValue";

	/**
	 * Chooses the internal read rule and makes reads declare their input attributes themselves.
	 */
	private final boolean _is_internal;
	
	public KweTransientAttribute() {
		_is_internal = false;
	}
	/**
	 * The int argument only selects the internal variant; its value is not read.
	 */
	public KweTransientAttribute(int ignored) {
		_is_internal = true;
	}
	
	/* (non-Javadoc)
	 * @see com.lanvebex.knowledge_itfs.KweAttributeAccessAdapter#getValueInternal(java.lang.Object, com.lanvebex.knowledge_itfs.IKweInstance, java.lang.String)
	 */
	@Override
	protected IKweValue getValueInternal(Object inCtx, IKweInstance inInstance, String inAttrName) {
		IKweValue rslt = null;
		Context ctx = (Context)inCtx;
		IKweBRServices brSvc = KweInterfacesServices.getBRServices();
		KweUtils.Tuple.Quadruple<String, String, String, String> secCtx = KweDictionary.getSecurityContext(ctx).get();
		// The security context fields are passed in the order x1, x2, x4, x3.
		IKweInstance input = brSvc.generateContext(inCtx, "Ctx1", _is_internal ? sReadBLInternal : sReadBL, secCtx.x1, secCtx.x2, secCtx.x4, secCtx.x3);
		// For the internal rule, AttributeName, Policy and ComputedValue are added as dynamic
		// attributes before AttributeName is set.
		if (_is_internal) {
			IKweDynamicAttributes dynAttr = (IKweDynamicAttributes)input;
			dynAttr.addAttribute(sAttrName, KweInterfacesServices.getKweDictionary().findType( inCtx, "String"));
			dynAttr.addAttribute("Policy", KweInterfacesServices.getKweDictionary().findType( inCtx, "String"));
			dynAttr.addAttribute(sReadBL_ComputedAttr, KweInterfacesServices.getKweDictionary().findType( inCtx, "ObjectType"));
		}
		input.setValue(ctx, sAttrName, KweInterfacesServices.getKweValueFactory().createString(ctx, inAttrName));	
		int theRslt = brSvc.executeComputationService(ctx, _is_internal ? sReadBLInternal : sReadBL, inInstance, input);
		// Status 0 means success; any other status returns null.
		if (theRslt == 0) {
			rslt = input.getValue(ctx, sReadBL_ComputedAttr);

			IKweAttribute attr = KweInstanceAdapter.getKweAttributeFromInstanceAndAttributeName(inInstance, inAttrName);
			if (attr != null) {
				IKweType attrType = attr.getType();
				if (attrType !=null) {
					// The computed value is copied into a fresh value of the attribute's declared
					// type, or set to NULL when it cannot be taken; without a declared type the
					// raw output is returned.
					IKweValue newValue = attrType.createValue(inCtx, null);	
					newValue.valuateOrSetToNULL(rslt);
					rslt = newValue;
				}
			}
		}
		return rslt;
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.knowledge_itfs.KweAttributeAccessAdapter#setValueInternal(java.lang.Object, com.lanvebex.knowledge_itfs.IKweInstance, java.lang.String, com.lanvebex.knowledge_itfs.IKweValue)
	 */
	@Override
	protected int setValueInternal(Object inCtx, IKweInstance inInstance, String inAttrName, IKweValue inValue) {
		int rslt = 0;
		Context ctx = (Context)inCtx;
		IKweBRServices brSvc = KweInterfacesServices.getBRServices();
		KweUtils.Tuple.Quadruple<String, String, String, String> secCtx = KweDictionary.getSecurityContext(ctx).get();
		IKweInstance input = brSvc.generateContext(inCtx, "Ctx2", sWriteBL, secCtx.x1, secCtx.x2, secCtx.x4, secCtx.x3);
		input.setValue(ctx, sAttrName, KweInterfacesServices.getKweValueFactory().createString(ctx, inAttrName));	
		input.setValue(ctx, sWriteBL_InputAttr, inValue);
		int theRslt = brSvc.executeRuleService(ctx, sWriteBL, inInstance, input) ;
		// Any non-zero rule status maps to 1, and success maps to 0.
		if (theRslt != 0) {
			rslt = 1;
		}
		return rslt;
	}

}
