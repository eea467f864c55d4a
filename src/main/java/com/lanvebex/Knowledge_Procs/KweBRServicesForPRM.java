/*
 * Resolves, for one opening ID, the business rules and criterion values that are attached to the
 * resource sets of the current project, and registers them as AND-conditions on a
 * BusinessRulesRoot. fillWithOpenings finds the opening set through the XML setup parser. It then
 * asks a KweCacheForConsolidatedView for that set's map, passing a function that builds the map on
 * a miss by climbing the project node chain and expanding the resource sets in the database. The
 * cache mode is fixed by the factory method used: 0 borrows a per-CE-stamp view, 1 keeps no view
 * between calls, and 2 forwards to shared views through a proxy. The proxy keys those shared views
 * by a timestamp property, tenant and role, and invalidateBLcache rewrites that timestamp.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_impls.KweBRServicesAdapter;
import com.lanvebex.knowledge_impls.KweBasicSLRUCache;
import com.lanvebex.knowledge_impls.KweBasicSLRUCacheManager;
import com.lanvebex.knowledge_impls.KweBodyCATRuleAbstract;
import com.lanvebex.knowledge_impls.KweBodyPersistence;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.IKweBROpening;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweOpeningSet;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.pos.resource.interfaces.IPLMxPosProjectResourceManager;
import com.lanvebex.pos.resource.interfaces.IPLMxPosResourceNode;
import com.lanvebex.pos.resource.interfaces.PLMxPosManagerAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.jsystem.util.Sys;
import com.matrixone.vplm.posmodel.VPLMProject;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.MQLCommand;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class KweBRServicesForPRM extends KweBRServicesAdapter implements IKweBRServices {

	/**
	 * Prefix of the expression names built by KweBodyCATRuleCBP.getExprName.
	 */
	public static final String strJPOforCATRule_Prefix = "kweBR_";

	/**
	 * Read once when the class loads. When set, the expansion also selects semantic-relation path
	 * data, and a sub-item's resource id is found by a query on that path instead of by the
	 * PLMResourceSetSubItemResource relation.
	 */
	static final boolean is_CBP_active_with_path = System.getenv("CKE_NEW_PRM_MODEL_PATH") != null ;

	/**
	 * Sends a trace on the CKE_PRMCACHE_TRACES channel; each "{}" in the message is filled in
	 * order from objMessage.
	 */
	public static void printPRMCacheTrace(final String strMessage, final Object... objMessage) {
		printBusinessRulesTrace(CKE_PRMCACHE_TRACES, strMessage, objMessage);
	}

	/**
	 * Shared by every consolidated view and its subclasses, so each instance gets a distinct index
	 * in its toString, for example "[cv-0]", "[scv-1]" or "[cvproxy-2]".
	 */
	private static final AtomicLong _consolidatedView_counter = new AtomicLong(0);

	/**
	 * For each context key it caches the pool of project resource nodes, the node of the current
	 * project and the corporate node. It also caches, per opening-set ID, the map built by
	 * fromOpeningSetToDeployedModel. The maps are plain HashMaps with no locking here; the shared
	 * subclass adds synchronized overrides.
	 */
	public static class KweCacheForConsolidatedView extends KweCacheForBRForDumpByPass {

		/**
		 * Wraps one resource node and fills in its bound resource sets, project solution and
		 * parent link once, on the first getBoundResourceSets or getProjectSolution call. After
		 * that the underlying node reference is dropped.
		 */
		class KweCacheForPosResourceNode {
			/**
			 * Taken from the enclosing view's counter, so indices count per view and not per
			 * process.
			 */
			private final long _rscnode_idx;
			private IPLMxPosResourceNode projectRscNode;
			private String projectRscNode_getNodeName;
			private String[] rscSets;
			private String projSolution;
			private KweCacheForPosResourceNode parentNode;

			/**
			 * The name is captured here because projectRscNode is cleared after computing, while
			 * toString, the dump and the parent climb in fillWithOpenings still read the name.
			 */
			public KweCacheForPosResourceNode(IPLMxPosResourceNode projectRscNode) {
				_rscnode_idx = _resourceNode_counter.getAndIncrement();

				this.projectRscNode = projectRscNode;
				this.rscSets = null;
				this.projSolution = null;
				this.parentNode = null;
				if (projectRscNode != null)
					this.projectRscNode_getNodeName = projectRscNode.getNodeName();
			}

			/**
			 * A non-null projectRscNode means the node is not computed yet, and clearing it at the
			 * end makes later calls do nothing. If getBoundResourceSets or getParentNode throws,
			 * the field stays set and the next call computes again. The method expects the node
			 * pool for this key to exist already; getResourceNodeForCurrentContext creates it
			 * before handing out any node.
			 */
			private synchronized void _computeIfNeeded(final Object ctx) {
				if (projectRscNode != null) {
					IPLMxPosResourceNode rscNode = projectRscNode;
					Object keyForCtx = getKeyForCtx(ctx);

					printPRMCacheTrace("{} Begin of node cache computing : {}", this, keyForCtx);

	        		String[] rscs = rscNode.getBoundResourceSets((Context) ctx);
	        		// A null answer becomes an empty array. An empty array tells the parent climb
	        		// in fillWithOpenings to move up one level.
	        		rscSets = rscs != null ? rscs : new String[0];

	        		try {
	        			VPLMProject project = new VPLMProject(projectRscNode_getNodeName);
	        			projSolution = project.getSolution((Context) ctx);
	        		}
	        		catch (Exception ex) {
	        			// Any failure to read the solution leaves an empty solution rather than an
	        			// uncomputed one, so the node is still marked computed.
	        			projSolution = "";
	        		}
	        		projSolution = projSolution != null ? projSolution : "";

	        		IPLMxPosResourceNode parentRscNode = rscNode.getParentNode((Context) ctx);
					if (parentRscNode != null) {
						KweCacheForPosResourceNode oParentNode = null;
						String strParentNode = parentRscNode.getNodeName();
						// The parent is looked up by name in the same key's pool and added there
						// if missing, so two children with the same parent share one parent node
						// and its computed data.
						Map<String, KweCacheForPosResourceNode> mapParentNodes = _rscNodes.get(keyForCtx);

						if (mapParentNodes.containsKey(strParentNode))
							oParentNode = mapParentNodes.get(strParentNode);
						else {
							oParentNode = new KweCacheForPosResourceNode(parentRscNode);
							mapParentNodes.put(strParentNode, oParentNode);
						}

						parentNode = oParentNode;
					} else {
						// A node with no parent is linked to the corporate node. The corporate
						// node is fetched here only if getResourceNodeForCurrentContext did not
						// already store one for this key.
						if (!_corporateProjects.containsKey(keyForCtx)) {
							printPRMCacheTrace("{} No corporate node yet ?!?!?!", this);

							IPLMxPosProjectResourceManager prmMgr = PLMxPosManagerAccess.getProjectResourceManager();
		    	            if (prmMgr != null) {
		    	                IPLMxPosResourceNode corporateResourceNode = prmMgr.getCorporateResourceNode((Context) ctx);
		    	                if (corporateResourceNode != null) {
		    	                	KweCacheForPosResourceNode corpoNode = new KweCacheForPosResourceNode(corporateResourceNode);

		    	    				printPRMCacheTrace("{} Backup adding corporate node : {}", this, keyForCtx);

		    	                	_corporateProjects.put(keyForCtx, corpoNode);
		    	                }
		    	            }
						}

						if (_corporateProjects.containsKey(keyForCtx)) {
							parentNode = _corporateProjects.get(keyForCtx);
							// When the node being computed is the corporate node itself, it would
							// become its own parent. The link is cleared so that getParentNode
							// returns null and the climb ends there.
							if (parentNode == this)
								parentNode = null;
						}
					}

    				printPRMCacheTrace("{} End of node cache computing : {}", this, keyForCtx);

        			projectRscNode = null;
				}
			}

			/**
			 * Returns the stored link without computing it, so it is meaningful only after
			 * getBoundResourceSets or getProjectSolution has run for this node, as the climb in
			 * fillWithOpenings does.
			 */
			public KweCacheForPosResourceNode getParentNode(final Object ctx) {
				KweCacheForPosResourceNode result = parentNode;

				if (result != null && result.projectRscNode_getNodeName != null)
	            	printPRMCacheTrace("{} Resource node parent : {}", this, result);

				return result;
			}

			/**
			 * Returns an empty array when the manager reported none. It returns null only for a
			 * node that was built around a null resource node, because such a node is never
			 * computed.
			 */
			public String[] getBoundResourceSets(final Object ctx) {
				_computeIfNeeded(ctx);

				printPRMCacheTrace("{} getBoundResourceSets : {}", this, rscSets == null ? "not_computed" : Arrays.toString(rscSets));
				return rscSets;
			}

			/**
			 * Never returns null: an uncomputed or missing solution comes back as an empty string.
			 */
			public String getProjectSolution(final Object ctx) {
				_computeIfNeeded(ctx);

				printPRMCacheTrace("{} getProjectSolution : {}", this, projSolution == null ? "not_computed" : projSolution);
				// Need a project solution
				return projSolution == null ? "" : projSolution;
			}

			/**
			 * Prefixes the view's own tag, for example "[cv-0][node-3:name=P]".
			 */
			public @Override String toString() {
				return KweCacheForConsolidatedView.this.toString() + "[node-"+_rscnode_idx+":name="+projectRscNode_getNodeName+"]";
			}
		}

		private final AtomicLong _resourceNode_counter = new AtomicLong(0);
		protected final long _cv_idx;

		/**
		 * Context key, then node name, then node; it is the pool that both the current-project and
		 * the parent lookups reuse.
		 */
		private Map<Object, Map<String, KweCacheForPosResourceNode>> _rscNodes;
		/**
		 * Context key to the node for that context. A null value is stored too, so a context that
		 * found neither a project nor a corporate node keeps getting null without asking again.
		 */
		private Map<Object, KweCacheForPosResourceNode> _currentProjects;
		/**
		 * Context key to the corporate node, which roots every parent chain for that key.
		 */
		private Map<Object, KweCacheForPosResourceNode> _corporateProjects;
		/**
		 * Opening-set ID to the map built for it. This map is not split by context key, so every
		 * context that uses this view gets the same map.
		 */
		private Map<String,
						Map<String,
							List<KweUtils.Tuple.Triple<String,
								Map<String, String>,
								AtomicReference<CacheNameExpressionBuilder>
							>>>> _redirs4opening;
		/**
		 * When true, contexts are keyed by their CE stamp; when false, by the context object
		 * itself.
		 */
		private final boolean _withCtxCEStamp;

		private KweCacheForConsolidatedView(final boolean withCtxCEStamp) {

			this._rscNodes = new HashMap<>();
			this._currentProjects = new HashMap<>();
			this._corporateProjects = new HashMap<>();
			this._redirs4opening = new HashMap<>();
			this._cv_idx = _consolidatedView_counter.getAndIncrement();
			this._withCtxCEStamp = withCtxCEStamp;
		}

		/**
		 * If reading the CE stamp throws, the context object becomes the key, and that context's
		 * entries are stored apart from the stamp-keyed ones.
		 */
		protected Object getKeyForCtx(Object ctx) {
			Object result = null;

			try {
				result = _withCtxCEStamp ? ((Context) ctx).getCEStamp() : ctx;
			}
			catch (Exception ex) {
				result = ctx;
				ex.printStackTrace();
			}

			printPRMCacheTrace("{} getKeyForCtx({}) = {}", this, ctx, result);
			return result;
		}

		/**
		 * A cache hit by key returns at once. On a miss it creates the key's node pool if needed
		 * and asks the project resource manager for the current node, reusing any pooled node of
		 * the same name. It then makes sure the corporate node is cached and falls back to it when
		 * no project node was found. A non-Context argument returns null and stores nothing.
		 */
		public KweCacheForPosResourceNode getResourceNodeForCurrentContext(final Object ctx) {

            KweCacheForPosResourceNode result = null;

        	printPRMCacheTrace("{} >> getResourceNodeForCurrentContext", this);

            if (ctx instanceof Context) {

            	Object keyForCtx = getKeyForCtx(ctx);

            	if (_currentProjects.containsKey(keyForCtx)) {
            		result = _currentProjects.get(keyForCtx);
            	} else {

            		printPRMCacheTrace("{} Project node not in currentProjects cache yet : {}", this, keyForCtx);

            		boolean newPoolOfProject = false;
            		Map<String, KweCacheForPosResourceNode> nodes = null;

            		if (!_rscNodes.containsKey(keyForCtx)) {

            			printPRMCacheTrace("{} Project nodes pool not in cache yet : {}", this, keyForCtx);

            			newPoolOfProject = true;
            			_rscNodes.put(keyForCtx, (nodes = new HashMap<>()));
            		} else {
            			nodes = _rscNodes.get(keyForCtx);
            		}

                    // When no manager is available, result stays null and that null is stored for
                    // the key below.
                    IPLMxPosProjectResourceManager prmMgr = PLMxPosManagerAccess.getProjectResourceManager();
                    if (prmMgr != null) {
                        IPLMxPosResourceNode resourceNodeForCurrentContext = prmMgr.getResourceNodeForCurrentContext((Context) ctx, null);
                        if (resourceNodeForCurrentContext != null) {

                        	String strRscNode = resourceNodeForCurrentContext.getNodeName();
                        	if (nodes.containsKey(strRscNode))
                        		result = nodes.get(strRscNode);
                        	else {
                        		result = new KweCacheForPosResourceNode(resourceNodeForCurrentContext);

                        		printPRMCacheTrace("{} Project node {}/{} added to Project nodes pool : {}", this, strRscNode, result, keyForCtx);

                        		nodes.put(strRscNode, result);
                        	}
                        } else {
                        	printPRMCacheTrace("{} Unable to get current project", this);
                        }

                        if (!_corporateProjects.containsKey(keyForCtx)) {
                        	IPLMxPosResourceNode corporateResourceNode = prmMgr.getCorporateResourceNode((Context) ctx);
                        	if (corporateResourceNode != null) {

                        		KweCacheForPosResourceNode corpoNode = new KweCacheForPosResourceNode(corporateResourceNode);

                				printPRMCacheTrace("{} Adding corporate node {} to cache : {}", this, corpoNode, keyForCtx);

                        		_corporateProjects.put(keyForCtx, corpoNode);
                        	} else {
                        		printPRMCacheTrace("{} Unable to get corporate project", this);
                        	}
                        }

                        if (result == null) {
                        	result = _corporateProjects.get(keyForCtx);

                        	printPRMCacheTrace("{} Getting directly the Corporate node {}", this, result);
                        }
                    }

                    printPRMCacheTrace("{} Adding project node to currentProjects cache : {}", this, keyForCtx);

                    // Stored even when null, so later calls for this key return the same answer
                    // without querying the manager again.
                    _currentProjects.put(keyForCtx, result);
            	}
            }

        	printPRMCacheTrace("{} << getResourceNodeForCurrentContext = {}", this, result);

			return result;
		}

		/**
		 * Looks the opening-set ID up in the per-view map. On a miss with a non-null builder it
		 * stores f(this) and returns it; with a null builder it is only a lookup, which is how
		 * fillWithOpenings tests for an existing entry. An exception from the builder is printed
		 * and null is returned with nothing stored. A null result is stored, but it still reads as
		 * a miss next time.
		 */
		public Map<String,
						List<KweUtils.Tuple.Triple<String,
							Map<String, String>,
							AtomicReference<CacheNameExpressionBuilder>
						>>> fromOpeningSetToDeployedModel(final Object ctx, final String openingID, final Function<KweCacheForConsolidatedView,
								Map<String,
									List<KweUtils.Tuple.Triple<String,
										Map<String, String>,
										AtomicReference<CacheNameExpressionBuilder>
									>>>> f) {

    		Map<String,
				List<KweUtils.Tuple.Triple<String,
					Map<String, String>,
					AtomicReference<CacheNameExpressionBuilder>
				>>> result = this._redirs4opening.get(openingID);

    		if (result == null && f != null) {
    			try {

    				result = f.apply(this);

    				this._redirs4opening.put(openingID, result);
    				printPRMCacheTrace("{} Resource node opening set '{}' cache update", this, openingID);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}

    		return result;
		}

		public @Override String toString() {
			return "[cv-"+_cv_idx+"]";
		}

		/**
		 * For each context key it lists the pooled node names with their resource sets, then the
		 * corporate node. It then lists the cached opening-set IDs, which repeat under every key
		 * because that map is not split by key. Uncomputed nodes print their sets as "null".
		 */
		public String toStringDump(final Object ctx) {
			StringBuffer buffer = new StringBuffer();

	        for (Map.Entry<Object, Map<String, KweCacheForPosResourceNode>> entryForCtx : _rscNodes.entrySet()) {
	        	buffer.append(" [").append(entryForCtx.getKey()).append(" -> {");

	        	Map<String, KweCacheForPosResourceNode> nodes = entryForCtx.getValue();

	        	for (Map.Entry<String, KweCacheForPosResourceNode> entry : nodes.entrySet()) {
	        		KweCacheForPosResourceNode node = entry.getValue();

	        		buffer.append(" [").append(node.projectRscNode_getNodeName)
	        			.append(", ").append(Arrays.toString(node.rscSets)).append(']');
	        	}

        		KweCacheForPosResourceNode corpoNode = _corporateProjects.get(entryForCtx.getKey());
        		if (corpoNode != null) {
        			buffer.append(" [").append(corpoNode.projectRscNode_getNodeName)
        					.append(", ").append(Arrays.toString(corpoNode.rscSets)).append(']');
        		}

	        	if (!_redirs4opening.isEmpty()) {
	        		buffer.append(" [").append((_redirs4opening.keySet().toString())).append(']');
	        	}

	        	buffer.append("}]");
	        }

	        return buffer.toString();
	    }

		/**
		 * The base dump never reads the context, so null is accepted here.
		 */
		public String toStringDump() {
			return toStringDump(null);
		}
	}

	private static final Map<String,
		List<KweUtils.Tuple.Triple<String,
			Map<String, String>,
			AtomicReference<CacheNameExpressionBuilder>
		>>> _noXMLforThatOpening = new HashMap<>();


	/**
	 * Type 2 sets this in the constructor. Types 0 and 2 also keep the first view that
	 * fillWithOpenings uses, and getCurrentProjectSolution puts in a temporary one while it runs.
	 */
	private KweCacheForConsolidatedView _posCache = null;

	/**
	 * 0, 1 or 2, fixed by the factory method that created the instance; it is read in
	 * fillWithOpenings and returned by getCacheType.
	 */
	private final int _type_of_cache;

	/**
	 * Opening IDs already handled by this instance. An ID is added before the authorization and
	 * XML checks, so an opening that was refused or had no opening set is also skipped on later
	 * calls.
	 */
	private final List<String> _filled_openings = new ArrayList<String>();

    /**
     * Filler for the "POSCache" SLRU cache, whose key is a CE stamp. Its views are built with the
     * CE-stamp flag on, so their inner maps are keyed by stamp as well.
     */
    static final KweBasicSLRUCache.CacheFiller<String, KweCacheForConsolidatedView> _posCacheFiller = new KweBasicSLRUCache.CacheFiller<String, KweCacheForConsolidatedView>() {
			@Override
			public KweCacheForConsolidatedView compute(String key) {
				return new KweCacheForConsolidatedView(true);
			}
		};

	private static final String sPOSSharedCache = "POSSharedCache";

	/**
	 * Each factory call returns a new instance, so the list of handled openings and any kept view
	 * belong to that instance only; this one uses mode 0.
	 */
	public static IKweBRServices getBRServices()
    {
		KweBRServicesForPRM prm = new KweBRServicesForPRM(0);
		printPRMCacheTrace("Old PRM asked for : {}", prm);

		return prm;
    }

	/**
	 * Mode 1: fillWithOpenings builds or borrows a view for each call but never keeps it.
	 */
	public static IKweBRServices getBRServicesWithoutCache() {
		KweBRServicesForPRM prm = new KweBRServicesForPRM(1);
		printPRMCacheTrace("PRM without cache asked for : {}", prm);

		return prm;
	}

	/**
	 * Mode 2: the constructor plugs in a proxy that forwards to the shared views.
	 */
	public static IKweBRServices getBRServicesWithCache() {
		KweBRServicesForPRM prm = new KweBRServicesForPRM(2);
		printPRMCacheTrace("PRM with cache asked for : {}", prm);

		return prm;
	}

	/**
	 * Every context maps to the single key this view was created with, so each per-key map holds
	 * at most one entry. The public entry points are synchronized on the view, so threads can
	 * share it through the SLRU cache.
	 */
	public static class KweSharedCacheForConsolidatedView extends KweCacheForConsolidatedView {

		final String _key;

		public KweSharedCacheForConsolidatedView(final String key) {
			super(false);

			this._key = key;
		}

		/**
		 * The context is ignored; the key string given by the filler is the only key.
		 */
		protected @Override Object getKeyForCtx(Object ctx) {
			printPRMCacheTrace("{} getKeyForCtx({}) = {}", this, ctx, _key);
			return _key;
		}

		public synchronized @Override KweCacheForPosResourceNode getResourceNodeForCurrentContext(final Object ctx) {
			return super.getResourceNodeForCurrentContext(ctx);
		}

		public synchronized @Override Map<String,
												List<KweUtils.Tuple.Triple<String,
													Map<String, String>,
													AtomicReference<CacheNameExpressionBuilder>
												>>> fromOpeningSetToDeployedModel(final Object ctx, final String openingID, final Function<KweCacheForConsolidatedView,
														Map<String,
															List<KweUtils.Tuple.Triple<String,
																Map<String, String>,
																AtomicReference<CacheNameExpressionBuilder>
															>>>> f) {
			return super.fromOpeningSetToDeployedModel(ctx, openingID, f);
		}

		public @Override String toString() {
			return "[scv-"+_cv_idx+"]";
		}

		public @Override synchronized String toStringDump(final Object ctx) {
			return super.toStringDump(ctx);
		}

		public @Override synchronized String toStringDump() {
			return super.toStringDump();
		}
	}

    /**
     * Filler for the shared cache: the SLRU key string becomes the view's only context key.
     */
    static final KweBasicSLRUCache.CacheFiller<String, KweCacheForConsolidatedView> _posCacheFiller2 = new KweBasicSLRUCache.CacheFiller<String, KweCacheForConsolidatedView>() {
			@Override
			public KweCacheForConsolidatedView compute(String key) {
				return new KweSharedCacheForConsolidatedView(key);
			}
		};


	static final String kweVault = "vplm";
	static final String kwePolicy = "kwePolicy";

	static final String openingTypeName = "kweOpening";
	static final String openingNameAttributeName = "kweOpeningName";
	static final String openingAttrName = "kweOpeningAttributeName";
	static final String openingAttrType = "kweOpeningAttributeType";
	static final String openingAttrRel = "kweOpeningAttribute";
	static final String openingRuleBody = "kweRuleForOpeningBody";
	static final String openingRuleTS = "kweRuleForOpeningTimeStamp";
	static final String openingExecType = "kweRuleForOpeningExecutionType";
	static final String openingRule = "kweRuleForOpening";

	/**
	 * Names read from the rule relation during the expansion: the relation itself, and the
	 * attributes holding the fact type and the newline-separated condition pairs.
	 */
	static final String resourceSetToBRRel = "kweResourceSetToRuleRelation";
	static final String resourceSetToBRType = "kweRedirectionType";
	static final String resourceSetToBRCondition = "kweRedirectionCondition";

	static final String relResourceSet2Table = "PLMResourceSet2Table";
	static final String typResourceSetTable = "PLMResourceSetTable";

	static final String relRscTable2RscItem = "PLMResourceSetTable2Item";
	static final String typRscItem = "PLMResourceSetItem";
	static final String relRscItem2Criterion = "PLMResourceSetItem2Criterion";
	static final String typRscItemCriterion = "PLMResourceSetItemCriterion";

	static final String relRscItem2SubItem = "PLMResourceSetItem2SubItem";
	static final String typRscSubItem = "PLMResourceSetSubItem";
	static final String relRscItem2Resource = "PLMResourceSetSubItemResource";

	static final String relRscSubItem2CritValue = "PLMResourceSetSubItem2CriterionValue";
	static final String typRscCriterionValue = "PLMResourceSetSubItemCriterionValue";

	/**
	 * Type searched in deployment mode for the resource set named from ADL_ODT_UUID.
	 */
	static final String resourceSetVPLMtyp = "PLMResourceSetRepReference";

    /**
     * An entry counts as up to date while it is at most maxAge old. maxAge is 6*60*60*1000 =
     * 21,600,000 ms. isUptodate tests current - maxAge <= stamp, so an entry stamped at t is still
     * current at t+21,600,000 and stale one millisecond later. The handler also answers true to
     * resetAgeOnAccess.
     */
    public static class TimeAndResetValueUpdate extends KweBasicSLRUCacheManager.ValueHandler {

    	final long maxAge = 6l*60l*60l*1000l;

    	public boolean resetAgeOnAccess() {
    		return true;
    	}

		public Object getCurrentDate() {
			return Long.valueOf(System.currentTimeMillis());
		}

		public boolean isUptodate(Object valueDate, Object currentDate) {
			return (Long)currentDate - maxAge <= (Long)valueDate;
		}

		public void disposeHandler() {
			// Nothing to do
		}
    }

	/**
	 * Holds no data itself. Each call is forwarded to a KweSharedCacheForConsolidatedView from the
	 * "POSSharedCache" SLRU cache, picked by a key made of the data-setup timestamp, tenant and
	 * role.
	 */
	public static class KweCacheForConsolidatedViewProxy extends KweCacheForConsolidatedView {

		private KweCacheForConsolidatedView _lastCache = null;
		private WeakReference<Object> _ctxForLastCache = null;

		public KweCacheForConsolidatedViewProxy() {
			super(false);
		}

		/**
		 * Synchronized. The key is recomputed only when a different context object is passed, or
		 * when the weak reference to the last context has been cleared; otherwise the last view is
		 * returned. The SLRU cache is created on first use with PROBATION 10, PROTECTED 30 and the
		 * time-based value handler.
		 */
		private synchronized KweCacheForConsolidatedView _getCache(final Object ctx) {
			if (_ctxForLastCache == null || _ctxForLastCache.get() != ctx) {

				KweBasicSLRUCache cache = KweBasicSLRUCacheManager.get(sPOSSharedCache);
				if (cache == null) {
					Map<String, Object> cacheOptions = new HashMap<String, Object>();

					cacheOptions.put("PROBATION", Integer.valueOf(10));
					cacheOptions.put("PROTECTED", Integer.valueOf(30));
					cacheOptions.put("VALUEHANDLER", new TimeAndResetValueUpdate());

					// Statistics are turned on only when ODT_LOG_NAME is set.
					if (System.getenv("ODT_LOG_NAME") != null)
						cacheOptions.put("WITHSTAT", true);

					cache = KweBasicSLRUCacheManager.getOrCreate(sPOSSharedCache, cacheOptions);
				}

				String strLastTS = null;

				Context context = (Context) ctx;
				try {
			        final String propName = "DataSetupTimeStamp";

			        // With ODT_LOG_NAME set, the program's property for the ADL_ODT_UUID suffix is
			        // selected as well, so strLastTS holds both values. The key then changes when
			        // either property does.
			        if (System.getenv("ODT_LOG_NAME") != null) {
						final String sAdl_uuid = System.getenv("ADL_ODT_UUID");
			        	String propNameForAdlUUID = propName + "_" + sAdl_uuid;

			        	strLastTS = MQLCommand.exec(context, "print prog $1 select $2 $3 dump",
			        			new String[] { "emxPLMDictionaryProgram", "property["+propName+"].value", "property["+propNameForAdlUUID+"].value"});
					}
			        else {
			        	strLastTS = MQLCommand.exec(context, "print prog $1 select $2 dump",
			        			new String[] { "emxPLMDictionaryProgram", "property["+propName+"].value"});
			    	}

			        printPRMCacheTrace("{} Timestamp computation for "+sPOSSharedCache+" = {}", this, strLastTS);

				} catch (Exception e) {
					// When the query fails, every such context shares this fixed timestamp text
					// and therefore the same shared view for its tenant and role.
					strLastTS = "not computed";
					e.printStackTrace();
				}

				String strTenant = context.getTenant();
				String description = "";
				try {

					// When strLastTS parses as milliseconds, the formatted date is appended in
					// parentheses. Otherwise, for example when it holds two values or the failure
					// text, the parse throws and the description is empty.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"); // Date format

					description = formatter.format(new Date(Long.parseLong(strLastTS)));
					description = description != null ? "("+description+")" : "";
				}
				catch (Exception ex) {

					description = "";
				}

				// The key has the form "TS:<timestamp><description>_tenant:<tenant>_<role>", with
				// a null tenant written as empty text. On a miss, the second filler creates a
				// shared view whose only key is this string.
				KweCacheForConsolidatedView result = (KweCacheForConsolidatedView) cache.getCachedValue("TS:"+strLastTS+description+"_tenant:"+(strTenant != null ? strTenant : "")+"_"+context.getRole(), _posCacheFiller2);
				// A weak reference lets the context be collected; once it is, the next call
				// recomputes the key.
				_ctxForLastCache = new WeakReference<>(ctx);
				_lastCache = result;

				printPRMCacheTrace("{} plugged to "+sPOSSharedCache+" {}", this, this._lastCache);
			}

			return this._lastCache;
		}

		public @Override KweCacheForPosResourceNode getResourceNodeForCurrentContext(final Object ctx) {
			return this._getCache(ctx).getResourceNodeForCurrentContext(ctx);
		}

		public @Override Map<String,
								List<KweUtils.Tuple.Triple<String,
									Map<String, String>,
									AtomicReference<CacheNameExpressionBuilder>
								>>> fromOpeningSetToDeployedModel(final Object ctx, final String openingSetID, final Function<KweCacheForConsolidatedView,
										Map<String,
											List<KweUtils.Tuple.Triple<String,
												Map<String, String>,
												AtomicReference<CacheNameExpressionBuilder>
											>>>> f) {

			// The opening-set map comes from the shared view picked for this context, so contexts
			// with the same timestamp, tenant and role share one map.
			return this._getCache(ctx).fromOpeningSetToDeployedModel(ctx, openingSetID, f);
		}

		public @Override String toString() {
			return "[cvproxy-"+_cv_idx+"]";
		}

		/**
		 * The dump is the forwarded view's dump, marked with "proxyTo:".
		 */
		public @Override String toStringDump(final Object ctx) {
			KweCacheForConsolidatedView cv =  this._getCache(ctx);

			return "proxyTo:" + cv.toStringDump(ctx);
		}
	}

	public static void deployment(final Context deploymentKweContext) {
        throw new RuntimeException("Pas migre vers nouveau modele");

	}

	public KweBRServicesAdapter getPRMImplementation() {
		return this;
	}

	/**
	 * Only mode 2 gets a view at construction; the other modes start with none.
	 */
	private KweBRServicesForPRM(final int type_of_cache) {
		super();

		_type_of_cache = type_of_cache;
		if (_type_of_cache == 2) {
			_posCache = new KweCacheForConsolidatedViewProxy();
		}
	}

	public @Override String toString() {
		return "[brprm-"+(_posCache != null ? _posCache.toString() : "nocache")+"]";
	}

	protected int getCacheType() {
		return _type_of_cache;
	}

	/**
	 * Returns the solution of the current project node, or of the corporate node when there is
	 * none. Without a node it returns "". When no view is kept, a temporary one is used and
	 * cleared in the finally block, so nothing is kept; a view that was already in place is left
	 * as it is.
	 */
	protected String getCurrentProjectSolution(final Object ctx) {

		final String noSolutionProject = "";
		String result = noSolutionProject;

		boolean deleteCacheAtTheEnd = _posCache != null;
		try {

			if (_posCache == null) {
				_posCache = new KweCacheForConsolidatedView(false);
			}

			KweCacheForConsolidatedView.KweCacheForPosResourceNode prn = _posCache.getResourceNodeForCurrentContext(ctx);

			if (prn != null) {
				String projSol = prn.getProjectSolution(ctx);

				if (projSol != null)
					result = projSol;
			}
		} finally {
			if (!deleteCacheAtTheEnd)
				_posCache = null;
		}

		return result;
	}

	protected IKweType createRuleContextTypeForOpeningID(final Object context, final String openingID) {

		if (!(context instanceof Context))
			return null;

		return null;
	}

	/**
	 * Its body comes from the rule object named by physicalID. It is built by
	 * CacheNameExpressionBuilderBO for the rule relations found in a resource set.
	 */
	public static class CacheNameExpressionBO extends CacheNameExpression {

		/**
		 * Null until expressionCanBeGenerated copies physicalID into it. While it is null,
		 * getBodyPersistence returns null and the priority test cannot decide.
		 */
		public String plmBusinessRuleM1ID;

		/**
		 * 0 means not decided yet, 1 means the body has the priority marker, and 2 means it does
		 * not.
		 */
		private int _has_priority;
		public boolean readable;

		public CacheNameExpressionBO(final String M1ID, final String plmID) {
			super(M1ID, plmID);

			this.plmBusinessRuleM1ID = null;
			this._has_priority = 0;
			this.readable = true;
		}

		public boolean isDSCache() {
			return false;
		}

		/**
		 * Decided once: the full body is read and tested for the marker, and only a decided answer
		 * is kept. A null body keeps the state at 0, so the next call reads the body again.
		 */
		public boolean isPriorityCache(Object ctx) {
			if (_has_priority == 0) {
				expressionCanBeGenerated();
				final KweBodyPersistence bodyPersistence = getBodyPersistence(ctx, true, "Feature");
				final String fullBody = bodyPersistence == null ? null : bodyPersistence.getFullBody(ctx);

				// The priority marker is expected at the start of the third line; an unreadable body is not cached
				final String str = "/* -- HASPRIORITY -- */";
				if (fullBody != null)
					_has_priority = fullBody.startsWith(str, fullBody.indexOf('\n', fullBody.indexOf('\n')+1)+1) ? 1 : 2;
			}

			printBusinessRulesTrace(CKE_CUSTO_TRACES, "Priority cache test on : {}/{} = {}", new Object[] { plmBusinessRuleM1ID, physicalID, _has_priority == 1 });

			return _has_priority == 1;
		}

		public boolean isExclusive() {
			return false;
		}

		/**
		 * The ID is copied only while readable is true; the method returns readable.
		 */
		public boolean expressionCanBeGenerated() {

			if (readable)
				this.plmBusinessRuleM1ID = this.physicalID;

			return readable;
		}

		/**
		 * The object is opened only to check that the ID resolves, and its name is used in the
		 * trace. If open throws, bo stays null and null is returned. A failure after open, in
		 * getName or close, still leaves bo set, so a body is returned.
		 */
		public KweBodyPersistence getBodyPersistence(Object ctx, boolean isReal, String featureType) {
			if (plmBusinessRuleM1ID != null && ctx instanceof Context) {
				BusinessObject bo = null;
				String name = null;
				try {
					bo = BusinessObject.open((Context) ctx, plmBusinessRuleM1ID);
					name = bo.getName();
					bo.close((Context) ctx);
				} catch (MatrixException me) {
					// ignored
				}

				if (bo != null) {
					printBusinessRulesTrace(CKE_CUSTO_TRACES, "BO objet choisi : {} ({})", new Object[] { name, plmBusinessRuleM1ID });

 					return new KweBodyCATRuleBO(plmBusinessRuleM1ID, this.realType, featureType);
				}
			}

			return null;
		}
	}

	public static class CacheNameExpressionBuilderBO extends CacheNameExpressionBuilder {

		private final String physicalID;

		public CacheNameExpressionBuilderBO(final String physicalID) {
			super();

			this.physicalID = physicalID;
		}

		public @Override String getPhysicalID() {
			return this.physicalID;
		}

		/**
		 * dsName goes in as the expression's first constructor argument and the stored ID as the
		 * second.
		 */
		public @Override CacheNameExpression build(final String dsName) {
			CacheNameExpressionBO result = new CacheNameExpressionBO(dsName, physicalID);

			return result;
		}
	}

	/**
	 * Builds an expression body from the business rule: the body text, execution type and
	 * precedence bit are fetched through a modeler session, then turned into the old body format.
	 */
	public static class KweBodyCATRuleCBP extends KweBodyCATRuleAbstract {

		final String _BusinessRuleOId;
		private final String _factType;
		private final String _contextType;

		public KweBodyCATRuleCBP(String _physicalID, String _factType, String _contextType) {
			super();
			this._BusinessRuleOId = _physicalID;
			this._factType = _factType;
			this._contextType = _contextType;
		}

		/**
		 * Dots in the ID become underscores. For example, ID "a.b" with fact type "T" gives
		 * "kweBR_a_b_T".
		 */
		public String getExprName() {
			String idMethod = this._BusinessRuleOId.replace('.', '_');
			return strJPOforCATRule_Prefix + idMethod + "_" + this._factType;
		}

		/**
		 * The ID is converted to a PLM id and the info future is awaited inside the session, which
		 * is closed in the finally block before the map is read. An execution type of "1" sets the
		 * boolean flag. Any failure, including a missing or non-numeric execution type, is traced
		 * and gives null.
		 */
		public @Override String getFullBody(Object ctx) {
			String result = null;

			try {
				PLMCoreModelerSession localModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext((Context) ctx);
				localModelerSession.openSession();
				Map<String, String> m_binfos;
				try {
					PRMDeploymentSynchronize.MyLocalModeler localModeler = (PRMDeploymentSynchronize.MyLocalModeler) localModelerSession
							.getModeler(PRMDeploymentSynchronize.MyLocalModeler.class.getName());

					List<String> cnextBRID = new ArrayList<String>();
					cnextBRID.add(_BusinessRuleOId);
					String[] plmidBR = localModeler.chgM1ID2PLMID(cnextBRID);
					Future<Map<String, String>> future_binfos = PRMDeploymentSynchronize.getInfosFromBusinessRule(localModelerSession, plmidBR[0]);
					m_binfos = future_binfos.get();
				} finally {
					localModelerSession.closeSession(true);
				}

				String newCNXBody_BR = m_binfos.get("V_Body");
				String strExecType = m_binfos.get("V_ExecutionType");
				String strHPbit = m_binfos.get("V_hasPrecedence");
				String CNXBody_BR = KweBRServicesAdapter.fromNewBodyAndPrecedenceToOldBody(newCNXBody_BR, strHPbit);
				final int execType = Integer.parseInt(strExecType);
				result = fromCATRuleBodyToExprBody(getExprName(), CNXBody_BR, _factType, _contextType, execType == 1);
			}
			catch (Exception ex) {

				printBusinessRulesTrace(CKE_CUSTO_TRACES, "Unable to get BR body : {}", new Object[] { ex.getMessage() });
				ex.printStackTrace();
			}

    			return result;
		}

		/**
		 * Reads the rule's timestamp attribute by ID. Any exception, such as no matching object or
		 * a non-numeric value, yields -1.
		 */
		public long getTS(Object ctx) {
			long sTS = -1;
			try (QueryIterator qiBRExec = QueryParams.getParams().setIds(new String[] {_BusinessRuleOId}).setSelectStatements(new String[] {openingRuleTS}).exec((Context) ctx)) {
				qiBRExec.hasNext();
				BusinessObjectWithSelect bosBRExec = qiBRExec.next();

				String sTS_ = bosBRExec.getSelectData(openingRuleTS);
				sTS = Long.parseLong(sTS_);
			} catch (Exception e) {
				sTS = -1;
			}

			return sTS;
		}
	}

	/**
	 * Mirrors CacheNameExpressionBO, but its body is a KweBodyCATRuleCBP and it swallows any
	 * Exception, not only MatrixException. It is built for the resource rows found under a
	 * resource-set sub-item.
	 */
	public static class CacheNameExpressionCBP extends CacheNameExpression {

		public String plmBusinessRuleID;

		private int _has_priority;
		public boolean readable;

		public CacheNameExpressionCBP(final String M1ID, final String plmID) {
			super(M1ID, plmID);

			this.plmBusinessRuleID = null;
			this._has_priority = 0;
			this.readable = true;
		}

		public boolean isDSCache() {
			return false;
		}

		/**
		 * Same one-time priority test as the BO variant: the marker must start the third line, or
		 * the start of the body when it has fewer than two newlines.
		 */
		public boolean isPriorityCache(Object ctx) {
			if (_has_priority == 0) {
				expressionCanBeGenerated();
				final KweBodyPersistence bodyPersistence = getBodyPersistence(ctx, true, "Feature");
				final String fullBody = bodyPersistence == null ? null : bodyPersistence.getFullBody(ctx);
				// The priority marker is expected at the start of the third line; an unreadable body is not cached
				final String str = "/* -- HASPRIORITY -- */";
				if (fullBody != null)
					_has_priority = fullBody.startsWith(str, fullBody.indexOf('\n', fullBody.indexOf('\n')+1)+1) ? 1 : 2;
			}

			printBusinessRulesTrace(CKE_CUSTO_TRACES, "Priority cache test on : {}/{} = {}", new Object[] { plmBusinessRuleID, physicalID, _has_priority == 1 });

			return _has_priority == 1;
		}

		public boolean isExclusive() {
			return false;
		}

		public boolean expressionCanBeGenerated() {

			if (readable)
				this.plmBusinessRuleID = this.physicalID;

			return readable;
		}

		/**
		 * As in the BO variant, any failure after open still leaves bo set, so a CBP body is
		 * returned. A failure in open returns null.
		 */
		public KweBodyPersistence getBodyPersistence(Object ctx, boolean isReal, String featureType) {
			if (plmBusinessRuleID != null && ctx instanceof Context) {
				BusinessObject bo = null;
				String name = null;
				try {
					bo = BusinessObject.open((Context) ctx, plmBusinessRuleID);
					name = bo.getName();
					bo.close((Context) ctx);
				}
	 			catch (Exception e) {
					// ignored
				}

				if (bo != null) {
					printBusinessRulesTrace(CKE_CUSTO_TRACES, "BO objet choisi : {} ({})", new Object[] { name, plmBusinessRuleID });

					return new KweBodyCATRuleCBP(plmBusinessRuleID, this.realType, featureType);
				}
			}

			return null;
		}
	}

	public static class CacheNameExpressionBuilderCBP extends CacheNameExpressionBuilder {

		private final String physicalID;

		public CacheNameExpressionBuilderCBP(final String physicalID) {
			super();

			this.physicalID = physicalID;
		}

		public @Override String getPhysicalID() {
			return this.physicalID;
		}

		public @Override CacheNameExpression build(final String dsName) {
			CacheNameExpressionCBP result = new CacheNameExpressionCBP(dsName, physicalID);

			return result;
		}
	}

	/**
	 * Read once when the class loads; any case of "true" turns it on.
	 */
	private static final boolean _MultiTenant = "true".equalsIgnoreCase(Sys.getEnv("MX_IS_MULTI_TENANT_SYSTEM"));

	/**
	 * Only the INFRAVaultsSelection opening is refused, and only on a multi-tenant system; every
	 * other opening is allowed.
	 */
	private boolean _isBLCustomizationAuthorized(final String openingID) {

		if ("INFRAVaultsSelection".equals(openingID) && _MultiTenant) {
			// Not to be used on Cloud
			return false;
		}

		return true;
	}

	/**
	 * Leaves the root untouched when the context is not a Context, the ID is null, the ID was
	 * already handled, or no opening set declares the ID. Otherwise it gets the opening set's map
	 * from a view, building it if needed. Each tuple stored under this opening ID becomes an AND
	 * of its criterion values, added to the opening-type scripts for the project and fact type.
	 */
	public void fillWithOpenings(final Object ctx, final BusinessRulesRoot brRoot, final String openingID) {

		if (!(ctx instanceof Context))
			return;

		if (openingID == null)
			return;

		if (_filled_openings.contains(openingID)) {

			printBusinessRulesTrace(CKE_CUSTO_TRACES, "Runtime cache for opening {} already filled", new Object[] { openingID });
	        return;
	    }

		_filled_openings.add(openingID);

		if (!_isBLCustomizationAuthorized(openingID)) {

			printBusinessRulesTrace(CKE_CUSTO_TRACES, "Opening {} not to be used on Cloud", new Object[] { openingID });
			return;
		}

		String resourceSetIdForOpening = null;

		// The parser is obtained by casting the global business-rule services to the setup-data
		// parser interface.
		IKweSetupDataXMLParser parser = (IKweSetupDataXMLParser) KweInterfacesServices.getBRServices();
		if (parser != null) {
			// Opening sets are searched in list order, and both loops stop at the first opening
			// whose ID matches and whose scope is 2 or 3; that set's ID is used.
			final List<IKweOpeningSet> listOfOpeningSets = parser.getOpeningSets(ctx);
			Iterator<IKweOpeningSet> itr = listOfOpeningSets.iterator();
			while (itr.hasNext() && resourceSetIdForOpening == null) {
				IKweOpeningSet openingSet = itr.next();

				final List<IKweBROpening> bros = openingSet.getBusinessRuleOpenings();

				for (Iterator<IKweBROpening> itr2 = bros.iterator(); itr2.hasNext() && resourceSetIdForOpening == null;) {
					IKweBROpening brOpening = itr2.next();

					if (openingID.equals(brOpening.getId()) && (brOpening.getScope()==3 || brOpening.getScope()==2))
						resourceSetIdForOpening = openingSet.getId();
				}
			}
		}
        // Project or corporate custo
        if (resourceSetIdForOpening == null) {

			printPRMCacheTrace("Opening '{}' not defined in a XML", openingID);
        	return;
        }

        final String f_resourceSetIdForOpening = resourceSetIdForOpening;

        KweCacheForConsolidatedView currentCache = null;
		// Only mode 0 borrows a view from the "POSCache" SLRU cache keyed by the CE stamp, and
		// only when it keeps no view or its view lacks this opening set. Any failure leaves
		// currentCache null and falls through.
		if (_type_of_cache == 0 && (_posCache == null || _posCache.fromOpeningSetToDeployedModel(ctx, resourceSetIdForOpening, null) == null)) {
			try {
            	KweBasicSLRUCache customCache = KweBasicSLRUCacheManager.getOrCreate("POSCache");

            	final String key = ((Context)ctx).getCEStamp();
            	printBusinessRulesTrace(CKE_CUSTO_TRACES, "Getting temporary cache for : {}", new Object[] { key });
            	currentCache = (KweCacheForConsolidatedView) customCache.getCachedValue(key, _posCacheFiller);
			}
            catch (Exception exInit) {

            	printBusinessRulesTrace(CKE_CUSTO_TRACES, "No temporary cache hence lower performance : {}", new Object[] { exInit.getMessage() });

            	currentCache = null;
            }
        }

        // The fallback is the kept view or a fresh unshared one; a fresh view survives the call
        // only if the switch below keeps it.
        if (currentCache == null) {
        	if (_posCache != null)
        		currentCache = _posCache;
        	else
        		currentCache = new KweCacheForConsolidatedView(false);
        }

        if (currentCache == null || currentCache.fromOpeningSetToDeployedModel(ctx, resourceSetIdForOpening, null) == null) {
        	// Nothing to do;
        }
        else {

  			printBusinessRulesTrace(CKE_CUSTO_TRACES, "Database cache for openingset {} already filled", new Object[] { resourceSetIdForOpening });
        }

        // Filled by the builder with the node name where resource sets were found, or with
        // "Standard" in deployment mode. When the map comes from a cache the builder does not run,
        // and the name stays "".
        final AtomicReference<String> projectName = new AtomicReference<String>();
        projectName.set("");

        Function<KweCacheForConsolidatedView,
			Map<String,
				List<KweUtils.Tuple.Triple<String,
					Map<String, String>,
					AtomicReference<CacheNameExpressionBuilder>
				>>>> getRuleAndCriteria = new Function<KweCacheForConsolidatedView,
									Map<String,
										List<KweUtils.Tuple.Triple<String,
											Map<String, String>,
											AtomicReference<CacheNameExpressionBuilder>
										>>>>() {

    			// Builds the map for this opening set. It climbs the node chain to the first node
    			// whose bound sets include ones tied to the set, expands each of those sets, and
    			// returns the first non-empty map or an empty one. The work runs under a separate
    			// frame context when needed, whose transaction is aborted at the end, so nothing
    			// done here is committed.
    			public Map<String, List<KweUtils.Tuple.Triple<String, Map<String, String>, AtomicReference<CacheNameExpressionBuilder>>>> apply(KweCacheForConsolidatedView cache) {
    				Map<String,
    					List<KweUtils.Tuple.Triple<String,
	    					Map<String, String>,
	    					AtomicReference<CacheNameExpressionBuilder>
    				   	>>> result = null;

    				boolean startedTransaction = false;

    				Context kweCtx = (Context) ctx;
			    	try {
			    		printPRMCacheTrace("{} >> Building a new cache {} (triggered by {})", cache, f_resourceSetIdForOpening, openingID);

			    		try {
			    			int transactionType = kweCtx.getTransactionType();
				    		printPRMCacheTrace("{} Transaction status = {}", cache, transactionType);

			    			// Any transaction type other than 2 switches to a frame context named
			    			// "br_services" with a started transaction. If reading the type or
			    			// starting the frame throws, the caller's context is used unchanged.
			    			if (transactionType != 2) {
			    				printPRMCacheTrace("Starting update transaction");

			    				kweCtx = kweCtx.getFrameContext("br_services");
			    				kweCtx.start(true);

			    				startedTransaction = true;
			    			}
			    		} catch (MatrixException me) {
			    			me.printStackTrace();
			    		}

			    		List<Map<String, String>> listOfResourceSets = new ArrayList<Map<String,String>>();

			    		// In deployment mode, the business rules are looked up on this Resource Set
			    		final String strRsSet1 = "SGQ_ResSet1_" + System.getenv("ADL_ODT_UUID");
			    		{
			    			// In auto-deployment we build a cache associated to the Corporate--Standard project
			    			final boolean isDeployment = System.getenv("ODT_LOG_NAME") != null && "CkeSrvDeployment".equals(System.getenv("ODT_LOG_NAME"));

			    			IKweBROpening brOpening = null;
			    			Map<String, String> map = null;

			    			final StringList idSelect = new StringList(new String[] {"id", "name"});

			    			try {
			    				KweCacheForConsolidatedView.KweCacheForPosResourceNode prn = cache.getResourceNodeForCurrentContext(kweCtx);

			    				// Stops at the first node that yields at least one matching set,
			    				// or after the corporate node, whose parent is null.
			    				while (listOfResourceSets.isEmpty() && prn != null) {
				    				if (prn.projectRscNode_getNodeName != null)
					    				projectName.set(prn.projectRscNode_getNodeName);

				    				String[] oIDOfResourceSets = prn.getBoundResourceSets(kweCtx);
				    				if (oIDOfResourceSets != null && oIDOfResourceSets.length > 0) {

				    					PLMCoreModelerSession localModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(kweCtx);

				    					localModelerSession.openSession();

				    					String[] m1IDs;
				    					try {
				    						// Only entries whose V_ResourceSetID equals the
				    						// opening-set ID are kept, and their PLMIDs become the
				    						// ids opened below. For example, bound sets A and B
				    						// where only B's entry carries this opening-set ID
				    						// give one id.
				    						Future<List<Map<String, String>>> future_listFn = PRMDeploymentSynchronize.getInfosFromResourceSets(localModelerSession, Arrays.asList(oIDOfResourceSets));
				    						List<Map<String, String>> listFn = future_listFn.get();

				    						// Keep the PLM ids of the resource sets of this opening set, then convert them to M1 ids

				    						List<String> cnextRsIDs = listFn.stream()
                        						        .filter((hm) -> { return hm.containsKey("V_ResourceSetID") && hm.get("V_ResourceSetID").equals(f_resourceSetIdForOpening); })  // Filtrer les maps qui contiennent la clé voulue dans la liste listFn
                        						        .map((e) -> { return e.get("PLMID"); }).collect(Collectors.toList());  // Mapper les maps pour obtenir les PLMID
			    			                PRMDeploymentSynchronize.MyLocalModeler localModeler = (PRMDeploymentSynchronize.MyLocalModeler) localModelerSession
				    	                            .getModeler(PRMDeploymentSynchronize.MyLocalModeler.class.getName());
				    						m1IDs = localModeler.chgPLMID2M1ID(cnextRsIDs);
				    					} finally {
				    						localModelerSession.closeSession(true);
				    					}

				    					// Each id is opened to read its name; an id that cannot be
				    					// opened throws out of the climb.
				    					for (int i = 0; i < m1IDs.length; i++) {

				    						Map<String, String> resourceSet = new HashMap<String, String>(2);
				    						resourceSet.put("id", m1IDs[i]);

		    								BusinessObject bo = BusinessObject.open(kweCtx, m1IDs[i]);
		    								bo.open(kweCtx);

		    								String rsName = bo.getName();

		    								resourceSet.put("name", rsName);

		    								bo.close(kweCtx);
		    								bo = null;

				    						listOfResourceSets.add(resourceSet);
				    					}
					    			}

				    				if (listOfResourceSets.isEmpty())
					    				prn = prn.getParentNode(kweCtx);
			    				}
				    		}
			    			catch (Exception e) {
			    				// The RuntimeException leaves through the finally block, which
			    				// still aborts the frame transaction. The view then catches it and
			    				// returns null, so fillWithOpenings runs the builder once more
			    				// directly, where a second failure is caught and nothing is added.
			    				e.printStackTrace();
			    				// no map is cached for the opening set when its resource sets cannot be read
			    				throw new RuntimeException(e);
			    			}

				    		// Requires ODT_LOG_NAME to equal "CkeSrvDeployment". For role
				    		// "role_A.B.Standard" the tokens are A, B and Standard, so the set
				    		// named strRsSet1 is added. A role with fewer than three dot-separated
				    		// parts makes nextToken throw out of the builder.
				    		if (isDeployment) {

				    			// The project is the third dot-separated part of the role
				    			String rolePart = kweCtx.getRole().substring("role_".length());

				    			StringTokenizer tkn = new StringTokenizer(rolePart);
				    			tkn.nextToken(".");
				    			tkn.nextToken(".");

				    			String projectPart = tkn.nextToken(".");

				    			if ("Standard".equals(projectPart)) {
				    				projectName.set("Standard");

						    		try {
							    		// Every object of the resource-set type is listed, and
							    		// only the first one whose name equals strRsSet1 is added,
							    		// after any sets the climb found. Errors here are ignored.
							    		MapList rmaps = DomainObject.findObjects(kweCtx, resourceSetVPLMtyp, null, null, idSelect);
								    	for (Object mapForBO : rmaps) {
								    		Map<String, String> m1 = (Map<String, String>)mapForBO;

								    		String resourceSetName = m1.get("name");
					    					if (resourceSetName.equals(strRsSet1)) {
									    		Map<String, String> resourceSet = new HashMap<String, String>(2);

									    		resourceSet.put("name", m1.get("name"));
								    			resourceSet.put("id", m1.get("id"));

								    			listOfResourceSets.add(resourceSet);
								    			break;
					    					}
								    	}
							    		rmaps = null;
						    		}
						    		catch (Exception e) {
						    			// ignored
						    		}
				    			}
				    		}
			    		}

			    		// Sets are tried in list order, and the loop ends at the first one that
			    		// yields a non-empty map.
			    		for (Iterator<Map<String, String>> resourceSetIterator = listOfResourceSets.iterator(); resourceSetIterator.hasNext() && result == null;) {
			    			Map<String, String> currentResourceSet = resourceSetIterator.next();

			    			MapList relsMaps = null;
			    			Map<String,
		    					List<KweUtils.Tuple.Triple<String,
		    						Map<String, String>,
		    						AtomicReference<CacheNameExpressionBuilder>
		    					>>> resourceSet2Infos = new HashMap<>();

						    Map<String,
								List<KweUtils.Tuple.Triple<String,
									Map<String, String>,
									AtomicReference<CacheNameExpressionBuilder>
								>>> brOpening2Infos = new HashMap<>();

		    				try {
		    					KweUtils.Tuple.Triple<String, Map<String, String>, AtomicReference<CacheNameExpressionBuilder>> rAndCs = null;
		    					Map<String, Map<String, String>> listCriterionValues = new HashMap<>();
		    					Map<String, String> listCriterionValue = null;

		    					// Selects read on each target: the sub-item logical name, the
		    					// criterion name, value and IsSet flag, the opening name on rules
		    					// and the id. The path selects are added only in path mode.
		    					StringList selectParams = new StringList();
		    					selectParams.add("attribute[PLMResourceSetItem_LogicalName]");
		    					selectParams.add("attribute[PLMResourceSetSubItemCriterionValue_Name]");
		    					selectParams.add("attribute[PLMResourceSetSubItemCriterionValue_Value]");
		    					selectParams.add("attribute[PLMResourceSetSubItemCriterionValue_IsSet]");
		    					selectParams.add("attribute["+openingNameAttributeName+"]");
		    					selectParams.add("id");

		    					if (is_CBP_active_with_path) {
			    					selectParams.add("paths[SemanticRelation].path.attribute[RoleSemantics]");
			    					selectParams.add("paths[SemanticRelation].path.element[0].type");
			    					selectParams.add("paths[SemanticRelation].path.element[0].physicalid");
		    					}

		    					// Relation selects read on the rule relation: its fact type and
		    					// its condition text.
		    					StringList selectParams2 = new StringList();
		    					selectParams2.add("id[connection]");
		    					selectParams2.add("attribute["+resourceSetToBRType+"]");
		    					selectParams2.add("attribute["+resourceSetToBRCondition+"]");

		    					final String oIDResourceSet = currentResourceSet.get("id");

		    					// Expands from the resource set in the from direction only, two
		    					// levels deep with no row limit, over the four listed relations.
		    					try (ExpansionIterator iterator = new BusinessObject(oIDResourceSet).getExpansionIterator(kweCtx,
			    						ExpandParams.getParams().setRelPattern(
			    								"kweResourceSetToRuleRelation,PLMResourceSet2SubItem,PLMResourceSetSubItem2CriterionValue,PLMResourceSetSubItemResource")
		    				                        .setTypePattern("*")
		    				                        .setBusSelects(selectParams)
		    				                        .setRelSelects(selectParams2)
		    				                        .setGetTo(false).setGetFrom(true)
		    				                        .setRecurse((short)2).setLimit((short)0))) {

			    					// A criterion-value or resource row is attached to whichever
			    					// tuple was created last, so it relies on coming after its
			    					// sub-item or rule row. A row with no tuple before it throws;
			    					// the catch below keeps what was gathered up to that point.
			    					while (iterator.hasNext()) {
			    						RelationshipWithSelect oRelation = iterator.next();
			    						BusinessObject fromObject = oRelation.getFrom();
			    						BusinessObjectWithSelect boRuleOrCriterionValue = oRelation.getTarget();

			    						printBusinessRulesTrace(CKE_CUSTO_TRACES_Verbose, "{} -- {} --> {}", new Object[] { fromObject, oRelation.getRelationshipType().getName(), boRuleOrCriterionValue });

			    						switch (oRelation.getRelationshipType().getName()) {

			    						// Every sub-item is listed under its logical name with a
			    						// new tuple of id, empty criteria and empty builder. Only
			    						// the sub-item whose logical name equals the opening ID
			    						// also gets an entry in listCriterionValues.
			    						case "PLMResourceSet2SubItem": {
			    							String logicalName = boRuleOrCriterionValue.getSelectData("attribute[PLMResourceSetItem_LogicalName]");

			    							if (openingID.equals(logicalName)) {
			    								listCriterionValue = new HashMap<>();
			    								listCriterionValues.put(boRuleOrCriterionValue.getSelectData("id"), listCriterionValue);

			    								if (is_CBP_active_with_path) {
			    									String RoleSemantic = boRuleOrCriterionValue.getSelectData("paths[SemanticRelation].path.attribute[RoleSemantics]");
			    									String ObjectType_Reference = boRuleOrCriterionValue.getSelectData("paths[SemanticRelation].path.element[0].type");
			    									String ObjectId_Reference = boRuleOrCriterionValue.getSelectData("paths[SemanticRelation].path.element[0].physicalid");

			    									// Only this role leads to a query. The query's dump
			    									// is separated by '|', and the text after the last
			    									// '|' is taken as the reference id; empty text is
			    									// skipped.
			    									if ("KWE_SetupData_ResourceReference".equals(RoleSemantic)) {
			    										String selStr = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
			    										String request = MQLCommand.exec(kweCtx, selStr, new String[] { ObjectType_Reference, "*", "*", "physicalid == \""+ObjectId_Reference+"\"", "id", "|" });

			    										if (request != null) {
			    											final int idx = request.lastIndexOf('|');
			    											String value = request.substring(idx+1).trim();

			    											if (!"".equals(value))
			    												listCriterionValue.put(relRscItem2Resource, value);
			    										}
			    									}
			    								}
			    							} else {
			    								listCriterionValue = null;
			    							}

			    							if (!resourceSet2Infos.containsKey(logicalName)) {
			    								resourceSet2Infos.put(logicalName, new ArrayList<>());
			    							}

			    							rAndCs = KweUtils.Tuple.make(boRuleOrCriterionValue.getSelectData("id"),
			    									new HashMap<>(),
			    									new AtomicReference<>());

			    							resourceSet2Infos.get(logicalName).add(rAndCs);

			    							break;
			    						}

			    						// Only values whose IsSet is "true", in any case, are
			    						// recorded. They go into the current tuple's criteria and,
			    						// for the matching sub-item, into its criterion map too.
			    						case relRscSubItem2CritValue:
			    							if (listCriterionValue != null && "true".equalsIgnoreCase(boRuleOrCriterionValue.getSelectData("attribute[PLMResourceSetSubItemCriterionValue_IsSet]"))) {
			    								listCriterionValue.put(boRuleOrCriterionValue.getSelectData("attribute[PLMResourceSetSubItemCriterionValue_Name]"),
			    										boRuleOrCriterionValue.getSelectData("attribute[PLMResourceSetSubItemCriterionValue_Value]"));
			    							}

			    							if ("true".equalsIgnoreCase(boRuleOrCriterionValue.getSelectData("attribute[PLMResourceSetSubItemCriterionValue_IsSet]"))) {
			    								rAndCs.x2.put(boRuleOrCriterionValue.getSelectData("attribute[PLMResourceSetSubItemCriterionValue_Name]"),
			    										boRuleOrCriterionValue.getSelectData("attribute[PLMResourceSetSubItemCriterionValue_Value]"));
			    							}
			    							break;

			    						// The resource row gives the current tuple its CBP
			    						// builder; without such a row the tuple keeps an empty
			    						// reference and is skipped when conditions are added.
			    						case relRscItem2Resource:
			    							if (!is_CBP_active_with_path && listCriterionValue != null) {
			    								listCriterionValue.put(relRscItem2Resource, boRuleOrCriterionValue.getSelectData("id"));
			    							}

			    							rAndCs.x3.set(new CacheNameExpressionBuilderCBP(boRuleOrCriterionValue.getSelectData("id")));
			    							break;

			    						// Every rule is listed under its opening name with its
			    						// fact type, its condition pairs and a BO builder. Only
			    						// rules whose opening name equals the opening ID also go
			    						// into relsMaps.
			    						case resourceSetToBRRel: {
		    								String openingName = boRuleOrCriterionValue.getSelectData("attribute["+openingNameAttributeName+"]");

			    							if (openingID.equals(openingName)) {
						    					if (relsMaps == null) {
						    						relsMaps = new MapList();
						    					}

						    					Map<String, String> m1 = new HashMap<String, String>();
						    					m1.put("id", boRuleOrCriterionValue.getSelectData("id"));
						    					m1.put("attribute["+resourceSetToBRType+"]", oRelation.getSelectData("attribute["+resourceSetToBRType+"]"));
						    					m1.put("attribute["+resourceSetToBRCondition+"]", oRelation.getSelectData("attribute["+resourceSetToBRCondition+"]"));
						    					relsMaps.add(m1);

						    					m1 = null;
			    							}

			    							if (!brOpening2Infos.containsKey(openingName)) {
			    								brOpening2Infos.put(openingName, new ArrayList<>());
			    							}

			    							rAndCs = KweUtils.Tuple.make(boRuleOrCriterionValue.getSelectData("id"),
			    									new HashMap<>(),
			    									new AtomicReference<>());

			    							brOpening2Infos.get(openingName).add(rAndCs);

			    							rAndCs.x2.put("FactType", oRelation.getSelectData("attribute["+resourceSetToBRType+"]"));

			    							// The condition is stored as alternating key and value lines
			    							final String cond_str = oRelation.getSelectData("attribute["+resourceSetToBRCondition+"]");
			    							if (cond_str != null && cond_str.length() > 0) {
			    								String[] condValues = cond_str.split("\n");

			    								// Lines are taken as key then value. "A\nx\nB\ny"
			    								// gives A=x and B=y, while an odd count such as
			    								// "A\nx\nB" adds no pairs at all. A condition key
			    								// named FactType replaces the fact type.
			    								if (condValues != null && (condValues.length % 2) == 0) {
				    								for (int iTuple = 0; iTuple < condValues.length; iTuple += 2) {
				    									String key = condValues[iTuple];
				    									String value = condValues[iTuple+1];

				    									rAndCs.x2.put(key, value);
				    								}
				    							}
			    							}

			    							rAndCs.x3.set(new CacheNameExpressionBuilderBO(boRuleOrCriterionValue.getSelectData("id")));

			    							break;
			    						}

			    						default:
			    							break;
			    						}

			    						// Verbose trace of every selected key and value on the
			    						// target.
			    						Iterator<String> keysItr = boRuleOrCriterionValue.getSelectKeys().iterator();
			    						Iterator<?> valueitr = boRuleOrCriterionValue.getSelectValues().iterator();

					    				while (valueitr.hasNext()) {
			    							String key = keysItr.next();
			    							Object value = valueitr.next();
			    							printBusinessRulesTrace(CKE_CUSTO_TRACES_Verbose, "  {} = {}", new Object[] { key, value });
			    						}
			    					}
		    					}

		    					if (!listCriterionValues.isEmpty()) {

		    						MapList listOfCriteria = new MapList();
		    						Map<String, Object> resourceSet2Criteria = new HashMap<>();
		    						resourceSet2Criteria.put("id", listCriterionValues);
		    						resourceSet2Criteria.put("CBP", "yes");

		    						listOfCriteria.add(resourceSet2Criteria);
		    					}

		    					// Rule relations are used only when the set has no sub-items at
		    					// all, so sub-item entries take precedence within one resource
		    					// set.
		    					if (resourceSet2Infos.isEmpty()) {

		    						resourceSet2Infos.putAll(brOpening2Infos);
		    					}
		    				}
		    				catch (Exception e) {
		    					e.printStackTrace();
		    				}

		    				// A non-empty map ends the loop over resource sets.
		    				if (!resourceSet2Infos.isEmpty()) {
		    					result = resourceSet2Infos;
	    					    printBusinessRulesTrace(CKE_CUSTO_TRACES, "ResourceSet map interessant : {}", new Object[] { resourceSet2Infos });
		    				}
			    		}

			    		// Fill the cache with at least an empty map
			    		if (result == null) {
			    			result = new HashMap<>();
			    		}

			    		// The empty map is stored like any other, so this opening set is not
			    		// rebuilt for the life of the view that holds it.
			    		printBusinessRulesTrace(CKE_CUSTO_TRACES, "MAJ cache local/transaction pour paquet d'ouvertures {}", new Object[] { f_resourceSetIdForOpening });
			   	} finally {

			   		printPRMCacheTrace("{} << Building a new cache {}", cache, f_resourceSetIdForOpening);

			    	// Only a frame started here is aborted and shut down; the caller's own
			    	// transaction is left as it was.
			    	if (startedTransaction) {
					    try {
					    	kweCtx.abort();
					    	kweCtx.shutdown();
					    	} catch (MatrixException me) {
					    		me.printStackTrace();
					    	}
			    	}
			   	}

	    			return result;
    			}
			};

		Map<String,
			List<KweUtils.Tuple.Triple<String,
				Map<String, String>,
				AtomicReference<CacheNameExpressionBuilder>
			>>> lMapOfOpenings = null;

		// Looks the set up in the view and builds the map there on a miss; only when that gives
		// nothing is the builder run directly.
		if (currentCache != null)
			lMapOfOpenings = currentCache.fromOpeningSetToDeployedModel(ctx, resourceSetIdForOpening, getRuleAndCriteria);
		if (lMapOfOpenings == null) {
			try {
				lMapOfOpenings = getRuleAndCriteria.apply(currentCache);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Mode 1 never keeps a view. Modes 0 and 2 keep the first one used: for mode 2 that is the
		// proxy set at construction, and for mode 0 the borrowed or fresh view.
		switch(_type_of_cache) {
    		case 1:
    			break;
    		case 0:
    		case 2:
    			if (_posCache == null) {
	    			if (currentCache != null)
    					_posCache = currentCache;
    				else
    					_posCache = new KweCacheForConsolidatedView(false);
    			}
    			break;
		}

		printBusinessRulesTrace(CKE_CUSTO_TRACES, "Runtime cache for opening {} being filled from database cache", new Object[] { openingID });

		// Map keys are sub-item logical names or rule opening names, so only entries named exactly
		// as the opening ID are used.
		if (lMapOfOpenings != null && lMapOfOpenings.containsKey(openingID)) {

			// Locks the map itself, since shared views hand the same map to every caller.
			synchronized (lMapOfOpenings) {

				List<KweUtils.Tuple.Triple<String, Map<String, String>, AtomicReference<CacheNameExpressionBuilder>>> list4opening = lMapOfOpenings.get(openingID);

				for (KweUtils.Tuple.Triple<String, Map<String, String>, AtomicReference<CacheNameExpressionBuilder>> tvalue : list4opening) {

					Map<String, String> criterionValues = tvalue.x2;

					final String sFactType = criterionValues.get("FactType");
					// Scripts are chosen by opening ID, project name and fact type. Tuples from
					// sub-items normally carry no FactType, so a null fact type is passed for
					// them.
					OpeningTypeScripts openingTypeScripts = brRoot.getOpeningTypeScriptsWithoutSolution(openingID, projectName.get(), sFactType);

					ConditionAND and = null;

					CacheNameExpressionBuilder refExpressionBuilder = tvalue.x3.get();

					// Every other entry becomes a simple condition in one AND. A tuple with no
					// other entries passes a null AND.
					for (Map.Entry<String, String> entry : criterionValues.entrySet()) {
						final String key = entry.getKey();

						// FactType selects the opening type scripts, it is not a condition
						if ("FactType".equals(key))
							continue;

						ConditionSimple simple = new ConditionSimple(key, entry.getValue());
						if (and == null)
								and = new ConditionAND();

						and.addSubCondition(simple);
					}

					// A tuple without a builder, such as a sub-item with no resource row, adds no
					// condition and is only traced.
					if (refExpressionBuilder != null) {

						openingTypeScripts.addANDCondition(refExpressionBuilder, brRoot, and);
					}
					else
						printBusinessRulesTrace(CKE_CUSTO_TRACES, "Pas d'id pour la resource", new Object[0]);
				}
			}
		}
	}

    /**
     * A null token is refused. Otherwise the current time in milliseconds is written to the
     * DataSetupTimeStamp property, which the proxy reads to build its shared-view key, so keys
     * built afterwards point to a new shared view. With ODT_LOG_NAME set, the property with the
     * ADL_ODT_UUID suffix is written too.
     */
    public static void invalidateBLcache(final KweInterfacesServices.Token token, final Object ctx) throws Exception
    {
    	if (token == null)
    		throw new RuntimeException("Unauthorized use");

        final String propName = "DataSetupTimeStamp";
        final String timeStamp = ""+System.currentTimeMillis();

        final Context kweCtx = (Context) ctx;

        if (System.getenv("ODT_LOG_NAME") != null) {
			final String sAdl_uuid = System.getenv("ADL_ODT_UUID");
        	String propNameForAdlUUID = propName + "_" + sAdl_uuid;

            MqlUtil.mqlCommand(kweCtx, true, "mod prog $1 property $2 value $3 property $4 value $5", true, new String[] { "emxPLMDictionaryProgram", propName, timeStamp, propNameForAdlUUID, timeStamp} );
		}
        else {
            MqlUtil.mqlCommand(kweCtx, true, "mod prog $1 property $2 value $3", true, new String[] { "emxPLMDictionaryProgram", propName, timeStamp} );
    	}

        printBusinessRulesTrace(CKE_CUSTO_TRACES, "BL cache invalidated = {}", new Object[] { timeStamp });
    }
}
