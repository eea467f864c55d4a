// Stand-in for the platform's BLStudio service, a caller of PRMDebugBuilder.bindOrUnbindToCurrentProject:
// it binds or unbinds a resource set (by physical id) on the current project.
package com.lanvebex.blstudio_ws;

import com.lanvebex.Knowledge_Procs.PRMDebugBuilder;
import com.lanvebex.knowledge_impls.KweUtils;

import java.util.List;

import matrix.db.Context;

public class BLStudio {
	public static KweUtils.Try<KweUtils.Either<String, KweUtils.Tuple.Pair<Boolean, List<String>>>> _bindOrUnbindResourceset(Context ctx, String resourceSetId, boolean bind) {
		return KweUtils.Try.m.of(() -> PRMDebugBuilder.bindOrUnbindToCurrentProject(ctx, resourceSetId, bind));
	}
}
