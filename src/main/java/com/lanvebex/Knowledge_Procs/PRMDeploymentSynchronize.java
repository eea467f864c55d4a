/*
 * Deploys business rules into resource sets or runs a typing migration on business rules, and
 * returns a two-element status array either way. doInvoke routes on the second argument. The
 * deployment path reads rule and resource-set attributes through a modeler session and query
 * helpers, then closes that session. It does all its writes in one transaction on a frame context
 * and commits only when every resource set and script resolves and every rule compiles. Rule maps
 * read by the queries are shared across the steps: opening rules are created from them, and the
 * projection ids stored in them later connect scripts. The migration path turns PLMIDs into
 * physical ids, builds a filter from them and hands it, with a temporary directory, to a server
 * program.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_impls.IKweBRServicesInternal;
import com.lanvebex.knowledge_impls.KweBRServicesAdapter;
import com.lanvebex.knowledge_impls.KweConfiguration;
import com.lanvebex.knowledge_impls.KweDictionary;
import com.lanvebex.knowledge_impls.KweExpressionFactory;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.KweBRError;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMSessionManager;
import com.lanvebex.vplm.procQL.JavaInvocationWrapper;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.jdom.Element;
import com.matrixone.jdom.input.SAXBuilder;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.JPO;
import matrix.db.Relationship;
import matrix.util.StringList;

import org.xml.sax.InputSource;

/**
 * Called with five arguments; each returned result is an Object[2] whose first entry is "S_OK",
 * "E_FAIL" or "E_INVALIDARG" and whose second is a count, an array of codes or messages, the vault
 * name, or null.
 */
public class PRMDeploymentSynchronize extends JavaInvocationWrapper  {
	/**
	 * Local modeler obtained from the session only to reach its id converters; it reports no
	 * security token, and its two extra methods widen access to the inherited PLMID and M1 id
	 * conversions.
	 */
	public static class MyLocalModeler extends PLMCoreAbstractModeler {
		@Override public String getModelerName() { return "KnowHowCheckDS Modeler"; }
		@Override public String getModelerPackageName() { return "KnowHowCheckDS"; }
		@Override protected IPLMSecurityToken getSecurityToken() { return null; }

		public String[] chgPLMID2M1ID(List ids) throws Exception { // just replace protected by public
			return PLMID2M1ID(ids);
		}

		public String[] chgM1ID2PLMID(List ids) throws Exception { // just replace protected by public
			return M1ID2PLMID(ids);
		}
	}

