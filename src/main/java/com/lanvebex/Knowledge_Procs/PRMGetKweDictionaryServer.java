/*
 * Reads one string command and returns a two-slot array holding a status code and a payload.
 * Commands wrapped in double underscores either report the tenant type, return a persisted
 * deployment cache, undeploy a deployment or export content as Base64. Any other string names a
 * knowledge package; that package, "Standard" and their prerequisites are kept from a bundled
 * dictionary index and returned as CDATA-wrapped XML. The tenant, runtime, undeployment and export
 * branches each open a framed sub-context from the session's registered context and shut it down
 * in a finally block.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_impls.KweBRServicesAdapter;
import com.lanvebex.knowledge_impls.KweCloudUtils;
import com.lanvebex.knowledge_impls.KweDictionary;
import com.lanvebex.knowledge_impls.KweExportImport;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.vplm.modeler.PLMSessionManager;
import com.lanvebex.vplm.procQL.JavaInvocationWrapper;
import com.matrixone.jsystem.xml.XMLReader;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PRMGetKweDictionaryServer extends JavaInvocationWrapper {
	@Override
	protected Object[] doInvoke(String sessionId, Object[] args, boolean[] retFlags) throws Exception {
		// Slot 0 is the status and slot 1 the payload. A path that sets neither returns "E_FAIL"
		// with null, for example an undeploy whose deploy object is null.
		final Object response[] = new Object[2];
		response[0] = "E_FAIL";
		response[1] = null;

		// Only a single argument is accepted. No arguments or several arguments give
		// "E_INVALIDARG" with a null payload.
		if (args != null && args.length == 1) {
			if (args[0] instanceof String) {
				String command = (String) args[0];
				if ("__TenantType:v1__".equals(command)) {
					final Context context = PLMSessionManager.getPLMSessionManager().getRegisteredContext(sessionId)
							.getContext();
					final Context subCtx = context.getFrameContext("PRMGetTenantType");
					// Started with false, unlike the undeploy branch, which passes true and then
					// commits or aborts.
					subCtx.start(false);
					try {
						KweCloudUtils.TenantAuthoring tenantAuthoring = KweCloudUtils.getAuthoringTenantContext(subCtx);
						response[0] = "S_OK";
						// There is no default case, so a value outside these three would leave
						// "S_OK" with a null payload.
						switch (tenantAuthoring) {
						case ON_PREMISE:
							response[1] = "ON_PREMISE";
							break;
						case CLOUD_PROD:
							response[1] = "PRD_TENANT";
							break;
						case CLOUD_DEV:
							response[1] = "DEV_TENANT";
							break;
						}
					} finally {
						// The lookup only reads, so the sub-context is aborted rather than
						// committed before shutdown.
						subCtx.abort();
						subCtx.shutdown();
					}
				} else if ("__ProductionRuntime__".equals(command)
						|| command.startsWith("__ProductionRuntime:")) {
					final Context context = PLMSessionManager.getPLMSessionManager().getRegisteredContext(sessionId)
							.getContext();
					final Context subCtx = context.getFrameContext("PRMGetRuntime");
					subCtx.start(false);
					try {
						KweUtils.Try<KweUtils.Maybe<String>> persistedDeployCacheAsString = null;
						if (command.startsWith("__ProductionRuntime:")) {
							// Drops the prefix and the last two characters, so
							// "__ProductionRuntime:Pkg__" yields "Pkg".
							String businessLogicsPackageName = command.substring(
									"__ProductionRuntime:".length(),
									command.length() - "__".length());
							persistedDeployCacheAsString = KweExportImport.getDeployForBL(businessLogicsPackageName)
									.persistency().getCacheAsString(subCtx);
						} else {
							persistedDeployCacheAsString = KweExportImport.getDeploy().persistency()
									.getCacheAsString(subCtx);
						}
						// An empty cache still returns "S_OK" with the bare "<![CDATA[]]>".
						StringBuffer cdata = new StringBuffer("<![CDATA[");
						if (!persistedDeployCacheAsString.get().isEmpty())
							cdata.append(persistedDeployCacheAsString.get().get());

						cdata.append("]]>");
						response[0] = "S_OK";
						response[1] = cdata.toString();
					} finally {
						subCtx.abort();
						subCtx.shutdown();
					}
				} else if (command.startsWith("__RuntimeUndeployment:")) {
					// For "__RuntimeUndeployment:Pkg:123__" the argument is "Pkg:123". It splits
					// at the first colon into package "Pkg" and timestamp "123". Without a colon
					// the whole argument is the timestamp, and the pre-commit deploy is used.
					String undeploymentArgument = command.substring(
							"__RuntimeUndeployment:".length(),
							command.length() - "__".length());

					// Optional "<package>:" prefix before the deployment timestamp
					String requestedBlPackage = null;
					String requestedDeploymentTS = undeploymentArgument;
					final int separatorIndex = undeploymentArgument.indexOf(':');
					if (separatorIndex >= 0) {
						requestedBlPackage = undeploymentArgument.substring(0, separatorIndex);
						requestedDeploymentTS = undeploymentArgument.substring(separatorIndex + 1);
					}

					KweUtils.Try<Boolean> unwindStateResult = null;
					// "current" selects the Current marker. Any other text goes through
					// Long.decode, which also accepts 0x hex and leading-zero octal. A non-numeric
					// value throws before any sub-context is opened.
					KweUtils.Either requestedUndeploymentState = "current".equals(requestedDeploymentTS)
							? KweUtils.Either.m.left(KweExportImport.Engine.Deploy.TS.Current)
							: KweUtils.Either.m.right(Long.decode(requestedDeploymentTS));
					final Context context = PLMSessionManager.getPLMSessionManager().getRegisteredContext(sessionId)
							.getContext();
					final Context subCtx = context.getFrameContext("PRMUndeploy");
					// Started with true because undeploying writes data. The change is kept only
					// on the commit path below.
					subCtx.start(true);
					try {
						KweExportImport.Engine.Deploy deploy = null;
						if (requestedBlPackage != null) {
							deploy = KweExportImport.getDeployForBL(requestedBlPackage);
						} else {
							KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES,
									"Undeployment of pre-commit BLs package");
							deploy = KweExportImport.getDeploy();
						}
						if (deploy != null) {
							unwindStateResult = deploy.undeploy(subCtx, requestedUndeploymentState);
							// A false result is reported as E_NOT_LAST_DEPLOYED and rolled back. A
							// true result commits and returns an empty payload.
							boolean undeployWorked = unwindStateResult.get("Precommit BLs undeploy failed");
							if (!undeployWorked) {
								response[0] = "E_FAIL";
								response[1] = "E_NOT_LAST_DEPLOYED";
								subCtx.abort();
							} else {
								response[0] = "S_OK";
								response[1] = "";
								subCtx.commit();
							}
						}
					} finally {
						// Commit and abort both happen inside the try body, so the finally block
						// only shuts the sub-context down.
						subCtx.shutdown();
					}
				} else if ("__Export__".equals(command) || command.startsWith("__Export:")) {
					final Context context = PLMSessionManager.getPLMSessionManager().getRegisteredContext(sessionId)
							.getContext();
					final Context subCtx = context.getFrameContext("PRMExport");
					subCtx.start(false);
					try {
						// The optional package name is cut out the same way as in the runtime
						// branch; with no name, the whole production content is exported.
						String bl_package = null;
						if (command.startsWith("__Export:")) {
							bl_package = command.substring("__Export:".length(),
									command.length() - "__".length());
						}
						KweUtils.Try<byte[]> exported = null;
						if (null == bl_package)
							exported = KweExportImportToFile.exportToBytesInProd(subCtx);
						else
							exported = KweExportImportToFile.exportToBytesInProdForBL(subCtx, bl_package);

						byte[] bytes = exported.get();
						// The exported bytes are Base64-encoded so they can travel as a string
						// payload.
						String toReturnData = java.util.Base64.getEncoder().encodeToString(bytes);
						response[0] = "S_OK";
						response[1] = toReturnData;
					} finally {
						subCtx.shutdown();
					}
				} else {
					// "__Name__" looks up Name and later appends a "__" package listing expert
					// types. A bare "Name" skips that extra package.
					boolean exportDictoToExpert = command.startsWith("__") && command.endsWith("__");
					if (exportDictoToExpert) {
						command = command.substring(2, command.length() - 2);
					}
					InputStream t = getClass().getResourceAsStream("/knowledge/KnowledgeDictionaryIndex.xml");
					XMLReader xmlReader = new XMLReader();
					Document doc;
					// Try-with-resources on the existing stream variable closes it once parsing
					// ends.
					try (t) {
						doc = xmlReader.parseDocument(t);
					}
					NodeList packages = doc.getElementsByTagName("Package");
					Set<String> pkgsToFind = new HashSet<String>();
					pkgsToFind.add(command);
					// "Standard" is always requested, whatever the command names.
					pkgsToFind.add("Standard");
					Set<Node> pkgsTodelete = new HashSet<Node>();

					// Collect the requested packages and, transitively, their prerequisites
					boolean atLeastOneFound = true;
					// Each pass scans every Package element. A match is removed from the wanted
					// set and its Prereq names are added to it. Because names are added mid-scan,
					// a prerequisite listed later in the document can be found in the same pass.
					// The loop stops when nothing is wanted or a pass matches nothing, so unknown
					// names are simply ignored.
					while (pkgsToFind.size() > 0 && atLeastOneFound) {
						atLeastOneFound = false;
						for (int i = 0, l = packages.getLength(); i < l; i++) {
							Node pkg = packages.item(i);
							if (pkg instanceof Element) {
								Element e = (Element) pkg;
								String pkgName = e.getAttribute("Name");
								if (pkgName != null && pkgsToFind.contains(pkgName)) {
									pkgsTodelete.add(pkg);
									atLeastOneFound = true;
									pkgsToFind.remove(pkgName);
									// getElementsByTagName searches all descendants of the
									// package, not only its direct children.
									NodeList prereqs = e.getElementsByTagName("Prereq");
									for (int j = 0, jl = prereqs.getLength(); j < jl; j++) {
										Element prereq = (Element) prereqs.item(j);
										String req = prereq.getAttribute("Name");
										if (req != null && !req.equals("")) {
											pkgsToFind.add(req);
										}
									}
								}
							}
						}
					}

					// Drop every package that was not collected; the node list is live
					for (int i = 0, l = packages.getLength(); i < l; i++) {
						Node pkg = packages.item(i);
						if (!pkgsTodelete.contains(pkg)) {
							Node parent = pkg.getParentNode();
							parent.removeChild(pkg);
							// Removing a node shifts the later items down, so the index and length
							// both step back to avoid skipping one.
							i--;
							l--;
						}
					}

					try {
						// The session context is used here only to fetch expert types; no
						// sub-context is opened in this branch.
						final Context context = PLMSessionManager.getPLMSessionManager().getRegisteredContext(sessionId)
								.getContext();

						StringBuffer cdata = new StringBuffer("<![CDATA[");
						TransformerFactory tf = TransformerFactory.newInstance();
						Transformer transformer = tf.newTransformer();
						transformer.setOutputProperty(OutputKeys.METHOD, "xml");
						transformer.setOutputProperty(OutputKeys.INDENT, "yes");
						transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

						StringWriter writer = new StringWriter();
						StreamResult res = new StreamResult(writer);
						// Serializes the document's first child node, with indentation and UTF-8
						// declared.
						DOMSource src = new DOMSource(doc.getFirstChild());
						
						transformer.transform(src, res);
						
						cdata.append(writer.getBuffer());
						cdata.append("]]>");
						// If the declaration and the opening tag come out adjacent, a newline is
						// put between them. The closing tag and the CDATA end get the same
						// treatment below.
						String XMLLead = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><KnowledgeIndex>";
						int XMLStart = cdata.indexOf(XMLLead);
						if (XMLStart != -1)
							cdata.replace(XMLStart, XMLStart + XMLLead.length(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<KnowledgeIndex>");
						String XMLEnd = "</KnowledgeIndex>]]>";
						int XMLEndStart = cdata.indexOf(XMLEnd);
						if (XMLEndStart != -1)
							cdata.replace(XMLEndStart, XMLEndStart + XMLEnd.length(), "</KnowledgeIndex>\n]]>");
						
						if (exportDictoToExpert) {
							// The expert package is inserted just before the first closing
							// KnowledgeIndex tag. Each info array supplies a type name at index 0
							// and its father type at index 1.
							int insertIndex = cdata.indexOf("</KnowledgeIndex>");
							try {
								cdata.insert(insertIndex,
										"  <Package Name=\"__\">\n"
												+ KweDictionary.getPrivateTypesAndDerivedForExpert(context).stream()
														.map(info -> "    <Type Name=\"" + info[0] + "\" FatherType=\""
																+ info[1] + "\"/>")
														.collect(Collectors.joining("\n"))
												+ "\n  </Package>\n");
							} catch (Exception e) {
								// If the expert lookup fails, the trace is printed and the result
								// is still "S_OK", just without the extra package.
								e.printStackTrace();
							}
						}
						response[0] = "S_OK";
						response[1] = cdata.toString();
					} catch (Exception e) {
						// A parse-free failure here, such as in serialization, leaves "E_FAIL"
						// with a null payload.
						e.printStackTrace();
					}
				}
			} else {
				// A non-String single argument is rejected without opening any context.
				response[0] = "E_INVALIDARG";
			}
		} else {
			response[0] = "E_INVALIDARG";
		}
		return response;
	}
}
