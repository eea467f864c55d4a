// Stand-in for the platform's Knowledgeware type: name, kinds, attributes and values of the type.
package com.lanvebex.knowledge_itfs;

import java.util.Map;

public interface IKweType {
	String getName();

	IKweValue createValue(Object ctx, Object init);

	IKweValue createNonNullValue(Object ctx, Object init);

	boolean isaKindOf(String typeName);

	boolean isaKindOf(IKweType type);

	Map<String, IKweAttribute> getAttributes(boolean checkParents);
}
