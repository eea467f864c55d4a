/*
 * Finds, creates and binds the resource set that backs an application resources table, and deploys
 * business-rule packages from an authoring object. getDefaultResourceTable looks through the
 * resource sets bound to the project's corporate resource node for one whose V_ResourceSetID
 * matches. When none exists and creation is requested, it calls createResourceSet and binds the
 * new set. It opens or upgrades the caller's transaction when needed and restores a caller's read
 * transaction afterwards. _deploy checks where pre-commit packages may go, runs the
 * import-and-deploy engine and turns failures into flat arrays of codes. All tracing goes through
 * printTrace, which logs only when debug is enabled on the CKE_PRM_NEWMODEL_TRACES logger.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.knowledge_impls.KweBRServices;
import com.lanvebex.knowledge_impls.KweBRServicesAdapter;
import com.lanvebex.knowledge_impls.KweCloudUtils;
import com.lanvebex.knowledge_impls.KweDictionary;
import com.lanvebex.knowledge_impls.KweExportImport;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.IKweAppResourcesTable;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweSetupDataFinder;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.pos.resource.interfaces.IPLMxPosResourceNode;
import com.lanvebex.pos.resource.interfaces.PLMxPosManagerAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.matrixone.apps.domain.util.FrameworkUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.db.Policy;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PRMServices
{
	/**
	 * Used as a logger name, not as a function name, so debug tracing for this class is switched
	 * on through that one logger.
	 */
	static final String CKE_PRM_NEWMODEL_TRACES = "CKE_PRM_NEWMODEL_TRACES";

	/**
	 * The two V_ResourceSetTableStatus values that mark a resource set as belonging to the current
	 * model; any other status makes getDefaultResourceTable reject the set as an old-model one.
	 */
	public final static String Status_Complete_Server = "COMPLETE2";
	public final static String Status_Incomplete_Server = "INCOMPLET2";

	/**
	 * True whenever the ADL_ODT_IN environment variable is set, whatever its value; read once when
	 * the class loads.
	 */
	private static final boolean _is_client_ODT = System.getenv("ADL_ODT_IN") != null;

	/**
	 * Returns the logger only when debug is enabled on it, so callers can skip building trace
	 * arguments; otherwise returns null.
	 */
	static Logger isTraceActive(String functionName)
	{
		Logger l = LoggerFactory.getLogger(functionName);
		if (l != null && l.isDebugEnabled()) return l;
		return null;
	}

	/**
	 * Swallows and prints any logging failure so that tracing can never break the calling
	 * operation.
	 */
	static void printTrace(String format, Object... args)
	{
		try
			{
				Logger l = isTraceActive(CKE_PRM_NEWMODEL_TRACES);
				if (l != null) l.debug(format, args);
			}
		catch(Exception e)
			{
				e.printStackTrace();
			}
	}

	/**
	 * Only checks that a token was passed; any non-null token is accepted and the context argument
	 * is ignored.
	 */
	public static IKweSetupDataFinder getSetupDataFinder(KweInterfacesServices.Token token, Object context)
	{
		if (token == null) throw new RuntimeException("Unauthorized use");
		return new KweSetupDataFinder();
	}

	/* There can be only one resource set corresponding to a given resource set id
	   in the corporate resource node of the project bound to the given context.
	   If creation is true and no resource set exists in the corporate node, then a
	   new one is created.
	 */
	public static IKweAppResourcesTable getDefaultResourceTable(Object c, String resource_set_id, boolean creation)
	{
		printTrace("getDefaultResourceTable({}), creation={}", resource_set_id, creation);
		KweAppResourcesTable res = null;
		RuntimeException _error = null;
		boolean _opened_tx = false;
		int transactionType = 0;

		try
			{
				// The code treats transaction type 0 as none, 1 as read and 2 as update; this
				// drives which transaction is opened here and what is restored at the end.
				Context ctx = (Context)c;

				// Get a V6 read or update transaction
				transactionType = ctx.getTransactionType();
				if (transactionType == 0)  // no transaction
					{
						// A new transaction opened here is an update one only when a resource set
						// may have to be created.
						if (creation)
							{
								printTrace("Ctx inactive -> update");
								ctx.start(true);  // update
							}
						else
							{
								printTrace("Ctx inactive -> read");
								ctx.start(false);  // read
							}
						_opened_tx = true;
					}
				else if (transactionType != 2 && creation)  // need an update transaction to create
					{
						printTrace("Ctx !update ({})-> update", transactionType);
						ctx.abort();
						ctx.start(true);  // update
						_opened_tx = true;
					}

				List<String> found_resource_sets = new ArrayList<String>();
				String[] bound_resource_sets = null;
				IPLMxPosResourceNode app_corporate_node = PLMxPosManagerAccess.getProjectResourceManager().getCorporateResourceNode(ctx);
				printTrace("Project corporate = {}", new Object[] { app_corporate_node.getNodeName() });
				bound_resource_sets = app_corporate_node.getBoundResourceSets(ctx);
				String _old_model_resource = null;
				// Check the V_ResourceSetID property of bound resource sets to find resource_set_id
				if (bound_resource_sets != null)
					{
						// The session is opened only to read resource-set properties and convert
						// identifiers, and is closed in the finally block even if a lookup fails.
						PLMCoreModelerSession modelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ctx);
						modelerSession.openSession();
						try
							{
							for (int i=0; i<bound_resource_sets.length; i++)
								{
									if (bound_resource_sets[i] != null)
										{
											Map<String, String> props = PRMDeploymentSynchronize.getInfosFromResourceSet(modelerSession, bound_resource_sets[i]).get();
											// Null entries and sets without a matching
											// V_ResourceSetID are skipped, so duplicates are
											// detected below only among true matches.
											if (props != null && props.containsKey("V_ResourceSetID") && props.get("V_ResourceSetID").equals(resource_set_id))
												{
													found_resource_sets.add(bound_resource_sets[i]);
													// Resource sets related to old models should not exist
													String _status = props.get("V_ResourceSetTableStatus");
													// If several matches have an old status, only the
													// last one's "externalID revision" label is kept;
													// the message matters only when exactly one match is
													// found.
													if (!Status_Incomplete_Server.equals(_status) && !Status_Complete_Server.equals(_status))
														_old_model_resource = props.get("PLM_ExternalID") + " "
															+ props.get("revision");
												}
										}
								}
							PRMDeploymentSynchronize.MyLocalModeler lm = (PRMDeploymentSynchronize.MyLocalModeler)
								modelerSession.getModeler(PRMDeploymentSynchronize.MyLocalModeler.class.getName());
							// bound_resource_sets is replaced by the converted matches only, so
							// its length below is the number of matching sets, not of all bound
							// sets.
							bound_resource_sets = lm.chgPLMID2M1ID(found_resource_sets);
							}
						finally
							{ modelerSession.closeSession(true); }
					}

				// Exactly one match gives a table or an old-model error; two or more give "Too
				// many resource sets"; none gives a new set when creation is true, else res stays
				// null and null is returned.
				if (bound_resource_sets != null && bound_resource_sets.length > 0)
					{
						if (bound_resource_sets.length == 1)
							if (_old_model_resource != null)
								{
									printTrace("getDefaultResourceTable({}), old model resource set={}", resource_set_id, _old_model_resource);
									// Errors are kept in _error rather than thrown, so an opened
									// transaction is still committed before the error reaches the
									// caller.
									_error = new RuntimeException(_old_model_resource);
								}
							else
								{
									printTrace("getDefaultResourceTable({}), trouve={}", resource_set_id, bound_resource_sets[0]);
									res = new KweAppResourcesTable(ctx, bound_resource_sets[0]);
								}
						else
							{
								printTrace("getDefaultResourceTable({}), Too many resource sets");
								_error = new RuntimeException("Too many resource sets");
							}
					}
				else if (creation)
					{
						printTrace("getDefaultResourceTable({}), on en cree un", resource_set_id);
						// Create the resource set
						String res_obj_id = createResourceSet(ctx, resource_set_id);

						// The resource set must be bound in the corporate resource
						PLMCoreModelerSession modelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ctx);
						modelerSession.openSession();
						String[] plm_ids;
						try
							{
								PRMDeploymentSynchronize.MyLocalModeler lm = (PRMDeploymentSynchronize.MyLocalModeler)
									modelerSession.getModeler(PRMDeploymentSynchronize.MyLocalModeler.class.getName());
								List<String> lst = new ArrayList<String>();
								lst.add(res_obj_id);
								// The new object id is converted back to the identifier form that
								// bindResourceSet expects; the table itself is built from the
								// original object id.
								plm_ids = lm.chgM1ID2PLMID(lst);
							}
						finally
							{ modelerSession.closeSession(true); }
						app_corporate_node.bindResourceSet(ctx, plm_ids[0]);
						printTrace("Resource set binde = {}", new Object[] { plm_ids[0] });

						// Set the data for future use
						res = new KweAppResourcesTable(ctx, res_obj_id);
					}

				// After committing, a read transaction is started again only when the caller had
				// one, so the caller finds the same kind of transaction it gave.
				if (_opened_tx)
					{
						ctx.commit();
						// Restore the caller's read transaction
						if (transactionType == 1)
							ctx.start(false);
					}
			}
		catch(Exception e)
			{
				// Recovery runs only for a transaction opened here; a failure while aborting or
				// restarting is attached as suppressed so the first cause is kept.
				if (_opened_tx)
					try
						{
							// Abort the transaction started here and restore the caller's read transaction
							Context ctx = (Context)c;
							if (ctx.getTransactionType() != 0)
								ctx.abort();
							if (transactionType == 1)
								ctx.start(false);
						}
					catch(MatrixException me)
						{ e.addSuppressed(me); }
				// Every exception is wrapped in a RuntimeException, so callers see no checked
				// exceptions from this method.
				_error = new RuntimeException(e);
			}

		if (_error != null) throw _error;
		return res;
	}

	/* Creates a resource set with the given resource set id.
	 * Returns its object id; a failure is thrown to the caller.
	 */
	public static String createResourceSet(Context ctx, String resource_set_id) throws Exception
	{
		try
			{
				// Steps: choose a policy, make a unique name, create the object with its
				// attributes, check in a placeholder file and set its stream descriptor, then
				// return the object id.
				IKweDictionary tCurrentDico = KweInterfacesServices.getKweDictionary();
				IPLMDictionaryPublicItf lDictionaryService = (new IPLMDictionaryPublicFactory()).getDictionary();

				String lPolicyName = lDictionaryService.computeNewPolicyToUse2(ctx, lDictionaryService.getClass(ctx, "PLMResourceSetRepReference"), new ArrayList<>());
				printTrace("Resource set policy = {}", new Object[] { lPolicyName });

				String ver = "1";
				tCurrentDico.loadLibrary(ctx, "KweBehaviorServerCustoMapping");

				// The unique key comes from the EKL function GetUniqueKeyFromString, which is
				// found only after the library above is loaded.
				IKweValue newKeyValue = tCurrentDico.findFunction(ctx, "GetUniqueKeyFromString", new IKweType[] { tCurrentDico.findType(ctx, "String") })
					.invokeMethod(ctx, new IKweValue[] { KweInterfacesServices.getKweValueFactory().createString(ctx, "PLMResourceSetRepReference") });
				printTrace("Resultat GetUniqueKeyFromString = {}", newKeyValue);

				String newKey = newKeyValue.toString();
				// For example a key "123" gives "00000" + "123" = "00000123" and the name
				// "PLMResourceSetRepReference_00000123"; keys of eight or more characters are kept
				// as they are.
				if (newKey != null && newKey.length() < 8) // Pad to 8 digits with leading zeros
					newKey = "00000000".substring(newKey.length()) + newKey;
				AttributeList atl = new AttributeList();
				String pre = "PLMResourceSetRepReference_";
				String resource_set_name = pre+newKey;
				atl.add(new Attribute(new AttributeType("PLMEntity.PLM_ExternalID"), resource_set_name));
				atl.add(new Attribute(new AttributeType("PLMResourceSetRepReference.V_ResourceSetID"), resource_set_id));
				// A new set always starts with the incomplete status, so getDefaultResourceTable
				// accepts it as current-model rather than old-model.
				atl.add(new Attribute(new AttributeType("PLMResourceSetRepReference.V_ResourceSetTableStatus"), Status_Incomplete_Server));
				// When the ADL_ODT_IN variable is set, the session id and two environment values
				// are written into the description.
				if (_is_client_ODT)
				{
					StringBuffer desc = new StringBuffer();
					desc.append("Session ID: ");
					if (ctx.getSession() != null)
						desc.append(ctx.getSession().getSessionId());
					else
						desc.append("No session ??");
					desc.append('\n').append("ODT_LOG_NAME: ").append(System.getenv("ODT_LOG_NAME"));
					desc.append('\n').append("ADL_ODT_UUID: ").append(System.getenv("ADL_ODT_UUID"));
					atl.add(new Attribute(new AttributeType("PLMEntity.V_description"), desc.toString()));
				}
				Policy pol = new Policy(lPolicyName);
				// If the first revision string is empty or null, the policy is opened and read
				// again before being closed.
				String rev = pol.getRevisionString(ctx, 0, 0);
				if (rev == null || rev.equals(""))
					{
						pol.open(ctx);
						rev = pol.getRevisionString(ctx, 0, 0);
						pol.close(ctx);
					}
				BusinessObject repRef = null;

				repRef = CreateParameters.getParams()
					.setType("PLMResourceSetRepReference").setName(resource_set_name).setRevision(rev)
					.setVault("vplm").setPolicy(lPolicyName).setAttributeList(atl).create(ctx);
				// Create a resource set loading file
				String temp_dir = System.getProperty("java.io.tmpdir");
				File fdir = new File(temp_dir);
				StringList sz = new StringList();
				sz.add("physicalid");
				// The file name joins the new object's physicalid with "_''." and the version, so
				// a physicalid P gives "P_''.1"; the file goes in the JVM temp directory.
				String _temp_name = repRef.select(ctx, sz).getSelectData("physicalid")  + "_''." + ver;
				File init_file = new File(fdir , _temp_name);
				printTrace("Tentative de creation du fichier de la repref = {}", init_file.getAbsolutePath());
				FileWriter fw = new FileWriter(init_file);
				fw.write("empty");
				fw.close();
				String ext = KweDictionary.getStore(ctx, "PLMResourceSetRepReference");
				printTrace("Store = {}", new Object[] { ext });
				// The placeholder file holding "empty" is checked in to the store resolved for the
				// type and then deleted locally; it is not deleted when the check-in throws.
				repRef.checkinFile(ctx, true, false, "", ver, ext, _temp_name, fdir.getAbsolutePath());
				init_file.delete();
				repRef.setAttributeValue(ctx, "StreamDescriptors", "SDv2(1,'',CATNonCATIADocument,'1111','1111','txt','')");
				printTrace("Resource set cree = {}", repRef.getName());

				return repRef.getObjectId(ctx);
			}
		catch(Exception e)
			{
				// The stack trace is printed and the same exception is rethrown, so
				// getDefaultResourceTable still sees the failure and aborts its transaction.
				e.printStackTrace();
				throw e;
			}
	}

	/**
	 * Builds the generated name for a type from its symbolic name "type_"+_mTypeName, the fixed
	 * policy, the vplm vault and "A.1"; a failure is printed and rethrown.
	 */
	static String mAutoName(Context ctx, String _mTypeName) throws MatrixException
	{
		String _mAutoName = "";
		try
		{
			_mAutoName = FrameworkUtil.autoName(ctx, "type_"+_mTypeName, null,"policy_PLMResourceSetCBPPolicy", "vplm", "A.1");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		
		return _mAutoName;
	}
	
	/**
	 * Creates a child of type child_name with a generated name and links it to the object
	 * rel_object_id through relationship rel_name. Each row of child_attributes and rel_attributes
	 * is read as name at index 0 and value at index 1; a null array sets no attributes. Returns
	 * the new child.
	 */
	static BusinessObject createAndConnectObject(Context ctx, String rel_object_id, String rel_name, String child_name, String[][] rel_attributes, String[][] child_attributes) throws MatrixException
	{
		BusinessObject l = new BusinessObject(rel_object_id);
		CreateParameters cp = CreateParameters.getParams()
			.setType(child_name).setName(mAutoName(ctx, child_name)).setPolicy("PLMResourceSetCBPPolicy");

		if(child_attributes != null)
		{
			AttributeList atls = new AttributeList();
			for(int i=0; i<child_attributes.length; i++)
			{				
				atls.add(new Attribute(new AttributeType(child_attributes[i][0]), child_attributes[i][1]));
			}
			cp.setAttributeList(atls);
		}
		
		BusinessObject c = cp.create(ctx);
		
		ConnectParameters cpn = ConnectParameters.getParams()
			.setRelType(rel_name).setFrom(true).setTarget(c);

		if(rel_attributes != null)
		{
			AttributeList attributes = new AttributeList();
			for(int i=0; i<rel_attributes.length; i++)
			{				
				attributes.add(new Attribute(new AttributeType(rel_attributes[i][0]), rel_attributes[i][1]));
			}
			cpn.setAttributeList(attributes);
		}

		l.connect(ctx, cpn);
		
		return c;
	}

	/**
	 * Returns right(true) when deployment succeeds, or left with an array whose first item is an
	 * error code. Non-EKL failures are not returned but thrown.
	 */
	public static KweUtils.Either<String[], Boolean> _deploy(Context ctx,
	                                         String table_application_id,
	                                         String selected_object,
	                                         String opening_set,
	                                         String codedict_id,
	                                         String codedict_version
	                                        ) throws Exception
	{
		// A pre-commit package may be deployed only in an authoring tenant: a cloud context gives
		// NotDevelopmentCloudDeployment, any other gives NotCloudDeployment, each as [code,
		// codedict_id, codedict_version].
		if (KweBRServices.isPrecommitOpeningSet(opening_set))
		{
			if (!KweCloudUtils.isAuthoringTenantContext(ctx))
			{
				if (KweCloudUtils.isCloudContext(ctx))
				{
					KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES,
									">> Pre-commit BLs package {} {} FORBIDDEN (not authoring cloud) ! <<",
									new Object[]{codedict_id, codedict_version});
					return KweUtils.Either.m.left(new String[]{"NotDevelopmentCloudDeployment", codedict_id, codedict_version});
				}
				else
				{
					KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES,
						">> Pre-commit BLs package {} {} FORBIDDEN ! <<",
						new Object[]{codedict_id, codedict_version});
					return KweUtils.Either.m.left(new String[]{"NotCloudDeployment", codedict_id, codedict_version});
				}
			}
			else
				KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES,
							">> Pre-commit BLs package {} {} <<",
							new Object[]{codedict_id, codedict_version});
		}
		else
			KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, 
							">> Blob-deployment BLs package {} {} <<",
							new Object[]{codedict_id, codedict_version});

		KweExportImport.ExportBuilder b = KweExportImportToFile.createExportBuilderFromAuthoring(ctx, new String[] {selected_object});
		KweUtils.Try ret;
		KweExportImport.Engine.Deploy d;
		if (!KweBRServices.isPrecommitOpeningSet(opening_set))
		{
			// The deployment scope is the text after the first colon, so "App:Scope1" gives
			// "Scope1", while an id without a colon uses "General".
			int indx = table_application_id.indexOf(':');
			String vscope = "General";
			if (indx >= 0)
				vscope = table_application_id.substring(indx+1);
			d = KweExportImport.getDeployForBL(vscope);
		}
		else
			d = KweExportImport.getDeploy();
		ret = KweExportImport.getEngine(d).getDeploy().importAndDeploy (ctx, b);
		if (ret.isSuccess())
			return KweUtils.Either.m.right(true);
		else
		{
			Exception exc = ret.exc();
			KweExportImport.EKLCheckException eklExc;
			// Rethrows non EKL failures
			if (!(exc instanceof KweExportImport.EKLCheckException))
				ret.get("Low level (non EKL) exception");
			eklExc = (KweExportImport.EKLCheckException) exc;

			KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Blocked deployment: {} syntax errors", new Object[]{eklExc.lErrors.size()});
			{
				// Each EKL error fills four slots after the code, so two errors give an array of 1
				// + 2*4 = 9 items, with slots 1 to 4 for the first and 5 to 8 for the second.
				String[] res = new String[1 + eklExc.lErrors.size()*4];
				res[0] = "UndeployableBusinessRules";
				int i = 1;
				for (KweUtils.Tuple.Quadruple<String,Integer,Integer,String> err : eklExc.lErrors)
				{
					KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "  Syntax error: {}", new Object[] { err });
					res[i]   = err.x1;
					res[i+1] = Integer.toString(err.x2);
					res[i+2] = Integer.toString(err.x3);
					res[i+3] = err.x4;
					i += 4;
				}
				return KweUtils.Either.m.left(res);
			}
		}
	}
}
