/*
 * Starts the example host on a free port and calls the datasetup_ws REST service over HTTP. The
 * calls cover GetImportSecurityContexts and ImportZIP, which deploys a zipped Custo document into
 * production or, with withAuthoring, also creates the rule and resource set objects. Each import
 * is checked against the document that __ProductionRuntime__ of PRMGetKweDictionaryServer answers
 * through the procQL endpoint of the same host. Refusals are checked by their status code and JSON
 * message_key. All tests share one server, and kwe.tenant is cleared after each test so that the
 * next starts with no tenant set.
 */
package com.lanvebex.datasetup_ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.Knowledge_Procs.PRMCompileEKLServerTest;
import com.lanvebex.vplm.procQL.PlatformHost;

import jakarta.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import matrix.db.Context;
import matrix.db.MQLCommand;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST service as the example host serves it. */
class UIDataSetupServiceTest {
	static final String SC = "ctx::VPLMProjectAdministrator.Company.Standard";
	static Server server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets Jetty bind a free port, which server.getURI then reports for building
		// request URLs.
		server = PlatformHost.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@AfterEach
	void onPremise() {
		System.clearProperty("kwe.tenant");
	}

	static HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpRequest.Builder request(String path) {
		// Service paths sit under resources/datasetup_ws/ on the host.
		return HttpRequest.newBuilder(URI.create(server.getURI() + "resources/datasetup_ws/" + path));
	}

	@Test
	void securityContextsFollowTheTenantAndTheODTConfiguration() throws Exception {
		HttpResponse<String> r = send(request("GetImportSecurityContexts").header("SecurityContext", SC));
		assertEquals(200, r.statusCode());
		// With no tenant set, the service reports CLOUD_PROD and offers no security context.
		assertEquals("{\"ENV\":\"CLOUD_PROD\",\"SCs\":[]}", r.body());

		System.setProperty("kwe.tenant", "CLOUD_DEV");
		r = send(request("GetImportSecurityContexts").header("SecurityContext", SC));
		// On CLOUD_DEV the caller's context is offered, with CS being its last segment, Standard.
		assertEquals("{\"ENV\":\"CLOUD_DEV\",\"SCs\":[{\"SC\":\"" + SC + "\",\"CS\":\"Standard\"}]}", r.body());

		r = send(request("GetImportSecurityContexts").header("SecurityContext", SC).header("Referer", "http://localhost/odt?x=1&DMSODTConfig=configDev2"));
		// A Referer whose query names DMSODTConfig=configDev2 empties the list again.
		assertEquals("{\"ENV\":\"CLOUD_DEV\",\"SCs\":[]}", r.body());

		r = send(request("GetImportSecurityContexts"));
		// Without the SecurityContext header, the call is refused with 403 and ERR_NO_CONTEXT.
		assertEquals(403, r.statusCode());
		assertEquals("{\"message_key\":\"ERR_NO_CONTEXT\"}", r.body());
	}

	/**
	 * Boundary separating the multipart parts; it must not occur inside the ZIP bytes.
	 */
	static final String BOUNDARY = "----KweImportBoundary7MA4YWxkTrZu0gW";

	/** A ZIP of a Custo document of one rule of ExecutionOpeningTest and one resource set redirecting to it. */
	static byte[] zip(String uuid, String title, String body) throws Exception {
		return PRMCompileEKLServerTest.zip(PRMCompileEKLServerTest.custo(uuid, title, body));
	}

