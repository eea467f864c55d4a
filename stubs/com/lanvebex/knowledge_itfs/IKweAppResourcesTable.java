// Stand-in for the platform's interface of a resource table (a resource set).
package com.lanvebex.knowledge_itfs;

import java.util.List;

public interface IKweAppResourcesTable {
	String getId();

	List<IKweAppResourceItem> getAllResourcesItems();
}
