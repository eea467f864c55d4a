/*
 * Drives PRMDeploymentSynchronize.doInvoke with argument arrays made of version, action, resource
 * set PLMIDs, business rule PLMIDs and definitions, then checks what each action answers and
 * writes. Deployment and Dump turn the rules named in an RS definition into kweRuleForOpening
 * objects and replace the kweResourceSetToRuleRelation redirections of the set. BlobDeployment
 * writes the set into the deployed cache of a business line; other actions give the vault name and
 * run a migration. The setup is built and committed before each test, and the kwe.tenant property
 * is cleared after each test so the next one starts with no tenant set. Each answer is a status
 * followed by a count, a string or an array of error codes.
 */
package com.lanvebex.Knowledge_Procs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.knowledge_impls.KweExportImport;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.vplm.modeler.PLMSessionManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.MQLCommand;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Deployment of rules to openings, blob deployment, vault name, migration. */
class PRMDeploymentSynchronizeTest {
	static final String SC = "ctx::VPLMProjectAdministrator.Company.Standard";
	final Context ctx = new Context("tester", SC);
	/**
	 * LogicalName to object map of the setup, rebuilt before each test.
	 */
	Map<String, BusinessObject> objects;

	@BeforeEach
	void build() throws Exception {
		// doInvoke receives only the security context string, so the context is registered under
		// that string first.
		PLMSessionManager.getPLMSessionManager().register(SC, ctx);
		ctx.start(true);
		// Three rules and two sets: Prior has precedence, Bad has an unterminated string and
		// unclosed brackets in its body, S is a KnowledgeTests set and P is a
		// PrecommitTriggerOpenings set.
		objects = PRMDebugBuilder.buildDataSetup(ctx, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
				"<D><BusinessRule LogicalName='Default' OpeningID='ExecutionOpeningTest' ThisObject='PLMProductDS'><Body>ThisObject.PLM_ExternalID = \"none\"</Body></BusinessRule>"
				+ "<BusinessRule LogicalName='Prior' OpeningID='ValidationOpeningTest' ThisObject='Feature' HasPrecedence='Yes'><Body>ThisObject.V_Name = \"x\"</Body></BusinessRule>"
				+ "<BusinessRule LogicalName='Bad' OpeningID='ValidationOpeningTest' ThisObject='Feature'><Body>if (x {\n  y = \"z</Body></BusinessRule>"
				+ "<ResourceSet LogicalName='S' ResourceSetID='KnowledgeTests'/><ResourceSet LogicalName='P' ResourceSetID='PrecommitTriggerOpenings'/></D>").getBytes("UTF-8"))));
		// Committing keeps the setup after the transaction ends, so doInvoke and the later reads
		// run against committed data.
		ctx.commit();
	}

	@AfterEach
	void onPremise() {
		System.clearProperty("kwe.tenant");
	}

	static Object[] invoke(Object... args) throws Exception {
		// One boolean per argument is passed, all false, the default value of a new array.
		return new PRMDeploymentSynchronize().doInvoke(SC, args, new boolean[args.length]);
	}

	/**
	 * PLMID of a setup object, the form the invoked actions take in their id arrays.
	 */
	String plmId(String name) throws Exception {
		return PRMServicesTest.plmId(ctx, objects.get(name).getObjectId());
	}

	String name(String logicalName) throws Exception {
		return objects.get(logicalName).getName();
	}

	/** The definition of the resource set S redirecting the rules of an opening. */
	String definition(String opening, String... scripts) throws Exception {
		// For example, definition("ValidationOpeningTest", s), with S named N, gives <RS
		// RscExternalID='N' RscVersion='A.1'><BusinessRule
		// Id='ValidationOpeningTest'>s</BusinessRule></RS>.
		return "<RS RscExternalID='" + name("S") + "' RscVersion='A.1'><BusinessRule Id='" + opening + "'>" + String.join("", scripts) + "</BusinessRule></RS>";
	}

	/**
	 * Type is the fact type the redirection applies to; condition holds any Condition elements and
	 * is empty for an unconditional redirection.
	 */
	String script(String type, String rule, String condition) throws Exception {
		return "<Script Type='" + type + "' BRExternalID='" + name(rule) + "' BRVersion='A.1'>" + condition + "</Script>";
	}

	/**
	 * Expands S one level from its side along kweResourceSetToRuleRelation and answers, for each
	 * relation, the target rule name, the redirection type and the redirection condition.
	 */
	List<String[]> redirections() throws Exception {
		List<String[]> res = new ArrayList<>();
		// The try-with-resources closes the iterator even when a select fails midway.
		try (ExpansionIterator it = objects.get("S").getExpansionIterator(ctx, ExpandParams.getParams().setRelPattern("kweResourceSetToRuleRelation")
				.setRelSelects(new StringList(new String[] { "attribute[kweRedirectionType]", "attribute[kweRedirectionCondition]" }))
				.setBusSelects(new StringList(new String[] { "name" })).setGetFrom(true).setRecurse((short) 1))) {
			while (it.hasNext()) {
				RelationshipWithSelect r = it.next();
				res.add(new String[] { r.getTargetSelectData("name"), r.getSelectData("attribute[kweRedirectionType]"), r.getSelectData("attribute[kweRedirectionCondition]") });
			}
		}
		return res;
	}

	@Test
	void deploymentMakesOpeningRulesAndRedirections() throws Exception {
		String def = definition("ValidationOpeningTest", script("Feature", "Prior", "<Condition Attribute='Compatibility' Value='1'/>"), script("PLMProductDS", "Prior", ""));
		// Two Script elements give two redirections, hence the "2" in the answer.
		assertArrayEquals(new Object[] { "S_OK", "2" }, invoke(1, "Deployment", new Object[] { plmId("S") }, new Object[] { plmId("Prior") }, new String[] { def }));
		// The opening rule is named from the business rule's name and revision, for example
		// kweBR_N_A.1 for a rule named N.
		String rule = "kweBR_" + name("Prior") + "_A.1";
		// The dump starts with type, name and revision, so the three selected attributes land at
		// indexes 3, 4 and 5; the pipe is escaped because split takes a regular expression.
		String[] attrs = MQLCommand.exec(ctx, "temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8", new String[] { "kweRuleForOpening", rule, "-", "type == \"kweRuleForOpening\"",
				"attribute[kweRuleForOpeningBody]", "attribute[kweRuleForOpeningExecutionType]", "attribute[kweOpeningName]", "|" }).split("\\|");
		// HasPrecedence='Yes' shows as a HASPRIORITY comment line placed before the body.
		assertEquals("/* -- HASPRIORITY -- */\nThisObject.V_Name = \"x\"", attrs[3]);
		assertEquals("1", attrs[4]);
		assertEquals("ValidationOpeningTest", attrs[5]);
		assertEquals(2, redirections().size());
		// A Condition element is stored as its Attribute and then its Value, each followed by a
		// newline.
		assertArrayEquals(new String[] { rule, "Feature", "Compatibility\n1\n" }, redirections().get(0));

		// a new deployment replaces the redirections; Dump does the same
		assertArrayEquals(new Object[] { "S_OK", "1" }, invoke(1, "Dump", new Object[] { plmId("S") }, new Object[] { plmId("Prior") },
				new String[] { definition("ValidationOpeningTest", script("Feature", "Prior", "")) }));
		// The second definition has one unconditional script, so the two earlier relations are
		// gone and the one left has an empty condition.
		assertEquals(1, redirections().size());
		assertEquals("", redirections().get(0)[2]);
	}

	@Test
	void deploymentErrors() throws Exception {
		// Bad's body cannot compile, so nothing is deployed and the answer lists its errors.
		Object[] r = invoke(1, "Deployment", new Object[] { plmId("S") }, new Object[] { plmId("Bad") }, new String[] { definition("ValidationOpeningTest", script("Feature", "Bad", "")) });
		assertEquals("E_FAIL", r[0]);
		assertEquals("UndeployableBusinessRules", ((String[]) r[1])[0]);
		assertEquals(name("Bad"), ((String[]) r[1])[1]);
		// three errors, at their line and column in the compiled rule expression (two header lines, then the body)
		assertArrayEquals(new String[] { "4", "7", "Unterminated string" }, java.util.Arrays.copyOfRange((String[]) r[1], 2, 5));
		// Each error takes four entries (rule name, line, column, message), so one code and three
		// errors make 13 entries.
		assertEquals(13, ((String[]) r[1]).length);
		// A failed deployment leaves the redirections of S untouched, here none.
		assertEquals(0, redirections().size());

		Object[] none = new Object[0];
		// The definition names Default, but only Prior is passed among the rules, so Default is
		// reported unknown with its name and version.
		assertArrayEquals(new String[] { "UnknownBusinessRule", name("Default"), "A.1" }, (String[]) invoke(1, "Deployment", new Object[] { plmId("S") },
				new Object[] { plmId("Prior") }, new String[] { definition("ExecutionOpeningTest", script("PLMProductDS", "Default", "")) })[1]);
		// Other is not the name of the set passed, so the set is reported unknown.
		assertArrayEquals(new String[] { "UnknownResourceSet", "Other", "A.1" }, (String[]) invoke(1, "Deployment", new Object[] { plmId("S") }, none,
				new String[] { "<RS RscExternalID='Other' RscVersion='A.1'/>" })[1]);
		// A set PLMID passed where a rule is expected cannot be read as a rule; the next case
		// swaps the two roles.
		assertArrayEquals(new String[] { "UnreadableBusinessRule" }, (String[]) invoke(1, "Deployment", none, new Object[] { plmId("S") }, none)[1]);
		assertArrayEquals(new String[] { "UnreadableResourceSet" }, (String[]) invoke(1, "Deployment", new Object[] { plmId("Prior") }, none, new String[] { "<RS/>" })[1]);
		// A set passed without any definition is inconsistent.
		assertArrayEquals(new String[] { "ResourceSetDefinitionNotConsistent" }, (String[]) invoke(1, "Deployment", new Object[] { plmId("S") }, none, none)[1]);
		assertArrayEquals(new String[] { "VersionNotSupported" }, (String[]) invoke(2, "Deployment", none, none, none)[1]);
		assertArrayEquals(new String[] { "ActionNotSupported" }, (String[]) invoke(1, "Undeploy", none, none, none)[1]);
		// The id lists and the definitions must be arrays and the action a string; a bare string
		// here, or a number as the action, is refused as an invalid argument.
		assertEquals("E_INVALIDARG", invoke(1, "Deployment", none, none, "x")[0]);
		assertEquals("E_INVALIDARG", invoke(1, 2, none, none, none)[0]);
	}

	@Test
	void blobDeploymentDeploysTheResourceSetsIntoTheirBusinessLine() throws Exception {
		String def = "<RS RscExternalID='" + name("S") + "' RscVersion='A.1'/>";
		// The suffix after the colon names the business line; with no redirections the count is
		// "0".
		assertArrayEquals(new Object[] { "S_OK", "0" }, invoke(1, "BlobDeployment:Mech", new Object[] { plmId("S") }, new Object[0], new String[] { def }));
		KweUtils.Maybe<String> deployed = KweExportImport.getDeployForBL("Mech").persistency().getCacheAsString(ctx).get();
		assertTrue(deployed.get().contains("<OpeningSet>KnowledgeTests</OpeningSet>"));
		// Deploying into Mech leaves another business line, here General, with an empty cache.
		assertTrue(KweExportImport.getDeployForBL("General").persistency().getCacheAsString(ctx).get().isEmpty());
	}

	@Test
	void thePrecommitSetIsDeployedOnlyOnTheAuthoringCloud() throws Exception {
		// The same arguments are sent three times; only the tenant changes between the calls.
		Object[] args = { 1, "BlobDeployment", new Object[] { plmId("P") }, new Object[0], new String[] { "<RS RscExternalID='" + name("P") + "' RscVersion='A.1'/>" } };
		// With no tenant set the precommit set is refused, on CLOUD_PROD it is refused too, and
		// only CLOUD_DEV deploys it.
		assertArrayEquals(new String[] { "NotCloudDeployment", name("P"), "A.1" }, (String[]) invoke(args)[1]);
		System.setProperty("kwe.tenant", "CLOUD_PROD");
		assertArrayEquals(new String[] { "NotDevelopmentCloudDeployment", name("P"), "A.1" }, (String[]) invoke(args)[1]);
		System.setProperty("kwe.tenant", "CLOUD_DEV");
		assertArrayEquals(new Object[] { "S_OK", "0" }, invoke(args));
		// With no business line suffix, the set goes to the default deployment cache.
		assertTrue(KweExportImport.getDeploy().persistency().getCacheAsString(ctx).get().get().contains("PrecommitTriggerOpenings"));
	}

	@Test
	void blobDeploymentRefusesBadRuleBodies() throws Exception {
		// The setup transaction was committed, so a new one is needed to add the sub-item, and it
		// is committed so that the invocation reads the sub-item.
		ctx.start(true);
		KweAppResourcesTable table = new KweAppResourcesTable(ctx, objects.get("S").getObjectId());
		((IKweAppResourceItemEdit) table.findResourceItem("ValidationOpeningTest")).addSubItem(ctx).setResource(ctx, objects.get("Bad").getObjectId());
		ctx.commit();
		Object[] r = invoke(1, "BlobDeployment", new Object[] { plmId("S") }, new Object[0], new String[] { "<RS RscExternalID='" + name("S") + "' RscVersion='A.1'/>" });
		assertArrayEquals(new String[] { "UndeployableBusinessRules", name("Bad"), "2", "7", "Unterminated string", name("Bad"), "1", "7", "Unclosed '{'",
				name("Bad"), "1", "4", "Unclosed '('" }, (String[]) r[1]);
	}

	@Test
	void vaultNameAndMigration() throws Exception {
		Object[] none = new Object[0];
		// The vault answered is the one of this test context.
		assertArrayEquals(new Object[] { "S_OK", "vplm" }, invoke(1, "GetCurrentVaultNameFromContext", none, none, none));
		// The migration takes PLMIDs in the set slot, and its answer array starts with the run's
		// message line.
		Object[] r = invoke(1, "MigrationDBDI", new Object[] { plmId("Default"), plmId("Prior") }, none, none);
		assertArrayEquals(new Object[] { "S_OK", " PLMNewTypingMigrationDBDI: Migration ended successfully." }, new Object[] { r[0], ((String[]) r[1])[0] });
		// A bare name instead of a PLMID fails when ids are resolved, and an empty list is refused
		// before that.
		r = invoke(1, "MigrationDBDI", new Object[] { "Prior" }, none, none);
		assertEquals(">>ERROR<< PLMNewTypingMigrationDBDI: Impossible to retrieve IDs from PLMIDs.", ((String[]) r[1])[0]);
		assertEquals("PLMNewTypingMigrationDBDI: Invalid input list.", ((String[]) invoke(1, "MigrationDBDI", none, none, none)[1])[0]);
	}
}
