/*
 * Runs a scripted check of business-rule services against the data in the session. The caller
 * passes a version (at most 1), the action "JavaTest" and a test name. The same check sequence
 * runs first with the uncached BR services and then, only if that run succeeded, with the cached
 * ones. Each run builds contexts and volatile instances, calls hasOpening,
 * executeValidationService and executeRuleService, and compares each result with the value
 * expected for that test name. The first mismatch throws, and its message ends up in output slot
 * 1.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_impls.KweDictionary;
import com.lanvebex.knowledge_impls.KweInstanceVolatile;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMSessionManager;
import com.lanvebex.vplm.procQL.JavaInvocationWrapper;

import matrix.db.Context;

public class PRMDeploymentTest extends JavaInvocationWrapper {

	
	private void localJavaTestNormal(Context m1Context, String testName, Object[] m3Outputs) {
		localJavaTest(m1Context, testName, m3Outputs, false);
	}

	private void localJavaTestCache(Context m1Context, String testName, Object[] m3Outputs) {
		localJavaTest(m1Context, testName, m3Outputs, true);
	}

	/**
	 * Shared body of both runs; m3Outputs[0] becomes S_OK only after every check passes, and the
	 * caller's array is written directly.
	 */
	private void localJavaTest(Context m1Context, String testName, Object[] m3Outputs, boolean useCache) {
        try 
        {
        	final IKweValueFactory kvf = KweInterfacesServices.getKweValueFactory();
        	final IKweDictionary dico = KweInterfacesServices.getKweDictionary();
        	// The cache flag only changes which BR services instance is used; the checks and
        	// expected values are the same.
        	final IKweBRServices brServices = useCache 
        			? KweInterfacesServices.getBRServicesWithCache()
        			: KweInterfacesServices.getBRServices();
        	
        	final KweUtils.Tuple.Quadruple<String, String, String, String> security = KweDictionary.getSecurityContext(m1Context).get();
        	// The tuple order is collab, org, role, project, but generateContext receives them as
        	// collab, org, project, role.
        	final String collab = security.x1, org = security.x2, role = security.x3, project = security.x4;
            IKweInstance ctx1 = brServices.generateContext(m1Context, "Ctx1", "ValidationOpeningTest", collab, org, project, role);

            final IKweType ktFeature = dico.findType(m1Context, "Feature");

            // With no context, hasOpening for Feature must return 3.
            int ok = brServices.hasOpening(m1Context, "ValidationOpeningTest", ktFeature, null);
            if (ok != 3) {
            	throw new Exception("(0) hasOpening(ValidationOpeningTest) sans contexte : pas bon = " + ok);
            }
            
            ok = brServices.hasOpening(m1Context, "ValidationOpeningTest", ktFeature, ctx1);
            if (ok != -5) { // not found, because the attribute does not even exist...
            	throw new Exception("(0) hasOpening(ValidationOpeningTest) avec contexte sans bon attribut : pas bon = " + ok);
            }

            // ctx1 gets an Integer attribute Compatibility set to 1, and hasOpening must then
            // return 0; Compatibility is set back to 0 straight after this check.
            IKweDynamicAttributes dynctx1 = (IKweDynamicAttributes) ctx1;
            dynctx1.addAttribute("Compatibility", dico.findType(m1Context, "Integer"));
            ((IKweInstance)dynctx1).setValue(m1Context, "Compatibility", kvf.createInteger(m1Context, 1));
            
            ok = brServices.hasOpening(m1Context, "ValidationOpeningTest", ktFeature, ctx1);
            if (ok != 0) { // attribute OK, matches value
            	throw new Exception("(0) hasOpening(ValidationOpeningTest) avec contexte AVEC attribut a la bonne valeur : pas bon = " + ok);
            }

            ((IKweInstance)dynctx1).setValue(m1Context, "Compatibility", kvf.createInteger(m1Context, 0));
 
            // ctx2 drives ExecutionOpeningTest, and its DefaultValue "blabla" is the value the
            // second rule run must write into PLM_ExternalID.
            IKweInstance ctx2 = brServices.generateContext(m1Context, "Ctx2", "ExecutionOpeningTest", collab, org, project, role);
            ctx2.setValue(m1Context, "DefaultValue", kvf.createString(m1Context,"blabla"));
            
            IKweType ktPLMProductDS = dico.findType(m1Context, "PLMProductDS");
            // A volatile PLMProductDS instance starts with an empty PLM_ExternalID, which the rule
            // service later overwrites.
            IKweInstance inst = new KweInstanceVolatile(m1Context, ktPLMProductDS, true);
            inst.setValue(m1Context, "PLM_ExternalID", kvf.createString(m1Context, ""));
            
            // The expected hasOpening result depends on the test name: 0 for Standard, StandardBis
            // and StandardDesign, and -5 for any other name.
            ok = brServices.hasOpening(m1Context, "ValidationOpeningTest", ktPLMProductDS, ctx1);
            if (testName.equals("Standard") || testName.equals("StandardBis")) {
            	if(ok != 0) {
                	throw new Exception("(0) hasOpening(ValidationOpeningTest) avec contexte AVEC attribut : pas bon = " + ok);
                }
                // With Compatibility at 0, validation must return 2 and the first rule run must
                // set PLM_ExternalID to "No default value".
                ok = brServices.executeValidationService(m1Context, "ValidationOpeningTest", inst, ctx1);
                if (ok != 2) {
            		throw new Exception("(1) executeValidationService(ValidationOpeningTest) : pas bon = " + ok);
                }
                ok = brServices.executeRuleService(m1Context, "ExecutionOpeningTest", inst, ctx2);
                if (ok != 0) {
            		throw new Exception("(2) executeRuleService(ExecutionOpeningTest) : pas bon = " + ok);
                }
                String value = inst.getValue(m1Context, "PLM_ExternalID").asString();
                if (!value.equals("No default value")) {
            		throw new Exception("(3) PLM_ExternalID : pas bon = " + value);
                }
                IKweDynamicAttributes dynctx2 = (IKweDynamicAttributes) ctx2;
                dynctx2.addAttribute("PourODT", dico.findType(m1Context, "String"));
                // Standard sets PourODT to "1" and StandardBis to "2"; in both cases the rule must
                // then copy "blabla" into PLM_ExternalID.
                if (testName.equals("Standard"))
                	((IKweInstance)dynctx2).setValue(m1Context, "PourODT", kvf.createString(m1Context, "1"));
                else
                	((IKweInstance)dynctx2).setValue(m1Context, "PourODT", kvf.createString(m1Context, "2"));
                ok = brServices.executeRuleService(m1Context, "ExecutionOpeningTest", inst, ctx2);
                if (ok != 0) {
            		throw new Exception("(4) executeRuleServiceExecutionOpeningTest : pas bon = " + ok);
                }
                value = inst.getValue(m1Context, "PLM_ExternalID").asString();
                if (!value.equals("blabla")) {
            		throw new Exception("(5) PLM_ExternalID : pas bon = " + value);
                }

        		// With PLM_ExternalID set to "coucou", validation must return 2 when Compatibility
        		// is 1 and 1 when it is 0.
        		inst.setValue(m1Context, "PLM_ExternalID", kvf.createString(m1Context, "coucou"));
        	    ((IKweInstance)dynctx1).setValue(m1Context, "Compatibility", kvf.createInteger(m1Context, 1));
    		    ok = brServices.executeValidationService(m1Context, "ValidationOpeningTest", inst, ctx1);
    		    if (ok != 2) {
    		        throw new Exception("(6a) executeValidationService(ValidationOpeningTest) : pas bon = " + ok);
    		    }
    		    ((IKweInstance)dynctx1).setValue(m1Context, "Compatibility", kvf.createInteger(m1Context, 0));
    		    ok = brServices.executeValidationService(m1Context, "ValidationOpeningTest", inst, ctx1);
    		    if (ok != 1) {
    		        throw new Exception("(6b) executeValidationService(ValidationOpeningTest) : pas bon = " + ok);
    		    }

    		    // A CustoSubReq11 instance whose description is "pas vide" must have its
    		    // description set to "Priority" by the rule run.
    		    IKweType ktCustoSubReq11 = dico.findType(m1Context, "CustoSubReq11");
    		    IKweInstance instReq = new KweInstanceVolatile(m1Context, ktCustoSubReq11, true);
    		    instReq.setValue(m1Context, "description", kvf.createString(m1Context, "pas vide"));
    		    ok = brServices.executeRuleService(m1Context, "ExecutionOpeningTest", instReq, ctx2);
    		    if (ok != 0) {
    		        throw new Exception("(7) executeRuleService(ExecutionOpeningTest) : pas bon = " + ok);
    		    }
    		    value = instReq.getValue(m1Context, "description").asString();
    		    if (!value.equals("Priority")) {
    		        throw new Exception("(7) description : pas bon = " + value);
    		    }
            }
            else if (testName.equals("StandardDesign")) {
            	if(ok != 0) {
                	throw new Exception("(0) hasOpening(ValidationOpeningTest) avec contexte Team : pas bon = " + ok);
                }
                // StandardDesign expects 1 from validation, with Compatibility still at 0.
                ok = brServices.executeValidationService(m1Context, "ValidationOpeningTest", inst, ctx1);
                if (ok != 1) {
            		throw new Exception("(1) executeValidationService(ValidationOpeningTest) avec Team : pas bon = " + ok);
                }
            }
            else {
            	if(ok != -5) {
                	throw new Exception("(0) hasOpening(ValidationOpeningTest) avec contexte AVEC attribut : pas bon = " + ok);
                }
            }

    		// A fresh Feature instance and a newly generated ctx1 for ValidationExclusiveTest are
    		// used, so the Compatibility attribute added earlier is not on this context.
    		inst = new KweInstanceVolatile(m1Context, ktFeature, true);
            ctx1 = brServices.generateContext(m1Context, "Ctx1", "ValidationExclusiveTest", collab, org, project, role);

            
    		ok = brServices.executeValidationService(m1Context, "ValidationExclusiveTest", inst, ctx1);
            // Expected results: 1 for Standard and StandardBis, 2 for other names, and
            // StandardDesign accepts any result.
            if (testName.equals("Standard") || testName.equals("StandardBis")) {
             if (ok != 1) {
        			throw new Exception("(7) executeValidationService(ValidationExclusiveTest) : pas bon = " + ok);
        		}
            }
            else {
             if (!testName.equals("StandardDesign") && ok != 2) {
        			throw new Exception("(7) executeValidationService(ValidationExclusiveTest) : pas bon = " + ok);
        		}
            }
            // Reached only when no check threw.
            m3Outputs[0] = "S_OK";
        }
        catch (Exception ex)
        {
        	// On failure slot 0 keeps whatever the caller set, and slot 1 gets the exception
        	// message as a one-element array.
        	m3Outputs[1] = new String[] {ex.getMessage()};
        	ex.printStackTrace();
        }
	}

	/**
	 * Returns three slots: status, an array of messages on failure, and a third slot that stays
	 * null.
	 */
	protected Object[] doInvoke(String sSessionId, final Object inValues[], boolean[] outRetN) throws Exception
	{
		Object[] outValues = new Object[3];
		outValues[0] = "E_FAIL";
		outValues[1] = null;
		outValues[2] = null;
        
		if (inValues == null || inValues.length != 4 ) {
			outValues[0] = "E_INVALIDARG";
			return outValues;
		}
		// The first argument must be an Integer and the next three Strings; otherwise the result
		// is E_INVALIDARG.
		if (!(inValues[0] instanceof Integer) || !(inValues[1] instanceof String) || !(inValues[2] instanceof String) || !(inValues[3] instanceof String)) {
			outValues[0] = "E_INVALIDARG";
			return outValues;
		}
		final int version = ((Integer)inValues[0]).intValue();
		// Versions above 1 are rejected with E_FAIL and VersionNotSupported, while 0 and negative
		// values pass.
		if (version > 1)
		{
			outValues[1] = new String[] { "VersionNotSupported" };
			return outValues;
		}
		final String action = (String)inValues[1];
		if (!"JavaTest".equals(action))
		{
			outValues[1] = new String[] { "ActionNotSupported" };
			return outValues;
		}
		
	    // Opens the modeler session and gets the session's M1 context, which both test runs
	    // receive.
	    PLMCoreModelerSession modelerSession = PLMCoreModelerSession.getPLMCoreModelerSession(sSessionId);
	    modelerSession.openSession();
        final Context m1Context = PLMSessionManager.getPLMSessionManager().pushM1Context(sSessionId);
        PLMSessionManager.getPLMSessionManager().popM1Context(sSessionId);
        modelerSession.closeSession(true);
		
		if ("JavaTest".equals(action))
		{
        	String testName = (String)inValues[2];
    		// If the uncached run fails, its E_FAIL and message are returned as they are;
    		// otherwise slot 0 is reset so the final status comes from the cached run alone.
    		localJavaTestNormal(m1Context, testName, outValues);	// 1st call: no cache
    		if ("S_OK".equals(outValues[0]))
    		{
    			// So far so good, test with cache
    			outValues[0] = "E_FAIL";
    			localJavaTestCache(m1Context, testName, outValues);
    		}
		}
		
		return outValues;
	}

}
