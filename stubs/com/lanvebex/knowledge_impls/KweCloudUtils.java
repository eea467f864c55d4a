// Stand-in for the platform's tenant kind: the system property kwe.tenant (ON_PREMISE by default,
// CLOUD_DEV for the authoring cloud, CLOUD_PROD).
package com.lanvebex.knowledge_impls;

import matrix.db.Context;

public class KweCloudUtils {
	public enum TenantAuthoring { ON_PREMISE, CLOUD_PROD, CLOUD_DEV }

	public static TenantAuthoring getAuthoringTenantContext(Context ctx) {
		return TenantAuthoring.valueOf(System.getProperty("kwe.tenant", "ON_PREMISE"));
	}

	public static boolean isAuthoringTenantContext(Context ctx) {
		return getAuthoringTenantContext(ctx) == TenantAuthoring.CLOUD_DEV;
	}

	public static boolean isCloudContext(Context ctx) {
		return getAuthoringTenantContext(ctx) != TenantAuthoring.ON_PREMISE;
	}
}
