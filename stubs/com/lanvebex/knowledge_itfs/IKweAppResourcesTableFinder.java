// Stand-in for the platform's interface of a resource item finder in a table.
package com.lanvebex.knowledge_itfs;

public interface IKweAppResourcesTableFinder {
	IKweAppResourceItem findResourceItem(String logicalName);
}
