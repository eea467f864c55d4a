// Stand-in for the platform's project resource manager: the resource nodes of the projects.
package com.lanvebex.pos.resource.interfaces;

import matrix.db.Context;

public interface IPLMxPosProjectResourceManager {
	IPLMxPosResourceNode getResourceNodeForCurrentContext(Context ctx, Object unused);

	IPLMxPosResourceNode getCorporateResourceNode(Context ctx);

	IPLMxPosResourceNode getResourceNodeByName(Context ctx, String projectName);
}
