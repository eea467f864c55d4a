// Stand-in for the platform's system access: environment variables.
package com.matrixone.jsystem.util;

public class Sys {
	public static String getEnv(String name) {
		return System.getenv(name);
	}
}
