// Stand-in for the platform that hosts this code, the example host: Jetty on 127.0.0.1 (port: system property
// kwe.port, 8080 by default) serving UIDataSetupModeler at /resources/datasetup_ws with Jersey, and the procedures
// at POST /procQL/<Procedure> (a JSON array of arguments in: string -> String, whole number -> Integer, array of
// strings -> String[], other array -> Object[]; the JSON array of the results out; the SecurityContext header names
// the session). The data-setup XML files named on the command line are built at start, in the security context of
// the system property kwe.securityContext, and each logical name created is printed with its id and PLMID.
package com.lanvebex.vplm.procQL;

import com.lanvebex.Knowledge_Procs.PRMCompileEKLServer;
import com.lanvebex.Knowledge_Procs.PRMDebugBuilder;
import com.lanvebex.Knowledge_Procs.PRMDeploymentSynchronize;
import com.lanvebex.Knowledge_Procs.PRMDeploymentTest;
import com.lanvebex.Knowledge_Procs.PRMGetKweDictionaryServer;
import com.lanvebex.datasetup_ws.UIDataSetupModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMSessionManager;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonNumber;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.BusinessObject;
import matrix.db.Context;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

public class PlatformHost {
	private static final Map<String, Class<? extends JavaInvocationWrapper>> PROCEDURES = Map.of(
			"PRMCompileEKLServer", PRMCompileEKLServer.class,
			"PRMGetKweDictionaryServer", PRMGetKweDictionaryServer.class,
			"PRMDeploymentSynchronize", PRMDeploymentSynchronize.class,
			"PRMDeploymentTest", PRMDeploymentTest.class);

	static Object fromJson(JsonValue v) {
		switch (v.getValueType()) {
			case STRING:
				return ((JsonString) v).getString();
			case NUMBER:
				return ((JsonNumber) v).isIntegral() ? (Object) ((JsonNumber) v).intValue() : ((JsonNumber) v).doubleValue();
			case TRUE:
				return true;
			case FALSE:
				return false;
			case ARRAY:
				JsonArray a = v.asJsonArray();
				boolean strings = !a.isEmpty() && a.stream().allMatch(x -> x.getValueType() == JsonValue.ValueType.STRING);
				Object[] res = strings ? new String[a.size()] : new Object[a.size()];
				for (int i = 0; i < a.size(); i++)
					res[i] = fromJson(a.get(i));
				return res;
			case NULL:
				return null;
			default:
				return v.toString();
		}
	}

	static JsonValue toJson(Object o) {
		if (o == null)
			return JsonValue.NULL;
		if (o instanceof Integer || o instanceof Long)
			return Json.createValue(((Number) o).longValue());
		if (o instanceof Number)
			return Json.createValue(((Number) o).doubleValue());
		if (o instanceof Boolean)
			return (Boolean) o ? JsonValue.TRUE : JsonValue.FALSE;
		if (o instanceof Object[]) {
			JsonArrayBuilder b = Json.createArrayBuilder();
			for (Object x : (Object[]) o)
				b.add(toJson(x));
			return b.build();
		}
		return Json.createValue(o.toString());
	}

	/** POST /procQL/<Procedure>, in the session named by the SecurityContext header. */
	static class ProcQLServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("application/json");
			Class<? extends JavaInvocationWrapper> procedure = req.getPathInfo() == null ? null : PROCEDURES.get(req.getPathInfo().substring(1));
			String session = req.getHeader("SecurityContext");
			if (procedure == null || session == null || !session.startsWith("ctx::")) {
				resp.setStatus(procedure == null ? 404 : 403);
				resp.getWriter().write(procedure == null ? "{\"message_key\":\"ERR_UNKNOWN_PROCEDURE\"}" : "{\"message_key\":\"ERR_NO_CONTEXT\"}");
				return;
			}
			PLMSessionManager.getPLMSessionManager().register(session, new Context(req.getRemoteUser(), session));
			try {
				Object[] args = (Object[]) fromJson(Json.createReader(req.getInputStream()).readArray());
				Object[] results = procedure.getDeclaredConstructor().newInstance().doInvoke(session, args, new boolean[args.length]);
				resp.getWriter().write(toJson(results).toString());
			} catch (Exception e) {
				e.printStackTrace();
				resp.setStatus(500);
				resp.getWriter().write(Json.createObjectBuilder().add("message_key", String.valueOf(e)).build().toString());
			}
		}
	}

	/** Builds a data-setup file and prints each logical name created with its id and PLMID; false when it fails. */
	static boolean buildDataSetup(File file, String securityContext) throws Exception {
		Context ctx = new Context(System.getProperty("user.name"), securityContext);
		ctx.start(true);
		Map<String, BusinessObject> objects = PRMDebugBuilder.buildDataSetup(ctx, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
		if (objects == null) {
			ctx.abort();
			System.out.println("Data setup " + file + " not built");
			return false;
		}
		ctx.commit();
		PRMDeploymentSynchronize.MyLocalModeler modeler = (PRMDeploymentSynchronize.MyLocalModeler) PLMCoreModelerSession
				.getPLMCoreModelerSessionFromContext(ctx).getModeler(PRMDeploymentSynchronize.MyLocalModeler.class.getName());
		for (Map.Entry<String, BusinessObject> e : objects.entrySet())
			System.out.println(e.getKey() + " " + e.getValue().getObjectId() + " "
					+ modeler.chgM1ID2PLMID(Collections.singletonList(e.getValue().getObjectId()))[0]);
		return true;
	}

	/** Starts the host on the port (0: any free one). */
	public static Server start(int port) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler handler = new ServletContextHandler();
		ServletHolder jersey = handler.addServlet(ServletContainer.class, "/resources/datasetup_ws/*");
		jersey.setInitParameter("jakarta.ws.rs.Application", UIDataSetupModeler.class.getName());
		handler.addServlet(new ServletHolder(new ProcQLServlet()), "/procQL/*");
		server.setHandler(handler);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		String securityContext = System.getProperty("kwe.securityContext", "ctx::VPLMProjectAdministrator.Company.Standard");
		for (String file : args)
			if (!buildDataSetup(new File(file), securityContext))
				System.exit(1);
		Server server = start(Integer.getInteger("kwe.port", 8080));
		System.out.println("Listening on " + server.getURI());
		server.join();
	}
}
