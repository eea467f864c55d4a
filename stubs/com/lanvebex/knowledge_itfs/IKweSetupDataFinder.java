// Stand-in for the platform's interface of a resource item finder by "<resource set id>|<item>".
package com.lanvebex.knowledge_itfs;

public interface IKweSetupDataFinder {
	IKweAppResourceItem findResourceItem(Object ctx, String posId);
}
