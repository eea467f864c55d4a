// Stand-in for the platform's REST application base: a JAX-RS application whose classes are its services.
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.core.Application;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class ModelerBase extends Application {
	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses() {
		return new HashSet<>(Arrays.asList(getServices()));
	}
}
