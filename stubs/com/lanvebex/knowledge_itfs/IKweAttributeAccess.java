// Stand-in for the platform's Knowledgeware attribute access: how a computed or mapped attribute is read and written.
package com.lanvebex.knowledge_itfs;

public interface IKweAttributeAccess {
	IKweValue getValue(Object ctx, IKweInstance inst, String attrName);

	int setValue(Object ctx, IKweInstance inst, String attrName, IKweValue value);
}