	/** POST ImportZIP of a multipart body whose file part is of the content type. */
	static HttpResponse<String> importZIP(String query, String partType, byte[] file) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The part headers end with an empty line (CRLF twice) before the raw file bytes, and the
		// closing delimiter is the boundary followed by two dashes.
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"custo.zip\"\r\nContent-Type: "
				+ partType + "\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return send(request("ImportZIP" + query).header("SecurityContext", SC).header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	/** The production document that __ProductionRuntime__ of PRMGetKweDictionaryServer gives. */
	static String runtime() throws Exception {
		HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(server.getURI() + "procQL/PRMGetKweDictionaryServer"))
				.header("SecurityContext", SC).POST(HttpRequest.BodyPublishers.ofString("[\"__ProductionRuntime__\"]")));
		// procQL answers a JSON array of the status and the result string.
		var a = Json.createReader(new StringReader(r.body())).readArray();
		assertEquals("S_OK", a.getString(0));
		return a.getString(1);
	}

	/** The number of datasetup_*.dump files in the temporary folder. */
	static int dumps() {
		// Counts datasetup_*.dump files, so a test can compare the count before and after its
		// imports.
		return new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("datasetup_") && n.endsWith(".dump")).length;
	}

	@Test
	void importZIPIntoProduction() throws Exception {
		int dumps = dumps();
		// A binary ZIP part is deployed, and its title then appears in the runtime document.
		HttpResponse<String> r = importZIP("", "application/zip", zip("ProdRule", "Zipped", "ThisObject.PLM_ExternalID = \"z\""));
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(runtime().contains("<Title>Zipped</Title>"), runtime());

		// The same ZIP Base64-encoded and sent as text/plain is accepted too.
		r = importZIP("", "text/plain", Base64.getEncoder().encode(zip("ProdRule", "Base64", "ThisObject.PLM_ExternalID = \"b\"")));
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(runtime().contains("<Title>Base64</Title>"), runtime());

		// simulation=true answers 200 but deploys nothing, so the Base64 document stays deployed.
		r = importZIP("?simulation=true", "application/zip", zip("ProdRule", "Simulated", "ThisObject.PLM_ExternalID = \"s\""));
		assertEquals(200, r.statusCode(), r.body());
		String deployed = runtime();
		assertTrue(deployed.contains("<Title>Base64</Title>"), deployed);

		// A body that does not compile, or bytes that are not a ZIP, give 400.
		assertEquals(400, importZIP("", "application/zip", zip("ProdRule", "Bad", "b = (2")).statusCode());
		assertEquals(400, importZIP("", "application/zip", "not a zip".getBytes()).statusCode());
		assertEquals(deployed, runtime());
		// None of the imports, the refused ones included, leaves a dump file in the temporary
		// folder.
		assertEquals(dumps, dumps());
	}

	/** type|name|revision|external id of the objects of the type and title, one a line. */
	static String find(String type, String title) throws Exception {
		// A new Context runs the query, and the title is quoted for the where clause; a title with
		// no object gives an empty string.
		return MQLCommand.exec(new Context("tester", SC), "temp query bus $1 * * where attribute[V_Name] == $2 select attribute[PLM_ExternalID] dump |",
				new String[] { type, "\"" + title + "\"" });
	}

	@Test
	void importZIPWithAuthoring() throws Exception {
		System.setProperty("kwe.tenant", "CLOUD_DEV");
		// withAuthoring needs the CLOUD_DEV tenant.
		HttpResponse<String> r = importZIP("?withAuthoring=true", "application/zip", zip("AuthRule", "Authored", "ThisObject.PLM_ExternalID = \"a\""));
		assertEquals(200, r.statusCode(), r.body());
		String[] rule = find("PLMBusinessRule", "Authored").split("\\|");
		// A single rule was created, so its dump splits into exactly type, name, revision and
		// external id.
		assertEquals(4, rule.length, String.join("|", rule));
		assertEquals(4, find("PLMResourceSetRepReference", "Authored").split("\\|").length);
		String deployed = runtime();
		// The deployed rule's Uuid is the external id of the created rule object, and the opening
		// redirects PLMProductDS to it.
		assertTrue(deployed.contains("<Uuid>" + rule[3] + "</Uuid><Title>Authored</Title>"), deployed);
		assertTrue(deployed.contains("<Opening name=\"ExecutionOpeningTest\"><Redirection><Type>PLMProductDS</Type><Uuid>" + rule[3] + "</Uuid>"), deployed);

		r = importZIP("?withAuthoring=true&simulation=true", "application/zip", zip("AuthRule", "AuthoredSimulation", "ThisObject.PLM_ExternalID = \"s\""));
		assertEquals(200, r.statusCode(), r.body());
		// An authoring simulation creates neither object and leaves the deployed document
		// unchanged.
		assertEquals("", find("PLMBusinessRule", "AuthoredSimulation") + find("PLMResourceSetRepReference", "AuthoredSimulation"));
		assertEquals(deployed, runtime());
	}

	@Test
	void importZIPRefusals() throws Exception {
		byte[] zip = zip("BadRule", "Bad", "a = 1\nb = (2");
		HttpResponse<String> r = importZIP("", "application/zip", zip);
		assertEquals(400, r.statusCode());
		assertEquals("{\"EKLErrors\":[{\"script\":\"BadRule\",\"line\":2,\"column\":5,\"error\":\"Unclosed '('\"}],"
				+ "\"message_key\":\"Syntax errors:\\nBadRule (2, 5): Unclosed '('\\n\"}", r.body());

		r = importZIP("", "application/zip", "not a zip".getBytes());
		assertEquals(400, r.statusCode());
		assertEquals("{\"message_key\":\"Not a ZIP file\"}", r.body());

		// A raw ZIP body without multipart is refused because of its content type.
		r = send(request("ImportZIP").header("SecurityContext", SC).header("Content-Type", "application/zip").POST(HttpRequest.BodyPublishers.ofByteArray(zip)));
		assertEquals(400, r.statusCode());
		assertEquals("{\"message_key\":\"ERR_INVALID_CONTENT_TYPE\"}", r.body());

		// withAuthoring is refused with no tenant set, and a plain import is refused on CLOUD_DEV,
		// so each mode works only on its own tenant.
		r = importZIP("?withAuthoring=true", "application/zip", zip);
		assertEquals(403, r.statusCode());
		assertEquals("{\"message_key\":\"ERR_NOT_APPROPRIATE_CLOUD_CONTEXT\"}", r.body());
		System.setProperty("kwe.tenant", "CLOUD_DEV");
		r = importZIP("", "application/zip", zip);
		assertEquals(403, r.statusCode());
		assertEquals("{\"message_key\":\"ERR_NOT_APPROPRIATE_CLOUD_CONTEXT\"}", r.body());

		// A multipart request without SecurityContext is refused as having no context.
		r = send(request("ImportZIP").header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY).POST(HttpRequest.BodyPublishers.ofByteArray(zip)));
		assertEquals(403, r.statusCode());
		assertEquals("{\"message_key\":\"ERR_NO_CONTEXT\"}", r.body());
	}
}
