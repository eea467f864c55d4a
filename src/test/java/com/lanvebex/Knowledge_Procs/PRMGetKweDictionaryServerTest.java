package com.lanvebex.Knowledge_Procs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.lanvebex.vplm.modeler.PLMSessionManager;

import matrix.db.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PRMGetKweDictionaryServerTest {
	static final String SC = "ctx::VPLMProjectAdministrator.Company.Standard";

	@BeforeAll
	static void signIn() {
		PLMSessionManager.getPLMSessionManager().register(SC, new Context("tester", SC));
	}

	@AfterEach
	void onPremise() {
		System.clearProperty("kwe.tenant");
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
		assertArrayEquals(new Object[] { "E_INVALIDARG", null }, invoke());
	}
}
