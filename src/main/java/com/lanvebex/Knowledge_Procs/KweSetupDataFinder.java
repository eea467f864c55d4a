/*
 * Resolves an id of the form "<resource set id>|<resource item id>" to a resource item. It walks
 * the project resource hierarchy from the node for the current context up through its parents,
 * then ends at the corporate node. At each node it keeps the bound resource sets whose
 * V_ResourceSetID equals the first part, maps them to M1 ids inside an open modeler session, and
 * builds a resource table only when exactly one id remains. That table is asked for the item named
 * by the second part. A malformed id, or a walk where no node yields a table, returns null.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweAppResourceItem;
import com.lanvebex.knowledge_itfs.IKweAppResourcesTableFinder;
import com.lanvebex.knowledge_itfs.IKweSetupDataFinder;
import com.lanvebex.pos.resource.interfaces.IPLMxPosProjectResourceManager;
import com.lanvebex.pos.resource.interfaces.IPLMxPosResourceNode;
import com.lanvebex.pos.resource.interfaces.PLMxPosManagerAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class KweSetupDataFinder implements IKweSetupDataFinder {



	private String[] parseSetupDataUsageID(String inPosID) {
		// inPosID adheres to the following syntax : <resourceset id>|<resource item id>
		String[] rslt = null;
		if(inPosID!=null)
			rslt = inPosID.split("\\|");
		return rslt;
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.knowledge_itfs.IKweSetupDataFinder#findResourceItem(java.lang.Object, java.lang.String)
	 */
	@Override
	public IKweAppResourceItem findResourceItem(Object inSessionCtx, String inPosID) {
		Context ctx = (Context)inSessionCtx;

		String[] parsedID = parseSetupDataUsageID(inPosID);
		// "a|b|c" or an id without '|' returns null at once.
		if ((parsedID==null) || (parsedID.length !=2))
			return null;
		String resourceSetID = parsedID[0];

		IKweAppResourcesTableFinder tableFinder;
		IPLMxPosProjectResourceManager prMgr = PLMxPosManagerAccess.getProjectResourceManager();
		IPLMxPosResourceNode node = prMgr.getResourceNodeForCurrentContext(ctx, null);  // node may be null
		boolean hasCheckedCorp = false;
		while (node != null) {
			System.out.println("Project = "+node.getNodeName());
			tableFinder = null;
			String[] allResourceSets = node.getBoundResourceSets(ctx);
			if ((allResourceSets != null) && (allResourceSets.length > 0)) {
				try {
					PLMCoreModelerSession cms = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ctx);
					cms.openSession();
					try {
						List<String> allResSets = new ArrayList<String>();
						for (int i=0; i<allResourceSets.length; i++) {
							if (allResourceSets[i] == null)
								continue;
							Map<String, String> infos  = PRMDeploymentSynchronize.getInfosFromResourceSet( cms, allResourceSets[i]).get();
							if (infos != null) {
								if (infos.containsKey("V_ResourceSetID"))
									if (infos.get("V_ResourceSetID").equals(resourceSetID))
										allResSets.add(allResourceSets[i]);
							}
						}
						PRMDeploymentSynchronize.MyLocalModeler lm = (PRMDeploymentSynchronize.MyLocalModeler) cms.getModeler(PRMDeploymentSynchronize.MyLocalModeler.class.getName());
						String[] m1Ids = lm.chgPLMID2M1ID(allResSets);
						if ((m1Ids != null) && (m1Ids.length == 1)) {
							tableFinder = new KweAppResourcesTable(ctx, m1Ids[0]);
						}
					} finally {
						// The session is opened and closed once for each node that has bound
						// resource sets; true is passed on close.
						cms.closeSession(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any error while examining a node aborts the whole walk as an unchecked
					// exception.
					throw new RuntimeException(e);
				} 
			}

			if (tableFinder !=null) {
				// The first node that yields a table decides the result, even when that table does
				// not contain the item; parent nodes are not tried afterwards.
				return tableFinder.findResourceItem(parsedID[1]);
			} else {
				node = node.getParentNode(ctx);
				// The corporate node is visited once, after the topmost parent; hasCheckedCorp
				// stops the walk when the corporate node's own parent chain runs out.
				if ((node == null) && (hasCheckedCorp==false)) {
					node = prMgr.getCorporateResourceNode(ctx);
					hasCheckedCorp=true;
				}
			}
		}

		return null;	
	}

}
