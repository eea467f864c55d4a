// Stand-in for the platform's Knowledgeware interface of an instance that takes attributes beyond its type's.
package com.lanvebex.knowledge_itfs;

public interface IKweDynamicAttributes {
	void addAttribute(String name, IKweType type);
}
