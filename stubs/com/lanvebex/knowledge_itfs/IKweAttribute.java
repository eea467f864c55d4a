// Stand-in for the platform's Knowledgeware attribute of a type: its type and its access, if the dictionary declares one.
package com.lanvebex.knowledge_itfs;

public interface IKweAttribute {
	IKweType getType();

	IKweAttributeAccess getAttributeAccess();
}
