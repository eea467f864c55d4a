// Stand-in for the platform's interface of a resource item (an opening of a resource table).
package com.lanvebex.knowledge_itfs;

import java.util.List;

public interface IKweAppResourceItem {
	String getLogicalName();

	List<IKweAppResourceCriterion> getCriteria();

	List<IKweAppResourceSubItem> getSubItems(Object ctx) throws Exception;
}
