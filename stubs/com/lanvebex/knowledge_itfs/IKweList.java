// Stand-in for the platform's Knowledgeware list value.
package com.lanvebex.knowledge_itfs;

public interface IKweList {
	void InsertItem(int index1Based, IKweValue value);
}
