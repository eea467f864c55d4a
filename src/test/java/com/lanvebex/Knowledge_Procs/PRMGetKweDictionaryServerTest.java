/*
 * Calls PRMGetKweDictionaryServer.doInvoke with one command string and checks the answers. The
 * commands cover the tenant type, the production document deployed overall or in a business line,
 * undeployment of the newest deployment, a Base64 export, and the XML index of a package.
 * Documents are deployed through KweExportImportToFile from the zipped Custo documents of
 * PRMCompileEKLServerTest. All tests share one context, registered once; tests that deploy open a
 * transaction that is aborted afterwards, and the tenant property is cleared after each test.
 */
package com.lanvebex.Knowledge_Procs;

import static com.lanvebex.Knowledge_Procs.PRMCompileEKLServerTest.custo;
import static com.lanvebex.Knowledge_Procs.PRMCompileEKLServerTest.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.vplm.modeler.PLMSessionManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PRMGetKweDictionaryServerTest {
	static final String SC = "ctx::VPLMProjectAdministrator.Company.Standard";
	static final Context ctx = new Context("tester", SC);
	/**
	 * Two one-rule documents that differ in rule name, title and body.
	 */
	static final String A = custo("RuleA", "Document A", "ThisObject.PLM_ExternalID = \"A\""), B = custo("RuleB", "Document B", "ThisObject.PLM_ExternalID = \"B\"");

	@BeforeAll
	static void signIn() {
		PLMSessionManager.getPLMSessionManager().register(SC, ctx);
	}

	@AfterEach
	void onPremise() throws Exception {
		System.clearProperty("kwe.tenant");
		// Only tests that started a transaction leave one open, and aborting it undoes their
		// deployments.
		if (ctx.getTransactionType() != 0)
			ctx.abort();
	}

	/** Deploys the document in production (in the business line, if one is named) and answers its timestamp. */
	static long deploy(String xml, String bl) throws Exception {
		// The right of the result wraps a pair whose x2 is the timestamp that
		// __RuntimeUndeployment__ takes.
		return (bl == null ? KweExportImportToFile.importFromBytesInProd(ctx, zip(xml))
				: KweExportImportToFile.importFromBytesInProdForBL(ctx, zip(xml), bl)).right().get().get().x2;
	}

	/** The deployed document of __ProductionRuntime[:bl]__, empty when there is none. */
	static String runtime(String bl) throws Exception {
		// The business line goes between a colon and the closing underscores, as in
		// __ProductionRuntime:RuntimeBL__.
		Object[] r = invoke(bl == null ? "__ProductionRuntime__" : "__ProductionRuntime:" + bl + "__");
		assertEquals("S_OK", r[0]);
		String s = (String) r[1];
		// The document comes wrapped in a CDATA section: 9 characters before it and 3 after it are
		// stripped.
		assertEquals("<![CDATA[", s.substring(0, 9));
		assertEquals("]]>", s.substring(s.length() - 3));
		return s.substring(9, s.length() - 3);
	}

	static void assertDeployed(String xml, String bl) throws Exception {
		String deployed = runtime(bl);
		// The deployed document may hold more before the input, so only its ending is compared.
		assertTrue(deployed.endsWith(xml), deployed);
	}

	static Object[] invoke(Object... args) throws Exception {
		return new PRMGetKweDictionaryServer().doInvoke(SC, args, new boolean[args.length]);
	}

	@Test
	void tenantTypeFollowsTheTenant() throws Exception {
		assertArrayEquals(new Object[] { "S_OK", "ON_PREMISE" }, invoke("__TenantType:v1__"));
		System.setProperty("kwe.tenant", "CLOUD_DEV");
		assertArrayEquals(new Object[] { "S_OK", "DEV_TENANT" }, invoke("__TenantType:v1__"));
		System.setProperty("kwe.tenant", "CLOUD_PROD");
		assertArrayEquals(new Object[] { "S_OK", "PRD_TENANT" }, invoke("__TenantType:v1__"));
		// With no command at all, the answer is E_INVALIDARG with a null result.
		assertArrayEquals(new Object[] { "E_INVALIDARG", null }, invoke());
	}

	@Test
	void productionRuntimeGivesTheDeployedDocument() throws Exception {
		ctx.start(true);
		deploy(A, null);
		assertDeployed(A, null);
		// Nothing has been deployed in RuntimeBL yet, so its runtime is empty even though the
		// production one holds A.
		assertEquals("", runtime("RuntimeBL"));
		deploy(B, "RuntimeBL");
		assertDeployed(B, "RuntimeBL");
		// A deployment into a business line leaves the production document as it was.
		assertDeployed(A, null);
	}

	@Test
	void runtimeUndeploymentDropsOnlyTheNewestDeployment() throws Exception {
		ctx.start(true);
		long a = deploy(A, null), b = deploy(B, null);
		// Only the latest timestamp may be undeployed: naming A while B is newer fails, and B
		// stays deployed.
		assertArrayEquals(new Object[] { "E_FAIL", "E_NOT_LAST_DEPLOYED" }, invoke("__RuntimeUndeployment:" + a + "__"));
		assertDeployed(B, null);
		assertArrayEquals(new Object[] { "S_OK", "" }, invoke("__RuntimeUndeployment:" + b + "__"));
		assertDeployed(A, null);
		deploy(B, null);
		// current stands for the newest deployment, so B is dropped and A is back.
		assertArrayEquals(new Object[] { "S_OK", "" }, invoke("__RuntimeUndeployment:current__"));
		assertDeployed(A, null);

		a = deploy(A, "UndeployBL");
		b = deploy(B, "UndeployBL");
		assertArrayEquals(new Object[] { "E_FAIL", "E_NOT_LAST_DEPLOYED" }, invoke("__RuntimeUndeployment:UndeployBL:" + a + "__"));
		assertArrayEquals(new Object[] { "S_OK", "" }, invoke("__RuntimeUndeployment:UndeployBL:" + b + "__"));
		assertDeployed(A, "UndeployBL");
		// Undeploying in UndeployBL touches only that line, and production still ends with A.
		assertDeployed(A, null);
	}

	@Test
	void exportGivesABase64ZipThatImportsBack() throws Exception {
		ctx.start(true);
		deploy(A, null);
		deploy(B, "ExportBL");
		Object[] r = invoke("__Export__");
		assertEquals("S_OK", r[0]);
		// Re-importing the export's decoded bytes yields false as x1; the business line export
		// goes back into the same line.
		assertFalse(KweExportImportToFile.importFromBytesInProd(ctx, Base64.getDecoder().decode((String) r[1])).right().get().get().x1);
		r = invoke("__Export:ExportBL__");
		assertEquals("S_OK", r[0]);
		assertFalse(KweExportImportToFile.importFromBytesInProdForBL(ctx, Base64.getDecoder().decode((String) r[1]), "ExportBL").right().get().get().x1);
	}

	/** The packages of the index the command answers, with the types of each. */
	static List<String> packages(String command) throws Exception {
		Object[] r = invoke(command);
		assertEquals("S_OK", r[0]);
		String s = (String) r[1];
		// The CDATA wrapper is stripped, as in runtime, before the index is parsed.
		NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(s.substring(9, s.length() - 3).getBytes("UTF-8"))).getElementsByTagName("Package");
		List<String> res = new ArrayList<>();
		for (int i = 0; i < l.getLength(); i++) {
			Element p = (Element) l.item(i);
			NodeList t = p.getElementsByTagName("Type");
			res.add(p.getAttribute("Name"));
			for (int j = 0; j < t.getLength(); j++)
				res.add(((Element) t.item(j)).getAttribute("Name") + ":" + ((Element) t.item(j)).getAttribute("FatherType"));
		}
		return res;
	}

	@Test
	void packageGivesItsIndexWithItsPrerequisites() throws Exception {
		// Prerequisite packages come first, starting with Standard.
		assertEquals(List.of("Standard", "PLMCore", "ProductCfg", "BehaviorServerCustomization"), packages("BehaviorServerCustomization"));
		assertEquals(List.of("Standard", "Drawing"), packages("Drawing"));
		// An unknown package still answers Standard alone.
		assertEquals(List.of("Standard"), packages("Unknown"));
		// The underscored form gives the PLMCore index, with its types under a package named __.
		assertEquals(List.of("Standard", "PLMCore", "__", "KweExpertFeature:Feature", "KweExpertSheet:KweExpertFeature"), packages("__PLMCore__"));
	}
}
