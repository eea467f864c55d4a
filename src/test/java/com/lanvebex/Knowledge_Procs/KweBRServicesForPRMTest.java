/*
 * Drives the business-rule services of openings through the resource sets bound to projects. The
 * class-wide setup commits four rules and two resource sets once, binding S1 to the current
 * project and S2 to the corporate project, and several tests read that data through contexts of
 * different projects. execute joins the execution result, PLM_ExternalID and description into one
 * string of the form result:id:description, and the assertions compare that string. Other tests
 * build their own data under other project contexts.
 */
package com.lanvebex.Knowledge_Procs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.knowledge_impls.KweInstanceVolatile;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.pos.resource.interfaces.PLMxPosManagerAccess;
import com.lanvebex.vplm.modeler.PLMSessionManager;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of an opening through the PRM plug-in and the stand-in engine. */
class KweBRServicesForPRMTest {
	/**
	 * Shared by the tests; build starts and commits a transaction on it, so the setup data stays
	 * in place for the whole class.
	 */
	static final Context standard = new Context("tester", "ctx::VPLMProjectAdministrator.Company.Standard");
	static final IKweValueFactory values = KweInterfacesServices.getKweValueFactory();
	/**
	 * The objects the setup created, keyed by logical name; the cache test looks up S1 here to
	 * bind it to another project.
	 */
	static Map<String, BusinessObject> objects;

