// Stand-in for the platform's project resources: one resource node per project name, kept as a Project object of
// the database (so that transactions cover its bindings); the current node is the project of the context's
// security context, the corporate one is named Corporate, and no node has a parent.
package com.lanvebex.pos.resource.interfaces;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.Store;

public class PLMxPosManagerAccess {
	private static final class Node implements IPLMxPosResourceNode {
		private final String _name;

		Node(String name) {
			_name = name;
		}

		@Override
		public String getNodeName() {
			return _name;
		}

		@Override
		public String[] getBoundResourceSets(Context ctx) {
			Store.Obj p = Store.find("Project", _name, "");
			return p == null ? new String[0] : p.values("BoundResourceSets").toArray(new String[0]);
		}

		@Override
		public IPLMxPosResourceNode getParentNode(Context ctx) {
			return null;
		}

		private void bind(Context ctx, String plmId, boolean bind) {
			synchronized (Store.class) {
				Store.Obj p = Store.find("Project", _name, "");
				if (p == null)
					p = Store.create(ctx, "Project", _name, "", "", null);
				List<String> sets = new ArrayList<>(p.values("BoundResourceSets"));
				sets.remove(plmId);
				if (bind)
					sets.add(plmId);
				Store.set(ctx, p.id, "BoundResourceSets", sets);
			}
		}

		@Override
		public void bindResourceSet(Context ctx, String plmId) {
			bind(ctx, plmId, true);
		}

		@Override
		public void unbindResourceSet(Context ctx, String plmId) {
			bind(ctx, plmId, false);
		}
	}

	private static final IPLMxPosProjectResourceManager _manager = new IPLMxPosProjectResourceManager() {
		@Override
		public IPLMxPosResourceNode getResourceNodeForCurrentContext(Context ctx, Object unused) {
			return new Node(ctx.getRole().substring(ctx.getRole().lastIndexOf('.') + 1));
		}

		@Override
		public IPLMxPosResourceNode getCorporateResourceNode(Context ctx) {
			return new Node("Corporate");
		}

		@Override
		public IPLMxPosResourceNode getResourceNodeByName(Context ctx, String projectName) {
			return new Node(projectName);
		}
	};

	public static IPLMxPosProjectResourceManager getProjectResourceManager() {
		return _manager;
	}
}