    // chunks are prefixed by their index, either as two digits or as 'N<index>N'
    static String fromStringAttributeToString(String[] c) {
        // Rebuilds one string from chunks stored out of order: chunks are sorted by their numeric
        // prefix and the prefixes are stripped. Example: {"01def", "N12Nxyz", "00abc"} sorts by 1,
        // 12, 0 into 00abc, 01def, N12Nxyz and yields "abcdefxyz". An empty array yields an empty
        // string.
        List<String> sList = new ArrayList<>(Arrays.asList(c));
        Collections.sort(sList, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                int intO1, intO2, delimiterIndex;
                delimiterIndex = 0;
                String c = null;
                // A leading 'N' means the index runs up to the next 'N'; otherwise the first two
                // characters are the index. An empty chunk, a chunk shorter than two characters or
                // a non-numeric prefix throws.
                if (o1.charAt(0) == 'N') {
                    delimiterIndex = o1.indexOf('N', 1);
                    c = o1.substring(1, delimiterIndex);
                } else {
                    delimiterIndex = 2;
                    c = o1.substring(0, delimiterIndex);
                }
                intO1 = Integer.parseInt(c);

                if (o2.charAt(0) == 'N') {
                    delimiterIndex = o2.indexOf('N', 1);
                    c = o2.substring(1, delimiterIndex);
                } else {
                    delimiterIndex = 2;
                    c = o2.substring(0, delimiterIndex);
                }
                intO2 = Integer.parseInt(c);

                return intO1 - intO2;
            }
        });
        Iterator<String> it = sList.iterator();
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            String i = it.next();
            // Drops the prefix by the same rule as the comparator: up to and including the second
            // 'N', or else the first two characters.
            if (i.charAt(0) == 'N') {
                sb.append(i.substring(i.indexOf('N', 1) + 1));
            } else {
                sb.append(i.substring(2));
            }
        }
        return sb.toString();
    }

	/**
	 * Queries one business rule by PLMID and returns its attributes as a flat map, with body and
	 * variables reassembled from their chunk arrays; the map is null when no row matches, which
	 * the caller reports as unreadable. The work is wrapped in KweUtils.Try.m.of and the caller
	 * unwraps it with get().
	 */
	static KweUtils.Try<Map<String,String>> getInfosFromBusinessRule(PLMCoreModelerSession session, Object plmid) {
		// The PLMID is spliced into the IN list as text via toString, so the caller passes the
		// identifier exactly as it must appear in the query.
		final String request = "SELECT T0.PLM_ExternalID, T0.revision, T0.V_Body,T0.V_Variables,T0.modified, T0.V_ExecutionType, T0.V_OpeningId, T0.V_hasPrecedence FROM " + "PLMKnowHowBusinessRule/PLMBusinessRule" + " T0 WHERE (T0.PLMID IN [" + plmid.toString() + "]);";
		return KweUtils.Try.m.of( () -> {
			Map<String,String> res = null;
			for ( PLMxJResultSet rs = session.getVPLMAccess().searchRefOrRep(request, true, 0, -1) ; rs.next() ; ) {
				// Column values are addressed as table name, dot, column, so the table name is
				// read from the result set first.
				final String type = rs.getTableName();
				final String PLM_ExternalId = (String)rs.getRowValue(type + ".PLM_ExternalID");
				final String revision = (String)rs.getRowValue(type + ".revision");
				final String[] body = (String[])rs.getRowValue(type + ".V_Body");
				final String[] variables = (String[])rs.getRowValue(type + ".V_Variables");
				final String modified = (String) rs.getRowValue(type + ".modified");
				final String executionType = (String) rs.getRowValue(type + ".V_ExecutionType");
				final String openingId = (String) rs.getRowValue(type + ".V_OpeningId");
				final String hasPrecedence = (String) rs.getRowValue(type + ".V_hasPrecedence");

                res = new HashMap<>(3);
                res.put("PLM_ExternalID", PLM_ExternalId);
                res.put("revision", revision);
				// Body and variables come back as arrays of indexed chunks and are joined in index
				// order.
				res.put("V_Body", fromStringAttributeToString(body));
				res.put("V_Variables", fromStringAttributeToString(variables));
                res.put("modified", modified);
				res.put("V_ExecutionType", executionType);
				res.put("V_OpeningId", openingId);
				res.put("V_hasPrecedence", hasPrecedence);
				KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Info on business rule: {}", res);
			}
			return res;
		});
	}

	/**
	 * Same pattern for one resource set: only the first row is read, and the map holds external
	 * id, revision, resource-set id and table status, or is null when nothing matches.
	 */
	static KweUtils.Try<Map<String,String>> getInfosFromResourceSet(PLMCoreModelerSession session, Object plmid) {
		final String request = "SELECT T0.PLM_ExternalID, T0.revision, T0.V_ResourceSetID, T0.V_ResourceSetTableStatus FROM " + "PLMResourceSetRep/PLMResourceSetRepReference" + " T0 WHERE (T0.PLMID IN [" + plmid.toString() + "]);";
		return KweUtils.Try.m.of( () -> {
			Map<String,String> res = null;
			final PLMxJResultSet rs = session.getVPLMAccess().searchRefOrRep(request, true, 0, -1);
			if ( rs.next() ) {
				final String type = rs.getTableName();
				final String PLM_ExternalId = (String)rs.getRowValue(type + ".PLM_ExternalID");
				final String revision = (String)rs.getRowValue(type + ".revision");
				final String resourceSetId = (String)rs.getRowValue(type + ".V_ResourceSetID");
				final String resourceSetStatus = (String) rs.getRowValue(type + ".V_ResourceSetTableStatus");
                res = new HashMap<>(3);
                res.put("PLM_ExternalID", PLM_ExternalId);
                res.put("revision", revision);
				res.put("V_ResourceSetID", resourceSetId);
				res.put("V_ResourceSetTableStatus", resourceSetStatus);
				KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Info on resource set : {}", res);
			}
			return res;
		});
	}

	/* pas de résultat en cas d'id non résolu */
	static KweUtils.Try<List<Map<String, String>>> getInfosFromResourceSets(PLMCoreModelerSession session, List<String> plmid) {
		// Batch variant: null ids are left out of the IN list, and each returned row carries its
		// PLMID. Ids that come back in no row are only traced, so the list can be shorter than the
		// input; inputs A and B with only A stored give one map and one trace line for B.
		final String request = "SELECT T0.PLMID, T0.PLM_ExternalID, T0.revision, T0.V_ResourceSetID, T0.V_ResourceSetTableStatus FROM "
				+ "PLMResourceSetRep/PLMResourceSetRepReference" + " T0 WHERE (T0.PLMID IN [" + plmid.stream().filter(x -> x != null).collect(Collectors.joining(", ")) + "]);";
		// Starts with every requested id and loses each id that a row returns; whatever remains is
		// traced as unmatched.
		final HashSet<String> tracker = new HashSet<>(plmid);
		return KweUtils.Try.m.of( () -> {
			final List<Map<String, String>> res = new ArrayList<>();
			for ( PLMxJResultSet rs = session.getVPLMAccess().searchRefOrRep(request, true, 0, -1) ; rs.next() ; ) {
				final String type = rs.getTableName();
				final String PLMID = (String)rs.getRowValue(type + ".PLMID");
				final String PLM_ExternalId = (String)rs.getRowValue(type + ".PLM_ExternalID");
				final String revision = (String)rs.getRowValue(type + ".revision");
				final String resourceSetId = (String)rs.getRowValue(type + ".V_ResourceSetID");
				final String resourceSetStatus = (String) rs.getRowValue(type + ".V_ResourceSetTableStatus");
				KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Info on resource set : {}/{}/{}", PLM_ExternalId, resourceSetId, resourceSetStatus);
				tracker.remove(PLMID);

				final Map<String, String> result = new HashMap<>(3);
				result.put("PLMID", PLMID);
				result.put("PLM_ExternalID", PLM_ExternalId);
				result.put("revision", revision);
				result.put("V_ResourceSetID", resourceSetId);
				result.put("V_ResourceSetTableStatus", resourceSetStatus);
				res.add(result);
			}
			if (!tracker.isEmpty())
				tracker.stream().forEach(x -> KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Impossible de lire le resource set : {}", x));
			return res;
		});
	}

	/*
	 * Deployment returns two values :
	 *  - 0 : status
	 *  - 1 : error code(s) in case of failure, number of deployed scripts in case of success
	 * Error codes :
	 *  VersionNotSupported : data version not supported
	 *  ActionNotSupported : action not supported
	 *  ResourceSetDefinitionNotConsistent : not as many resource set definitions as resource sets
	 *  UnreadableBusinessRule
	 *  UnreadableResourceSet
	 *  UnknownBusinessRule
	 *  UnknownResourceSet
	 *  UndeployableBusinessRules
	 */
	@Override
	protected Object[] doInvoke(String appId, Object[] args, boolean[] retVarBitArrayFlag) throws Exception {
		// Defaults to failure. Only a five-argument call whose second argument is a String is
		// dispatched: "MigrationDBDI" goes to the migration path, and any other action goes to
		// deployment, which checks the action itself.
		Object[] result = new Object[2];
		result[0] = "E_FAIL";
		result[1] = null; 
		if ( args != null && args.length == 5) {
			if ( args[1] instanceof String ) {
				return ((String)args[1]).equals("MigrationDBDI") ? doInvokeNTMigrationDBDI(appId, args, retVarBitArrayFlag) : doInvokeDeployment(appId, args, retVarBitArrayFlag);
			} else
				result[0] = "E_INVALIDARG";			
		} else
			result[0] = "E_INVALIDARG";
		return result;
	}

	/**
	 * Validates the arguments, reads every business rule and resource set, and then acts. For
	 * Dump, Deployment and BlobDeployment it opens one transaction to write opening rules, rewire
	 * scripts or call blob deployment, and commits only if nothing failed.
	 * GetCurrentVaultNameFromContext returns the vault name after the same reads.
	 */
	private Object[] doInvokeDeployment(String appId, Object[] args, boolean[] retVarBitArrayFlag) throws Exception {
		Object[] result = new Object[2];
		result[0] = "E_FAIL";
		result[1] = null;
		if ( args != null && args.length == 5) {
			// Expected shapes: args[0] Integer version, args[1] String action, args[2]
			// resource-set PLMIDs, args[3] business-rule PLMIDs, args[4] String[] of resource-set
			// XML definitions, or an empty Object[] meaning none.
			if ( !(args[0] instanceof Integer) || !(args[1] instanceof String) || !(args[2] instanceof Object[]) || !(args[3] instanceof Object[]) ||  !(args[4] instanceof String[] || (args[4] instanceof Object[] && ((Object[])args[4]).length == 0)) ) {
				result[0] = "E_INVALIDARG";
				return result;
			}
			// Versions above 1 are refused; every smaller value passes.
			if ( ((Integer)args[0]).intValue() > 1 ) { 
				result[1] = new String[] { "VersionNotSupported" }; 
				return result; 
			}
			final String action = (String)args[1];
			// Any action starting with "BlobDeployment" is accepted, and the full action string
			// later reaches PRMServices._deploy unchanged.
			if ( ! "Deployment".equals(action) && ! action.startsWith("BlobDeployment") && ! "Dump".equals(action) && ! "GetCurrentVaultNameFromContext".equals(action)) { 
				result[1] = new String[] { "ActionNotSupported" }; 
				return result; 
			}		
			final Object[] resourceSetsPLMId = (Object[])args[2];
			final Object[] businessRulesPLMId = (Object[])args[3];
			final String[] resourceSetsDefinitions = (args[4] instanceof String[] ) ?  (String[])args[4] : new String[0];
			// Each resource-set PLMID needs exactly one XML definition; two ids with one
			// definition stop the call with ResourceSetDefinitionNotConsistent before any session
			// is opened.
			if ( resourceSetsPLMId.length != resourceSetsDefinitions.length ) {
				result[1] = new String[] {"ResourceSetDefinitionNotConsistent"}; 
				return result; 
			}

			final PLMCoreModelerSession s = PLMCoreModelerSession.getPLMCoreModelerSession(appId);
			s.openSession();
			final MyLocalModeler modeler = (MyLocalModeler) s.getModeler( MyLocalModeler.class.getName() ); // initialise le modeler
			Set<Map<String, String>> businessRules = null;
			if ( businessRulesPLMId.length > 0 ) {
				// brIds serves only as a null check and for its length; the queries run on the
				// original PLMIDs, index by index, so a shorter array leaves rules unread and
				// trips the count check below.
				String[] brIds = modeler.chgPLMID2M1ID(Arrays.asList(businessRulesPLMId));
				if (brIds != null) {
					businessRules = new HashSet<>(brIds.length);
					for (int k = 0, ee = brIds.length; k < ee; ++k) {
						Map<String, String> d = getInfosFromBusinessRule(s, businessRulesPLMId[k]).get();
						if (d != null)
							businessRules.add(d);
						else
							KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, ">> Unable to read business rule {}", businessRulesPLMId[k]);
					}
				}
				KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, ">> BOs for business rules {}", Arrays.toString(brIds));
			} else {
				businessRules = Collections.emptySet();
				KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "No business rule to deploy ...");
			}
			// Counts must match exactly. A null conversion, an unreadable rule, or two inputs
			// whose rows give equal maps (the set keeps one) all yield UnreadableBusinessRule, and
			// the session is closed first.
			if (businessRules == null || businessRules.size() != businessRulesPLMId.length) {
				result[1] = new String[] {"UnreadableBusinessRule"}; 
				s.closeSession(true);
				return result; 
			}

			// resource sets ids
			Set<Map<String, String>> resourceSets = null;
			if ( resourceSetsPLMId.length > 0 ) {
				resourceSets = new HashSet<>(resourceSetsPLMId.length);
				// One-element list reused for each conversion, so each resource set is converted
				// alone and its converted id sits at index 0 of the result.
				final List<Object> pluginConverterContext = new ArrayList<>(1);
				pluginConverterContext.add(null);
				for ( int i = 0; i < resourceSetsPLMId.length; ++i ) {
					pluginConverterContext.set(0, resourceSetsPLMId[i]);
					String[] resourceSetIds = modeler.chgPLMID2M1ID(pluginConverterContext);
					// A null conversion skips the resource set without a trace; the count check
					// below then fails.
					if ( resourceSetIds != null ) {
						final Map<String,String> d = getInfosFromResourceSet(s, resourceSetsPLMId[i]).get();
						if (d != null) {
							// The converted id names the resource-set business object later, or is
							// passed on to blob deployment.
							d.put("id", resourceSetIds[0]); // to deploy
							resourceSets.add(d);
						}
						else
							KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, ">> Unable to read resource set {}", resourceSetsPLMId[i]);
					}
				}
				
			}
			else {
				resourceSets = Collections.emptySet();
				KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "No resource set to deploy ...");
			}
			if (resourceSets == null || resourceSets.size() != resourceSetsPLMId.length) {
				result[1] = new String[] {"UnreadableResourceSet"}; 
				s.closeSession(true);
				return result; 
			}
	
			// The context reference is kept after the pop and serves all later database work; the
			// modeler session is closed here, so only the reads above use it.
			Context ctx = PLMSessionManager.getPLMSessionManager().pushM1Context(appId);
			PLMSessionManager.getPLMSessionManager().popM1Context(appId);
			s.closeSession(true);

			// Counts scripts connected in the non-blob path; it stays 0 for BlobDeployment and
			// when there are no resource sets.
			int openingCount = 0;
			if ( "Dump".equals(action) || "Deployment".equals(action) || action.startsWith("BlobDeployment") ) {
				// With no resource sets nothing is written, even if business rules were read, and
				// the result is S_OK with "0".
				if ( resourceSetsPLMId.length > 0 ) {
					try {
						// All writes go through a frame context started with start(true); each
						// failure path below aborts it, success commits it, and the finally block
						// shuts it down either way.
						ctx = ctx.getFrameContext("PRMDeployment");
						ctx.start(true);

						// Both views are the same services object, cast to the two interfaces
						// needed below.
						IKweBRServicesInternal brService = (IKweBRServicesInternal) KweInterfacesServices.getBRServices();
						IKweSetupDataXMLParser parser =  (IKweSetupDataXMLParser) KweInterfacesServices.getBRServices();

						// Opening rules are created or updated for every business rule read, not
						// only for those that scripts reference; the blob path skips this and
						// never sets ProjectionID.
						if ( ! action.startsWith("BlobDeployment") ) {
							// créer ou mettre à jour les openings
							for ( Map<String, String> r : businessRules ) { 
								// The name comes from external id and revision: rule R1 at
								// revision A maps to kweBR_R1_A, so redeploying the same revision
								// updates the existing object.
								final String name = "kweBR_" + r.get("PLM_ExternalID") + '_' + r.get("revision");
								final BusinessObject ruleBO = new BusinessObject("kweRuleForOpening", name, "-", "vplm");
								DomainObject rule;
								if ( ruleBO.exists(ctx) ) {
									KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Updating opening rule : {}", name);
									rule = DomainObject.newInstance(ctx, ruleBO.getObjectId(ctx));
								} else {
									KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Creation new opening rule : {}", name);
									rule = DomainObject.newInstance(ctx);
									rule.createObject(ctx, "kweRuleForOpening", name, "-", "kwePolicy", "vplm");
								}
								// The body stored on the opening rule merges the body with the
								// precedence flag through the adapter.
								final String body = KweBRServicesAdapter.fromNewBodyAndPrecedenceToOldBody(r.get("V_Body"), r.get("V_hasPrecedence"));
								AttributeList attrs = new AttributeList();
								attrs.add(new Attribute(new AttributeType("kweRuleForOpeningBody"), body));
								attrs.add(new Attribute(new AttributeType("kweRuleForOpeningTimeStamp"), r.get("modified")));
								attrs.add(new Attribute(new AttributeType("kweRuleForOpeningExecutionType"), r.get("V_ExecutionType")));
								attrs.add(new Attribute(new AttributeType("kweOpeningName"), r.get("V_OpeningId")));
								rule.setAttributeValues(ctx, attrs);
								// The object id is stored back into the rule's map; script
								// connections look it up later as ProjectionID.
								r.put("ProjectionID", rule.getId(ctx));
							}
						}

						List<KweUtils.Tuple.Quadruple<String, Integer, Integer, String>> compilationErrors = new ArrayList<>();
						for ( int i = 0; i < resourceSetsDefinitions.length; ++i ) {
							final String definition = resourceSetsDefinitions[i];

							final SAXBuilder builder = new SAXBuilder();
							// Each definition is parsed as XML, and its root's RscExternalID and
							// RscVersion must match a resource set read earlier. A malformed
							// definition throws, which is traced and rethrown while the finally
							// block still shuts the context down.
							final Element resourceSet = builder.build(new InputSource(new StringReader(definition))).getRootElement();
							final String rsExternalId = resourceSet.getAttributeValue("RscExternalID");
							final String rsRevision = resourceSet.getAttributeValue("RscVersion");
							Map<String, String> resourceSet2Deploy = null;
							// Linear scan; resourceSet2Deploy is reset to null after each miss, so
							// it is non-null only on a match.
							for (Iterator<Map<String, String>> it = resourceSets.iterator(); it.hasNext() ; ) {
								resourceSet2Deploy = it.next();
								if ( resourceSet2Deploy.get("PLM_ExternalID").equals(rsExternalId) && resourceSet2Deploy.get("revision").equals(rsRevision) )
									break;
								resourceSet2Deploy = null;
							}
							if ( resourceSet2Deploy == null  ) {
								result[0] = "E_FAIL";
								result[1] = new String[] {"UnknownResourceSet", rsExternalId, rsRevision};
								ctx.abort();
								return result;
							}

							final String id = resourceSet2Deploy.get("id");
							if ( ! action.startsWith("BlobDeployment") ) {
								BusinessObject resourceSetBO = new BusinessObject(id);
								{
									// Every kweResourceSetToRuleRelation leaving the resource set,
									// down two levels, is collected and removed, so the
									// connections made below replace the earlier ones instead of
									// adding to them.
									ExpandParams eps =
											ExpandParams.getParams()
											.setRelPattern("kweResourceSetToRuleRelation").setTypePattern("*")
											.setRelSelects(new StringList(new String[]{"id[connection]"}))
											.setGetTo(false).setGetFrom(true).setRecurse((short)2).setLimit((short)0);
									List<String> ids = new ArrayList<>();
									// Ids are gathered first, and relationships are removed only
									// after the try-with-resources has closed the iterator.
									try ( ExpansionIterator e = resourceSetBO.getExpansionIterator(ctx, eps) ) {
										while ( e.hasNext() )
											ids.add(e.next().getSelectData("id[connection]"));
									}
									for (String c: ids)
										new Relationship(c).remove(ctx);
								}
								for ( Element brXML : resourceSet.getChildren("BusinessRule") ) {
									final String ctxId = brXML.getAttributeValue("Id");
									// Each BusinessRule element gets a context built from its Id,
									// and the customization library is loaded before its scripts
									// compile.
									brService.generateContext(ctx, "Ctx1", ctxId, "", "", "", "");
									KweInterfacesServices.getKweDictionary().loadLibrary(ctx, "BehaviorServerCustomization");
									for ( Element scriptXML: brXML.getChildren("Script") ) {
										final String type = scriptXML.getAttributeValue("Type");
										final String brExternalId = scriptXML.getAttributeValue("BRExternalID");
										final String brVersion = scriptXML.getAttributeValue("BRVersion");
										Map<String, String> brDefinition = null;
										// Scripts name rules by external id and version; a script
										// naming a rule not passed in args[3] aborts with
										// UnknownBusinessRule and that id and version.
										for (Iterator<Map<String, String>> it2 = businessRules.iterator(); it2.hasNext() ; ) {
											brDefinition = it2.next();
											if ( brDefinition.get("PLM_ExternalID").equals(brExternalId) && brDefinition.get("revision").equals(brVersion) )
												break;
											brDefinition = null;
										}
										if ( brDefinition == null  ) {
											result[0] = "E_FAIL";
											result[1] = new String[] {"UnknownBusinessRule", brExternalId, brVersion};
											ctx.abort();
											return result;
										}
										final String BRVersionPhysicalId = brDefinition.get("ProjectionID");
										BusinessObject BRVersionBO = new BusinessObject(BRVersionPhysicalId);
										{
											ConnectParameters cp = new ConnectParameters();
											AttributeList attributes = new AttributeList();
											cp.setFrom(true).setRelType("kweResourceSetToRuleRelation").setTarget(BRVersionBO);
											attributes.add(new Attribute(new AttributeType("kweRedirectionType"), type));
											// Conditions are stored as name and value lines:
											// conditions (A,1) and (B,2) give "A\n1\nB\n2\n", and
											// with no Condition elements the attribute is left
											// off.
											StringBuffer condition = new StringBuffer();
											for ( Element c: scriptXML.getChildren("Condition") ) {
												final String n = c.getAttributeValue("Attribute");
												final String v = c.getAttributeValue("Value");
												condition.append(n).append('\n').append(v).append('\n');
											}
											if ( condition.length() > 0 )
												attributes.add(new Attribute(new AttributeType("kweRedirectionCondition"), condition.toString()));
											cp.setAttributeList(attributes);
											resourceSetBO.connect(ctx, cp);
											// Compilation runs after the connection is made, and
											// -1 means failure; the connection stays in the
											// transaction and is undone by the abort below if any
											// error was collected.
											if ( -1 == brService.compileExpressionWithClean(ctx, ((KweExpressionFactory)KweConfiguration.get(KweExpressionFactory.class)).create(new KweBodyCATRuleBO(BRVersionPhysicalId, type, "RuleContext_" + ctxId))) ) {
												KweBRError err = brService.getLastErrorMessage();
												if ( err != null )
													// every error of every rule is collected
													for ( Throwable c : (List<Throwable>) (List) err.getErrors() ) {
														// Each error is cast to the adapter's simple error
														// type to read line, column and message, and is
														// keyed by the external id of the script's rule.
														KweBRServicesAdapter.KweBRErrorImpl.KweBRSimpleError d = (KweBRServicesAdapter.KweBRErrorImpl.KweBRSimpleError)c;
														compilationErrors.add(KweUtils.Tuple.make(brExternalId, Integer.valueOf(d.line()), Integer.valueOf(d.column()), d.kweMessage()));
													}
											}
										}
										// Counted per connected script, whether or not it
										// compiled.
										++openingCount;
									}
								}
							} else {
								// Blob actions delegate to PRMServices._deploy: a Left carries the
								// error array that is returned after the abort, and a Right lets
								// the loop go on.
								final KweUtils.Either<String[], Boolean> action_result = PRMServices._deploy(ctx, action, id, resourceSet2Deploy.get("V_ResourceSetID"), rsExternalId, rsRevision);
								if ( ! action_result.isRight() ) {
									ctx.abort();
									result[0] = "E_FAIL";
									result[1] = action_result.left().get();
									return result;
								}
							}
						}
						// Any compilation error blocks the whole deployment. The error array holds
						// the code, then rule, line, column and message for each error, so two
						// errors give 9 entries.
						if ( ! compilationErrors.isEmpty() ) {
							KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Blocked deployment: {} syntax errors", compilationErrors.size());
							String[] error = new String[4*compilationErrors.size()+1];
							error[0] = "UndeployableBusinessRules";
							int pos = 1;
							for ( KweUtils.Tuple.Quadruple<String, Integer, Integer, String> brError : compilationErrors ) {
								KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "  Syntax error: {}", brError);
								error[pos++] = brError.x1;
								error[pos++] = Integer.toString(brError.x2);
								error[pos++] = Integer.toString(brError.x3);
								error[pos++] = brError.x4;
							}
							result[0] = "E_FAIL";
							result[1] = error; 
							ctx.abort();
							return result;
						}

						// Reached only when every definition resolved and compiled; the count is
						// returned as a string.
						result[0] = "S_OK";
						result[1] = Integer.toString(openingCount);	// number of connected scripts
						ctx.commit();			
						KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Succesful deployment: return = {}", Arrays.toString(result));
					} catch ( Exception ex ) {
						KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Exception in deployment: {}", ex);
						throw ex;
					} finally { 
						// Failures are traced here, both returned ones and, after an exception,
						// with result[1] as it stood then.
						if ( "E_FAIL".equals(result[0]) )
							KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Unsuccesful deployment: return = {}", Arrays.toString((Object[])result[1]));
						ctx.shutdown(); 
					}
				} else {
					result[0] = "S_OK";
					result[1] = Integer.toString(openingCount);
				}
				// The redirection cache is cleared after every Dump, Deployment or BlobDeployment
				// call that ends without an exception, including the case with no resource sets.
				KweBRServicesAdapter.cleanRedirectionCache();
			} else if ("GetCurrentVaultNameFromContext".equals(action))
				result = doInvokeGetCurrentVaultNameFromContext(ctx);
		} else {
			result[0] = "E_INVALIDARG";
		}
		return result;
	}
	
	/**
	 * Wraps the vault name read from the given context in an S_OK result; it is reached only after
	 * the argument checks and reads succeed.
	 */
	private Object[] doInvokeGetCurrentVaultNameFromContext(Context ctx)  throws Exception {
		final Object[] result = new Object[2];
		result[0] = "S_OK";
		result[1] = KweDictionary.getCurrentVaultNameForEKL(ctx);
		return result;
	}

	/**
	 * Migration path: args[2] holds business-rule PLMIDs, which become physical ids, are joined
	 * into an OR filter and are passed with a temporary directory to the migration program, where
	 * a return of 0 means success. Failures in id conversion and in the migration step become
	 * E_FAIL with a message.
	 */
	private Object[] doInvokeNTMigrationDBDI(String appId, Object[] args, boolean[] retVarBitArrayFlag) throws Exception {
		final Object[] result = new Object[2];
		result[0] = "E_FAIL";
		result[1] = null; 
		if ( args == null || args.length != 5) {
			result[0] = "E_INVALIDARG";
		} else if ( !(args[2] instanceof Object[]) ) {
			result[0] = "E_INVALIDARG";
		} else {
			final Object[] businessRulesPLMIds = (Object[])args[2];
			// An empty id list is refused with a message, and the status stays E_FAIL.
			if ( businessRulesPLMIds == null || businessRulesPLMIds.length == 0) {
				result[1] = new String[]{"PLMNewTypingMigrationDBDI: Invalid input list."};
			} else {
				final PLMCoreModelerSession s = PLMCoreModelerSession.getPLMCoreModelerSession(appId);
				s.openSession();
				final MyLocalModeler modeler = (MyLocalModeler)s.getModeler(MyLocalModeler.class.getName());
				String[] brIds = null;
				try {
					// Any PLMID without the expected prefix throws here, and the session is closed
					// before returning.
					brIds = plmIDToPhysicalID(Arrays.asList(businessRulesPLMIds));
				}
				catch (Exception e) {
					e.printStackTrace();
					result[0] = "E_FAIL";
					result[1] = new String[]{">>ERROR<< PLMNewTypingMigrationDBDI: Impossible to retrieve IDs from PLMIDs."};
					s.closeSession(true);
					return result;
				}
			
				// As in deployment, the context is kept past the pop and the session is closed
				// before the migration runs.
				Context ctx = PLMSessionManager.getPLMSessionManager().pushM1Context(appId);
				PLMSessionManager.getPLMSessionManager().popM1Context(appId);
				s.closeSession(true);
				if (brIds != null) {
					try {
						String tmpDirectory = getMigrationDBDITmpDir();
						if (tmpDirectory != null && !tmpDirectory.isEmpty()) {
							String physicalFilter = "";
							for (int i = 0; i < brIds.length; ++i)
								physicalFilter += "physicalid==\"" + brIds[i] + "\" OR ";
							// Drops the trailing four-character " OR "; ids a and b give
							// physicalid=="a" OR physicalid=="b".
							physicalFilter = physicalFilter.substring(0, physicalFilter.length()-4);

							// The program's text return value is parsed as an integer; a
							// non-numeric value throws and lands in the catch below.
							int ntReturnValue = Integer.valueOf(JPO.invoke(ctx, "emxNewTypingMigrationProgram", null, "ntMigrateDBDI", new String[]{"-dir", tmpDirectory, "-dbdi", "-filter", physicalFilter, "-commit"}));
							if (ntReturnValue == 0) {
								result[0] = "S_OK";
								result[1] = new String[]{" PLMNewTypingMigrationDBDI: Migration ended successfully."};
							} else {
								result[0] = "E_FAIL";
								result[1] = new String[]{">>ERROR<< PLMNewTypingMigrationDBDI: Migration failed while running."};
							}
						} else {
							result[0] = "E_FAIL";
							result[1] = new String[]{">>ERROR<< PLMNewTypingMigrationDBDI: Impossible to create migration directory."};
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
						result[0] = "E_FAIL";
						result[1] = new String[]{">>ERROR<< doInvokeNTMigrationDBDI: " + ex};
					}
				} else {
					result[0] = "E_FAIL";
					result[1] = new String[]{">>ERROR<< doInvokeNTMigrationDBDI: Objects IDs list is empty!"};
				}
			}
		}
		return result;
	}

	/**
	 * Returns a NewTypingMigrationDBDI folder under the JVM temp directory and creates it if
	 * missing; a separator is appended first when the temp path lacks one.
	 */
	private String getMigrationDBDITmpDir() {
		String directoryName = System.getProperty("java.io.tmpdir");
		String fileSeparator = System.getProperty("file.separator");
		if (!directoryName.endsWith(fileSeparator))
			directoryName = directoryName + fileSeparator;

		final String migrationDirectoryName = directoryName + "NewTypingMigrationDBDI";
		File tmpDir = new File(migrationDirectoryName);
		if (tmpDir.exists())
			return migrationDirectoryName;
		else {
			// If creation fails, the temp directory itself, with its trailing separator, is
			// returned.
			if (tmpDir.mkdir())
				return migrationDirectoryName;
		}
		// falls back to the temporary directory itself
		return directoryName;
	}

	/**
	 * Each PLMID must start with PLMIDv2; the text before the first comma, minus the prefix and
	 * the one character after it, is the physical id. Example: "PLMIDv2-ABC,DEF" gives "ABC". An
	 * element that is not a String fails the cast.
	 */
	private String[] plmIDToPhysicalID(List idList) throws Exception {
		ArrayList physicalIds = new ArrayList();
		
		for (int i = 0; i < idList.size(); i++) {
			String plmId = (String) idList.get(i);
			if (plmId.startsWith("PLMIDv2")) {
				String physicalIdPart = plmId.split(",")[0];
				physicalIds.add(physicalIdPart.substring("PLMIDv2".length() + 1));
			} else
				throw new Exception(">>ERROR<< plmIDToPhysicalID(...): Invalid PLMID : '" + plmId + "'");
		}

		return (String[])physicalIds.toArray(new String[physicalIds.size()]);
	}

}
