// Stand-in for the platform's Knowledgeware interface of an instance: its types and attribute values.
package com.lanvebex.knowledge_itfs;

public interface IKweInstance {
	IKweType[] listSupportedTypes();

	IKweType getType();

	IKweValue getValue(Object ctx, String attrName);

	/** 0 when set, 1 when the instance has no such attribute. */
	int setValue(Object ctx, String attrName, IKweValue value);

	Object getRealObject();

	String getId();

	boolean isSupportingType(IKweType type);
}