	/**
	 * Parses the XML, has PRMDebugBuilder create its objects in a transaction, and commits that
	 * transaction; the result maps logical names to objects, for example o.get("U").
	 */
	static Map<String, BusinessObject> build(Context ctx, String xml) throws Exception {
		ctx.start(true);
		Map<String, BusinessObject> o = PRMDebugBuilder.buildDataSetup(ctx, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		ctx.commit();
		return o;
	}

	/**
	 * Only the rule named P gets HasPrecedence='Yes'; D, C, E, U and V are built without it.
	 */
	static String rule(String name, String opening, String type, String body) {
		return "<BusinessRule LogicalName='" + name + "' OpeningID='" + opening + "' ThisObject='" + type + "'" + (name.equals("P") ? " HasPrecedence='Yes'" : "") + "><Body>" + body + "</Body></BusinessRule>";
	}

	/** S1 (bound to the project Standard) and S2 (bound to the corporate node) redirect ExecutionOpeningTest and ValidationExclusiveTest. */
	@BeforeAll
	static void build() throws Exception {
		// D and P both script PLMProductDS in S1; C scripts CustoSubReq11; E sets V_Name and
		// Validation, and its sub-item carries Severity Error as a condition. S2 redirects only to
		// D.
		objects = build(standard, "<D>" + rule("D", "ExecutionOpeningTest", "PLMProductDS", "ThisObject.PLM_ExternalID = \"No default value\"")
				+ rule("P", "ExecutionOpeningTest", "PLMProductDS", "ThisObject.PLM_ExternalID = Parameters.DefaultValue")
				+ rule("C", "ExecutionOpeningTest", "CustoSubReq11", "ThisObject.description = \"Priority\"")
				+ rule("E", "ValidationExclusiveTest", "Feature", "ThisObject.V_Name = \"error\"\nParameters.Validation = false")
				+ "<ResourceSet LogicalName='S1' ResourceSetID='KnowledgeTests'><ResourceItem Name='ExecutionOpeningTest'><ResourceSubItem ResourceLogicalName='D'/>"
				+ "<ResourceSubItem ResourceLogicalName='P'/><ResourceSubItem ResourceLogicalName='C'/></ResourceItem><ResourceItem Name='ValidationExclusiveTest'>"
				+ "<ResourceSubItem ResourceLogicalName='E'><ResourceSubItemCriterionValue Criterion='Severity' StringValue='Error'/></ResourceSubItem></ResourceItem></ResourceSet>"
				+ "<ResourceSet LogicalName='S2' ResourceSetID='KnowledgeTests'><ResourceItem Name='ExecutionOpeningTest'><ResourceSubItem ResourceLogicalName='D'/></ResourceItem></ResourceSet>"
				+ "<CurrentProject Action='BindResourceSet' Argument='S1'/><CorporateProject Action='BindResourceSet' Argument='S2'/></D>");
	}

	static IKweInstance instance(Context ctx, String type) {
		return new KweInstanceVolatile(ctx, KweInterfacesServices.getKweDictionary().findType(ctx, type), true);
	}

	/** Runs ExecutionOpeningTest on a new product of the type, with DefaultValue "blabla"; its PLM_ExternalID and description. */
	static String execute(IKweBRServices services, Context ctx, String type) {
		IKweInstance fact = instance(ctx, type);
		IKweInstance ruleCtx = services.generateContext(ctx, "Ctx2", "ExecutionOpeningTest", "", "", "", "");
		// Rule P copies this value into PLM_ExternalID, so the middle field reads blabla whenever
		// P runs.
		ruleCtx.setValue(ctx, "DefaultValue", values.createString(ctx, "blabla"));
		// String concatenation prints a null value as "null", so "0:blabla:null" means result 0,
		// PLM_ExternalID blabla and no description.
		return services.executeRuleService(ctx, "ExecutionOpeningTest", fact, ruleCtx) + ":" + fact.getValue(ctx, "PLM_ExternalID") + ":" + fact.getValue(ctx, "description");
	}

	@Test
	void theRulesOfTheProjectsResourceSetRunWithAndWithoutCache() {
		// the rule with precedence wins over the other rule of the fact type
		assertEquals("0:blabla:null", execute(KweBRServicesForPRM.getBRServices(), standard, "PLMProductDS"));
		// All three service variants give the same answer here, since they read the same resource
		// set bound to the project.
		assertEquals("0:blabla:null", execute(KweBRServicesForPRM.getBRServicesWithoutCache(), standard, "PLMProductDS"));
		assertEquals("0:blabla:null", execute(KweBRServicesForPRM.getBRServicesWithCache(), standard, "PLMProductDS"));
	}

	@Test
	void theFactTypeOrItsNearestFatherWithScriptsChoosesTheScripts() {
		// CustoSubReq11 has its own script C, which sets the description to Priority and leaves
		// PLM_ExternalID empty.
		assertEquals("0::Priority", execute(KweBRServicesForPRM.getBRServices(), standard, "CustoSubReq11"));
		// PLMEntity finds no script in S1, and execution answers 1 with the fact unchanged.
		assertEquals("1::null", execute(KweBRServicesForPRM.getBRServices(), standard, "PLMEntity"));
		// a project with no resource set of its own: the corporate node's, where CustoSubReq11 has no script of its own
		Context design = new Context("tester", "ctx::VPLMProjectAdministrator.Company.Design");
		// In S2 the product runs D, and the description reads empty rather than null.
		assertEquals("0:No default value:", execute(KweBRServicesForPRM.getBRServices(), design, "CustoSubReq11"));
	}

	@Test
	void aRuleWhoseBodyCannotBeReadIsLeftOut() throws Exception {
		// Uses a project of its own, so the broken rule is kept apart from the Standard data.
		Context broken = new Context("tester", "ctx::VPLMProjectAdministrator.Company.Broken");
		Map<String, BusinessObject> o = build(broken, "<D>" + rule("U", "ExecutionOpeningTest", "PLMProductDS", "ThisObject.PLM_ExternalID = \"read\"")
				+ "<ResourceSet LogicalName='B' ResourceSetID='KnowledgeTests'><ResourceItem Name='ExecutionOpeningTest'><ResourceSubItem ResourceLogicalName='U'/></ResourceItem></ResourceSet>"
				+ "<CurrentProject Action='BindResourceSet' Argument='B'/></D>");
		// Blanking V_ExecutionType on rule U leaves its body unreadable; the opening still answers
		// 0, with PLM_ExternalID left empty because U is skipped.
		MQLCommand.exec(broken, "mod businessobject $1 $2 $3", new String[] { o.get("U").getObjectId(), "V_ExecutionType", "" });
		assertEquals("0::null", execute(KweBRServicesForPRM.getBRServices(), broken, "PLMProductDS"));
	}

	@Test
	void conditionsMustAllEqualTheRuleContextsValues() {
		IKweBRServices services = KweBRServicesForPRM.getBRServices();
		IKweInstance fact = instance(standard, "PLMEntity");
		IKweInstance ruleCtx = services.generateContext(standard, "Ctx1", "ValidationExclusiveTest", "", "", "", "");
		// Without a rule context, hasOpening answers 3 and validation answers 1.
		assertEquals(3, services.hasOpening(standard, "ValidationExclusiveTest", fact.getType(), null));
		assertEquals(1, services.executeValidationService(standard, "ValidationExclusiveTest", fact, ruleCtx));
		ruleCtx.setValue(standard, "Severity", values.createString(standard, "Warning"));
		// With Severity Warning the Error condition of E fails: hasOpening answers 1 and
		// validation answers 1.
		assertEquals(1, services.hasOpening(standard, "ValidationExclusiveTest", fact.getType(), ruleCtx));
		assertEquals(1, services.executeValidationService(standard, "ValidationExclusiveTest", fact, ruleCtx));
		ruleCtx.setValue(standard, "Severity", values.createString(standard, "Error"));
		// With Severity Error the condition holds: hasOpening answers 0, and validation answers 2
		// after E has set V_Name.
		assertEquals(0, services.hasOpening(standard, "ValidationExclusiveTest", fact.getType(), ruleCtx));
		assertEquals(2, services.executeValidationService(standard, "ValidationExclusiveTest", fact, ruleCtx));
		assertEquals("error", fact.getValue(standard, "V_Name").asString());
		IKweInstance withoutSeverity = services.generateContext(standard, "Ctx2", "ExecutionOpeningTest", "", "", "", "");
		// A context generated for another opening has no Severity, and hasOpening answers -5.
		assertEquals(-5, services.hasOpening(standard, "ValidationExclusiveTest", fact.getType(), withoutSeverity));
	}

	@Test
	void theCacheIsKeptUntilTheBusinessLogicIsInvalidated() throws Exception {
		Context cached = new Context("tester", "ctx::VPLMProjectAdministrator.Company.Cached");
		// Before S1 is bound, this project falls back to S2's rule D, and the cached service keeps
		// that answer.
		assertEquals("0:No default value:null", execute(KweBRServicesForPRM.getBRServicesWithCache(), cached, "PLMProductDS"));
		cached.start(true);
		// Binds S1 to the resource node of the Cached project and commits the change.
		PLMxPosManagerAccess.getProjectResourceManager().getResourceNodeForCurrentContext(cached, null).bindResourceSet(cached,
				PRMServicesTest.plmId(cached, objects.get("S1").getObjectId()));
		cached.commit();
		// getBRServices sees the new binding at once, while the cached service still gives the old
		// answer until invalidateBLcache is called with a token.
		assertEquals("0:blabla:null", execute(KweBRServicesForPRM.getBRServices(), cached, "PLMProductDS"));
		assertEquals("0:No default value:null", execute(KweBRServicesForPRM.getBRServicesWithCache(), cached, "PLMProductDS"));
		KweBRServicesForPRM.invalidateBLcache(new KweInterfacesServices.Token(), cached);
		assertEquals("0:blabla:null", execute(KweBRServicesForPRM.getBRServicesWithCache(), cached, "PLMProductDS"));
		// A null token is refused with a RuntimeException.
		assertThrows(RuntimeException.class, () -> KweBRServicesForPRM.invalidateBLcache(null, cached));
		// a cached value is dropped once older than six hours
		KweBRServicesForPRM.TimeAndResetValueUpdate age = new KweBRServicesForPRM.TimeAndResetValueUpdate();
		long now = (Long) age.getCurrentDate();
		// getCurrentDate is read as milliseconds: a value seven hours old is out of date, and one
		// a minute old is up to date.
		assertFalse(age.isUptodate(now - 7 * 3600_000L, now));
		assertTrue(age.isUptodate(now - 60_000L, now));
	}

	@Test
	void theCurrentProjectsSolution() throws Exception {
		// Takes the fourth field of the dump, split on |, as the object id of the Standard
		// project.
		String project = MQLCommand.exec(standard, "temp query bus $1 $2 $3 where $4 select $5 dump $6", new String[] { "Project", "Standard", "", "name == \"Standard\"", "id", "|" }).split("\\|")[3];
		KweBRServicesForPRM services = (KweBRServicesForPRM) KweBRServicesForPRM.getBRServices();
		// A project without a Solution value answers an empty string.
		assertEquals("", services.getCurrentProjectSolution(standard));
		MQLCommand.exec(standard, "mod businessobject $1 $2 $3", new String[] { project, "Solution", "Team" });
		// After the Solution attribute is set to Team, a new service lookup answers Team.
		assertEquals("Team", ((KweBRServicesForPRM) KweBRServicesForPRM.getBRServices()).getCurrentProjectSolution(standard));
	}

	@Test
	void theJavaTestRunsToItsVerdict() throws Exception {
		String sc = "ctx::VPLMProjectAdministrator.Company.Lab";
		Context lab = new Context("tester", sc);
		// Registers this context under the security context string, which is the only thing the
		// doInvoke calls below receive.
		PLMSessionManager.getPLMSessionManager().register(sc, lab);
		Map<String, BusinessObject> o = build(lab, "<D>" + rule("V", "ValidationOpeningTest", "Feature", "ThisObject.V_Name = \"checked\"")
				+ "<ResourceSet LogicalName='L' ResourceSetID='KnowledgeTests'/><CurrentProject Action='BindResourceSet' Argument='L'/></D>");
		String v = o.get("V").getName();
		// The arguments are version 1, action Deployment, the resource set ids, the rule ids, and
		// one RS text per set listing the scripts of ValidationOpeningTest; the Feature script
		// carries the condition Compatibility 1.
		new PRMDeploymentSynchronize().doInvoke(sc, new Object[] { 1, "Deployment", new Object[] { PRMServicesTest.plmId(lab, o.get("L").getObjectId()) }, new Object[] { PRMServicesTest.plmId(lab, o.get("V").getObjectId()) },
				new String[] { "<RS RscExternalID='" + o.get("L").getName() + "' RscVersion='A.1'><BusinessRule Id='ValidationOpeningTest'><Script Type='Feature' BRExternalID='" + v
						+ "' BRVersion='A.1'><Condition Attribute='Compatibility' Value='1'/></Script><Script Type='PLMProductDS' BRExternalID='" + v + "' BRVersion='A.1'/></BusinessRule></RS>" } },
				null);
		// the PLMProductDS check passes: StandardDesign runs to its end, Standard expects it to fail
		assertEquals("S_OK", new PRMDeploymentTest().doInvoke(sc, new Object[] { 1, "JavaTest", "StandardDesign", "" }, null)[0]);
		// Standard expects the check to fail, so it answers E_FAIL with a single message for the
		// call that returned 1.
		Object[] r = new PRMDeploymentTest().doInvoke(sc, new Object[] { 1, "JavaTest", "Standard", "" }, null);
		assertEquals("E_FAIL", r[0]);
		assertArrayEquals(new String[] { "(1) executeValidationService(ValidationOpeningTest) : pas bon = 1" }, (String[]) r[1]);

		// Three arguments instead of four give E_INVALIDARG; version 2 and action Other each
		// return their own message in the second slot.
		assertEquals("E_INVALIDARG", new PRMDeploymentTest().doInvoke(sc, new Object[] { 1, "JavaTest", "Standard" }, null)[0]);
		assertArrayEquals(new String[] { "VersionNotSupported" }, (String[]) new PRMDeploymentTest().doInvoke(sc, new Object[] { 2, "JavaTest", "Standard", "" }, null)[1]);
		assertArrayEquals(new String[] { "ActionNotSupported" }, (String[]) new PRMDeploymentTest().doInvoke(sc, new Object[] { 1, "Other", "Standard", "" }, null)[1]);
	}
}
