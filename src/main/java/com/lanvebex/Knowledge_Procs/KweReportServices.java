/*
 * Reads one attribute of a stored business object, found by its id, and returns it as a
 * knowledge-engine value for reports. getAttributeValueForReport opens the object and wraps it in
 * a private instance. That instance's supported types are the dictionary type for the object's
 * type name plus one type for each business interface the dictionary knows. The wrapper is asked
 * for the value, and the object is closed in a finally block. The wrapper uses the attribute's own
 * access when it has one. Otherwise it reads the attribute definition through MQL, fetches the raw
 * strings from the object and turns each one into a typed value.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweAttributesDescription;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweChildrenAccessAdapter;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.matrixone.apps.domain.util.eMatrixDateFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KweReportServices {

	public static final String ckeReportTrace = "CKE_REPORT_TRACES";

	/**
	 * A logger is looked up by name on every call, and the message is emitted only at debug level;
	 * inContext is not used.
	 */
	static void printTrace( String inSyslogName, Object inContext, String inMsg, Object... inVariables) {
		final Logger logger = LoggerFactory.getLogger(inSyslogName);
		if (logger != null && logger.isDebugEnabled())
			logger.debug(inMsg, inVariables);
	}

	/**
	 * The main type and the interface types are resolved once, in the constructor, and reused by
	 * the type checks and the attribute listing.
	 */
	private static class BasicKweInstanceForBusinessObject extends KweChildrenAccessAdapter implements IKweInstance, IKweAttributesDescription {
		private final Context _ctx;
		private BusinessObject _bo;
		private IKweType _type;
		private IKweType[] _types;

		public BasicKweInstanceForBusinessObject(Context inCtx, BusinessObject inBo) {
			_ctx = inCtx;
			_bo = inBo;
			// _type stays null when the dictionary has no type for the object's type name, and it
			// is then left out of _types.
			_type = KweInterfacesServices.getKweDictionary().findType(_ctx, inBo.getTypeName());

			List<IKweType> types = new ArrayList<IKweType>();
			if (_type!=null) types.add(_type);
			// A failure while reading interfaces is printed and the types found so far are kept,
			// so this step never makes construction fail.
			try {
				for (Iterator iterator = inBo.getBusinessInterfaces(_ctx).iterator(); iterator.hasNext();) {
					BusinessInterface bi = (BusinessInterface) iterator.next();
					IKweType type = KweInterfacesServices.getKweDictionary().findType(_ctx, bi.getName());
					if (type!=null) types.add(type);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			_types = new IKweType[types.size()];
			types.toArray(_types);
		}

		/* (non-Javadoc)
		 * @see com.lanvebex.knowledge_itfs.IKweInstance#listSupportedTypes()
		 */
		@Override
		public IKweType[] listSupportedTypes() {
			return _types;
		}
		
		/* (non-Javadoc)
		 * @see com.lanvebex.knowledge_itfs.IKweInstance#getType()
		 */
		@Override
		public IKweType getType() {
			return _type;
		}

		/* (non-Javadoc)
		 * @see com.lanvebex.knowledge_itfs.IKweInstance#getValue(java.lang.Object, java.lang.String)
		 */
		@Override
		public IKweValue getValue(Object inCtx, String inAttrName) {
			IKweValue rslt = null;
			IKweAttributeAccess attrAccess = null;
			// Order of resolution: the attribute's own access wins, the database path below runs
			// only for a known attribute without access, and an unknown attribute yields null.
			IKweAttribute attr = KweInstanceAdapter.getKweAttributeFromInstanceAndAttributeName(this, inAttrName);
			if (attr != null)
				attrAccess = attr.getAttributeAccess();
			if (attrAccess != null)
				rslt = attrAccess.getValue(inCtx, this, inAttrName);
			else {
				if (attr != null) {
					String attTypeName = attr.getType().getName();
					// isAList is taken from the declared knowledge type before attTypeName is
					// overwritten with the database type.
					boolean isAList = "List".equals(attTypeName);
					try {
						// The dump is split on '|' into name, type, valuetype, dimension and owner
						// in that order. Fewer than two fields means no definition came back, and
						// the value is then read through a plain select instead.
						String[] infos = MQLCommand.exec(_ctx, "list attribute $1 select $2 $3 $4 $5 $6 dump $7", new String[] {inAttrName, "name", "type", "valuetype", "dimension", "owner", "|"}).trim().split("\\|");
						boolean isAnActualAttribute= (infos.length > 1);
						List<String> allValues = new ArrayList<String>();
						if (isAnActualAttribute) {
							// Any database type other than integer, boolean, real or date falls
							// back to String.
							switch (infos[1]) {
							case "integer":
								attTypeName = "Integer";
								break;
							case "boolean":
								attTypeName = "Boolean";
								break;
							case "real":
								attTypeName = "Real";
								break;
							case "date":
								attTypeName = "Date";
								break;
							case "string":
							default:
								attTypeName = "String";
								break;
							}
							// A dimension such as "DSDim_Length" replaces the basic type with
							// "Length". That suffix is then looked up in the dictionary, and its
							// values take the Magnitude branch when the type found is a kind of
							// Magnitude.
							if (infos.length >= 4) {
								if (infos[3].startsWith("DSDim_"))
									attTypeName = infos[3].substring("DSDim_".length());
							}
							// A multi-valued attribute contributes all its values; a single-valued
							// one contributes exactly one.
							Attribute boAttr = _bo.getAttributeValues(_ctx, inAttrName);
							if (boAttr.isMultiVal())
								allValues.addAll(boAttr.getValueList());
							else
								allValues.add(boAttr.getValue());
						} else {
							StringList selects = new StringList();
							selects.add(inAttrName);
							allValues.add( _bo.select(_ctx, selects).getSelectData(inAttrName));
						}
						// type may be null here; of the conversions below, only the Date and
						// Magnitude branches use it.
						IKweType type = KweInterfacesServices.getKweDictionary().findType(inCtx, attTypeName);
						List<IKweValue> allRslts = new ArrayList<IKweValue>();
						for (int i=0; i<allValues.size(); i++) {
							String value = allValues.get(i);
							IKweValue aResult = null;
							try {
								// A value whose type matches no branch stays null and is still
								// added, so results keep the same positions as allValues.
								if ("String".equals(attTypeName))
									aResult = KweInterfacesServices.getKweValueFactory().createString(inCtx, value);
								else if ("Boolean".equals(attTypeName))
									aResult = KweInterfacesServices.getKweValueFactory().createBoolean(inCtx, Boolean.parseBoolean(value));
								else if ("Integer".equals(attTypeName))
									aResult = KweInterfacesServices.getKweValueFactory().createInteger(inCtx, Integer.parseInt(value));
								else if ("Real".equals(attTypeName))
									aResult = KweInterfacesServices.getKweValueFactory().createReal(inCtx, Double.parseDouble(value));
								else if ("Date".equals(attTypeName))
									aResult = type.createNonNullValue(inCtx, eMatrixDateFormat.getJavaDate(value));
								else if ((type!=null) && type.isaKindOf("Magnitude")) {
									aResult = type.createNonNullValue(inCtx, null);
									aResult.setRealValue(Double.parseDouble(value));
								}
							} catch (NumberFormatException e) {
								// A number that fails to parse, for example "abc" for an Integer
								// attribute, becomes the dictionary's NULL constant instead of
								// aborting the read.
								aResult = (IKweValue) KweInterfacesServices.getKweDictionary().getConstants(inCtx).get ("NULL");
							}
							allRslts.add(aResult);
						}
						
						// List items are inserted at 1-based positions, so the first raw value
						// lands at position 1; for a non-list attribute, only the first converted
						// value is returned.
						if (isAList) {
							rslt = KweInterfacesServices.getKweDictionary().findType(inCtx, "List").createNonNullValue(inCtx, null);
							IKweList aList = (IKweList)rslt.instanceValue();
							for (int i=0; i<allRslts.size(); i++) {
								aList.InsertItem(i+1, allRslts.get(i));
							}
						} else 
							rslt = allRslts.get(0);
							
					} catch (Exception e) {
						// Any failure, including a failed MQL query, is logged at debug level and
						// leaves the result null.
						printTrace(ckeReportTrace, inCtx, "Pb in getValue({}) : {}", inAttrName, e.getMessage());
					} 
				}
			}
			return rslt;
		}

		/* (non-Javadoc)
		 * @see com.lanvebex.knowledge_itfs.IKweInstance#setValue(java.lang.Object, java.lang.String, com.lanvebex.knowledge_itfs.IKweValue)
		 */
		@Override
		public int setValue(Object inCtx, String inAttrName, IKweValue inAttrValue) {
			// Returns 1 without touching the business object.
			return 1;
		}

		/* (non-Javadoc)
		 * @see com.lanvebex.knowledge_itfs.IKweInstance#getRealObject()
		 */
		@Override
		public Object getRealObject() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.lanvebex.knowledge_itfs.IKweInstance#getId()
		 */
		@Override
		public String getId() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.lanvebex.knowledge_itfs.IKweInstance#isSupportingType(com.lanvebex.knowledge_itfs.IKweType)
		 */
		@Override
		public boolean isSupportingType(IKweType iType) {
			// Returns true as soon as one supported type is a kind of iType; the index reaching
			// the array length means no type matched.
			if (iType == null)
				return false;
			IKweType[] typesToCheck = this.listSupportedTypes();
			int it;
			for (it=0;it<typesToCheck.length;it++) {
				if ((typesToCheck[it] != null) && (typesToCheck[it].isaKindOf(iType)))
					break;
			}
			if (it == typesToCheck.length)
				return false;
			return true;
		}
		/* (non-Javadoc)
		 * @see com.lanvebex.knowledge_itfs.IKweAttributesDescription#listAttributes(boolean)
		 */
		@Override
		public List<IKweAttribute> listAttributes(boolean inCheckParents) {
			IKweType[] listSupportedTypes = this.listSupportedTypes();
			int currentType = 0;
			// Keys are attribute names, so a later type in _types overwrites an earlier one. An
			// interface attribute therefore replaces a main-type attribute of the same name,
			// because _type is added first.
			Map<String, IKweAttribute> attrs = new HashMap<>();
			while(currentType < listSupportedTypes.length) {
				// Attributes of all supported types are merged by name
				Map<String, IKweAttribute> rparent = listSupportedTypes[currentType++].getAttributes(inCheckParents);
				for (Map.Entry<String, IKweAttribute> entryAttr : rparent.entrySet()) {
					attrs.put(entryAttr.getKey(), entryAttr.getValue());
				}
			}
			// The order of the returned list follows the HashMap and is not defined.
			return new ArrayList<IKweAttribute>(attrs.values());
		}
	}

	/**
	 * allows accessing an attribute value of the business object with the given id
	 */
	public static IKweValue getAttributeValueForReport(KweInterfacesServices.Token inRights, Object inCtx, String inPosPhysicalId, String inAttributeName) {
		// A null token is rejected before any database access; the token's content is not examined
		// here.
		if (inRights == null) 
			throw new RuntimeException("Unauthorized use");
		IKweValue result = null;
		try {
			Context ctx = (Context)inCtx;
			BusinessObject bo = new BusinessObject(inPosPhysicalId);
			// The object must be open while the wrapper reads it, and the finally block closes it
			// even when reading throws.
			bo.open(ctx);
			try {
				IKweInstance instance = new BasicKweInstanceForBusinessObject(ctx, bo);
				result = instance.getValue(inCtx, inAttributeName);
			} finally {
				bo.close(ctx);
			}
		} catch (Exception e) {
			// Exceptions are printed and null is returned, so callers cannot tell a failure from
			// an empty value.
			e.printStackTrace();
		} 
		return result;
	}
}
