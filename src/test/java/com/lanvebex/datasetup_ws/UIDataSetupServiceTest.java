package com.lanvebex.datasetup_ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.vplm.procQL.PlatformHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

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
		return HttpRequest.newBuilder(URI.create(server.getURI() + "resources/datasetup_ws/" + path));
	}

	@Test
	void securityContextsFollowTheTenantAndTheODTConfiguration() throws Exception {
		HttpResponse<String> r = send(request("GetImportSecurityContexts").header("SecurityContext", SC));
		assertEquals(200, r.statusCode());
		assertEquals("{\"ENV\":\"CLOUD_PROD\",\"SCs\":[]}", r.body());

		System.setProperty("kwe.tenant", "CLOUD_DEV");
		r = send(request("GetImportSecurityContexts").header("SecurityContext", SC));
		assertEquals("{\"ENV\":\"CLOUD_DEV\",\"SCs\":[{\"SC\":\"" + SC + "\",\"CS\":\"Standard\"}]}", r.body());

		r = send(request("GetImportSecurityContexts").header("SecurityContext", SC).header("Referer", "http://localhost/odt?x=1&DMSODTConfig=configDev2"));
		assertEquals("{\"ENV\":\"CLOUD_DEV\",\"SCs\":[]}", r.body());

		r = send(request("GetImportSecurityContexts"));
		assertEquals(403, r.statusCode());
		assertEquals("{\"message_key\":\"ERR_NO_CONTEXT\"}", r.body());
	}
}
