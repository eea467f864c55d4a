/*
 * Calls PRMCompileEKLServer with an XML command and one argument, either to check an EKL script or
 * to deploy a Custo document sent as a Base64 ZIP. Each answer pairs a status with a payload. A
 * check returns an Errors document wrapped in CDATA; a deploy returns DEPLOYED or
 * NOTHING_TO_DEPLOY, or S_FALSE with either JSON errors or a message. The context is registered
 * once under the security context string that every doInvoke call receives.
 */
package com.lanvebex.Knowledge_Procs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.lanvebex.vplm.modeler.PLMSessionManager;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The EKL check of a script and the deployment of a Base64 ZIP. */
public class PRMCompileEKLServerTest {
	static final String SC = "ctx::VPLMProjectAdministrator.Company.Standard";
	/**
	 * The two commands differ only in their root element, Check or Deploy.
	 */
	static final String CHECK = "<?xml version=\"1.0\"?><Check/>", DEPLOY = "<?xml version=\"1.0\"?><Deploy/>";

	@BeforeAll
	static void signIn() {
		PLMSessionManager.getPLMSessionManager().register(SC, new Context("tester", SC));
	}

	/** A Custo document of one rule of ExecutionOpeningTest and one resource set redirecting to it. */
	public static String custo(String uuid, String title, String body) {
		// The same uuid ties the rule to its redirection for PLMProductDS, and the title is used
		// for both the rule and the set.
		return "<Custo><Header><Version>1</Version></Header><Rules><Rule opening=\"ExecutionOpeningTest\"><Uuid>" + uuid
				+ "</Uuid><Title>" + title + "</Title><Comment>c</Comment><Script><ObjectType>PLMProductDS</ObjectType><Body>" + body
				+ "</Body></Script></Rule></Rules><Sets><Set><OpeningSet>KnowledgeTests</OpeningSet><Title>" + title
				+ "</Title><Comment>c</Comment><Opening name=\"ExecutionOpeningTest\"><Redirection><Type>PLMProductDS</Type><Uuid>" + uuid
				+ "</Uuid></Redirection></Opening></Set></Sets></Custo>";
	}

	public static byte[] zip(String xml) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The archive holds one entry, Custo.xml; closing the stream before toByteArray writes the
		// end of the archive.
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry("Custo.xml"));
			z.write(xml.getBytes("UTF-8"));
		}
		return out.toByteArray();
	}

	static Object[] invoke(Object... args) throws Exception {
		// The boolean array gets one slot per argument.
		return new PRMCompileEKLServer().doInvoke(SC, args, new boolean[args.length]);
	}

	static Object[] deploy(byte[] bytes) throws Exception {
		// The Base64 text is MIME encoded, so it contains line breaks, and it sits between BEGIN
		// and END lines.
		return invoke(DEPLOY, "-----BEGIN-----\n" + Base64.getMimeEncoder().encodeToString(bytes) + "\n-----END-----");
	}

	@Test
	void checkAnswersOneErrorElementPerError() throws Exception {
		String none = "<![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?><Errors></Errors>]]>";
		// A script with no errors gets an empty Errors element.
		assertArrayEquals(new Object[] { "S_OK", none }, invoke(CHECK, "Let x = (1 + [2])\nThisObject.V_Name = \"a\""));
		String two = "<![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?><Errors>"
				+ "<Error line=\"2\" column=\"5\" message=\"..\">CDATA_BEGINUnterminated stringCDATA_END</Error>"
				+ "<Error line=\"1\" column=\"5\" message=\"..\">CDATA_BEGINUnclosed '('CDATA_END</Error></Errors>]]>";
		assertArrayEquals(new Object[] { "S_OK", two }, invoke(CHECK, "a = (1\nb = \"x"));
		// A command with another root element, Private, gets the same answer as Check.
		assertArrayEquals(new Object[] { "S_OK", two }, invoke("<?xml version=\"1.0\"?><Private/>", "a = (1\nb = \"x"));

		// A missing or non-string script argument gives E_INVALIDARG with a null payload.
		assertArrayEquals(new Object[] { "E_INVALIDARG", null }, invoke(CHECK));
		assertArrayEquals(new Object[] { "E_INVALIDARG", null }, invoke(CHECK, 1));
	}

	@Test
	void deployOfABase64Zip() throws Exception {
		byte[] zip = zip(custo("CompileDeploy", "Deployed by PRMCompileEKLServer", "ThisObject.PLM_ExternalID = \"x\""));
		assertArrayEquals(new Object[] { "S_OK", "DEPLOYED" }, deploy(zip));
		// Deploying the same ZIP again finds nothing to deploy.
		assertArrayEquals(new Object[] { "S_OK", "NOTHING_TO_DEPLOY" }, deploy(zip));

		String errors = "{\"EKLErrors\":[{\"script\":\"Bad\",\"line\":2,\"column\":3,\"error\":\"Unexpected ']'\"}],"
				+ "\"message_key\":\"Syntax errors:\\nBad (2, 3): Unexpected ']'\\n\"}";
		// Syntax errors give S_FALSE with JSON listing the script title, line, column and error.
		assertArrayEquals(new Object[] { "S_FALSE", "<![CDATA[" + errors + "]]>" }, deploy(zip(custo("Bad", "Bad", "a = 1\nb ]"))));
		// Bytes that are not a ZIP give S_FALSE with the message Not a ZIP file.
		assertArrayEquals(new Object[] { "S_FALSE", "Not a ZIP file" }, deploy("not a zip".getBytes()));
	}
}
