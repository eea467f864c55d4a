// Stand-in for the platform's REST service base and its sign-in: the request's SecurityContext header
// ("ctx::Role.Organization.Project") gives a Context of the request's user on the stand-in database; without it, none.
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class RestService {
	protected Context getAuthenticatedContext(HttpServletRequest request, boolean withAuthoring) {
		String sc = request.getHeader("SecurityContext");
		return sc == null || !sc.startsWith("ctx::") ? null : new Context(request.getRemoteUser(), sc);
	}
}
