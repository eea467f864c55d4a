// Stand-in for the platform's resource node of a project: the resource sets (PLMIDs) bound to it, and its parent.
package com.lanvebex.pos.resource.interfaces;

import matrix.db.Context;

public interface IPLMxPosResourceNode {
	String getNodeName();

	String[] getBoundResourceSets(Context ctx);

	IPLMxPosResourceNode getParentNode(Context ctx);

	void bindResourceSet(Context ctx, String plmId);

	void unbindResourceSet(Context ctx, String plmId);
}
