// Stand-in for the platform's business-logic deploy engine. A ZIP holds one XML document in the Custo format
// (/Custo/Header/Version, /Custo/Rules/Rule, /Custo/Sets/Set) that ExportBuilder writes; a Deploy (the default one
// and one per business line) keeps its deployments, timestamp and document, in the database, checks every rule body
// before it deploys, and deploys nothing when the document equals the current one.
package com.lanvebex.knowledge_impls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;
import matrix.db.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KweExportImport {
	public static final Logger log = LoggerFactory.getLogger("KweExportImport");

	private static final Map<String, Engine.Deploy> _deploys = new ConcurrentHashMap<>();

	public static Engine.Deploy getDeploy() {
		return _deploys.computeIfAbsent("KweDeployment", Engine.Deploy::new);
	}

	public static Engine.Deploy getDeployForBL(String businessLine) {
		return _deploys.computeIfAbsent("KweDeployment_" + businessLine, Engine.Deploy::new);
	}

	public static Engine getEngine(Engine.Deploy deploy) {
		return new Engine(deploy);
	}

	/** The Custo document of the ZIP, or why there is none. */
	public static KweUtils.Either<String, Document> getDocumentFromZip(byte[] bytes) {
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bytes))) {
			ZipEntry e = zin.getNextEntry();
			if (e == null)
				return KweUtils.Either.m.left("Not a ZIP file");
			while (e != null && !e.getName().endsWith(".xml"))
				e = zin.getNextEntry();
			if (e == null)
				return KweUtils.Either.m.left("No XML document in the ZIP file");
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zin);
			if (!"Custo".equals(doc.getDocumentElement().getTagName()))
				return KweUtils.Either.m.left("No Custo document in the ZIP file");
			return KweUtils.Either.m.right(doc);
		} catch (Exception ex) {
			return KweUtils.Either.m.left("Unreadable ZIP file: " + ex.getMessage());
		}
	}

	static String toText(Document doc) throws Exception {
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}

	static Element add(Element parent, String tag, String text) {
		Element e = parent.getOwnerDocument().createElement(tag);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	public static class ExportBuilder {
		private final Document _doc;
		private final Element _rules, _sets;

		public ExportBuilder(Context ctx) throws Exception {
			_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element custo = _doc.createElement("Custo");
			_doc.appendChild(custo);
			add(add(custo, "Header", null), "Version", "1");
			_rules = add(custo, "Rules", null);
			_sets = add(custo, "Sets", null);
		}

		public RSet set(String rscSetId, String vName, String externalId, String description, Date modified) {
			Element s = add(_sets, "Set", null);
			add(s, "OpeningSet", rscSetId);
			add(s, "Title", vName);
			add(s, "Comment", description);
			return new RSet(s);
		}

		public Rule check(String logicalName, String vName, String externalId, String description, Date lmd, String factType, String body) {
			return rule(logicalName, vName, externalId, description, factType, body, true);
		}

		public Rule rule(String logicalName, String vName, String externalId, String description, Date lmd, String factType, String body) {
			return rule(logicalName, vName, externalId, description, factType, body, false);
		}

		private Rule rule(String logicalName, String vName, String externalId, String description, String factType, String body, boolean check) {
			Element r = add(_rules, "Rule", null);
			r.setAttribute("opening", logicalName);
			if (check)
				r.setAttribute("check", "true");
			add(r, "Uuid", externalId);
			add(r, "Title", vName);
			add(r, "Comment", description);
			Element script = add(r, "Script", null);
			add(script, "ObjectType", factType);
			add(script, "Body", body);
			return new Rule(externalId);
		}

		String text() throws Exception {
			return toText(_doc);
		}

		public static class Rule {
			public final String uuid;

			Rule(String uuid) {
				this.uuid = uuid;
			}
		}

		public static class RSet {
			private final Element _set;

			RSet(Element set) {
				_set = set;
			}

			public RSetOpening op(String logicalName) {
				Element o = add(_set, "Opening", null);
				o.setAttribute("name", logicalName);
				return new RSetOpening(o);
			}
		}

		public static class RSetOpening {
			private final Element _opening;

			RSetOpening(Element opening) {
				_opening = opening;
			}

			public RSetRedirection redir(Optional<String> factType, Optional<String> ruleUuid, long modified) {
				Element r = add(_opening, "Redirection", null);
				factType.ifPresent(t -> add(r, "Type", t));
				ruleUuid.ifPresent(u -> add(r, "Uuid", u));
				return new RSetRedirection(r);
			}
		}

		public static class RSetRedirection {
			private final Element _redirection;

			RSetRedirection(Element redirection) {
				_redirection = redirection;
			}

			public RSetRedirection cond(String attribute, String value) {
				Element c = add(_redirection, "Cond", null);
				add(c, "Attribute", attribute);
				add(c, "Value", value);
				return this;
			}
		}
	}

	/** The EKL errors of the rule bodies of a document: (rule uuid, line, column, message). */
	public static class EKLCheckException extends Exception {
		public final List<KweUtils.Tuple.Quadruple<String, Integer, Integer, String>> lErrors;

		EKLCheckException(List<KweUtils.Tuple.Quadruple<String, Integer, Integer, String>> errors) {
			super(errors.size() + " EKL errors");
			lErrors = errors;
		}
	}

	public static class Engine {
		private final Deploy _deploy;

		Engine(Deploy deploy) {
			_deploy = deploy;
		}

		public Deploy getDeploy() {
			return _deploy;
		}

		public static class Deploy {
			public enum TS { Current }

			public class Persistency {
				/** The current document, or nothing. */
				public KweUtils.Try<KweUtils.Maybe<String>> getCacheAsString(Context ctx) {
					return KweUtils.Try.m.of(() -> KweUtils.Maybe.of(current()));
				}
			}

			private final String _program;

			Deploy(String program) {
				_program = program;
			}

			public Persistency persistency() {
				return new Persistency();
			}

			private Long newest() {
				return Store.properties(_program).keySet().stream().map(Long::valueOf).max(Long::compare).orElse(null);
			}

			/** The document of the deployment of the timestamp, the newest one by default. */
			private String current(Long ts) {
				return ts == null ? null : Store.property(_program, ts.toString());
			}

			private String current() {
				return current(newest());
			}

			/** (deployed, timestamp of the current deployment); fails with the EKL errors of its rule bodies. */
			private KweUtils.Try<KweUtils.Tuple.Pair<Boolean, Long>> deploy(Context ctx, Document doc) {
				return KweUtils.Try.m.of(() -> {
					List<KweUtils.Tuple.Quadruple<String, Integer, Integer, String>> errors = new ArrayList<>();
					NodeList rules = doc.getElementsByTagName("Rule");
					for (int i = 0; i < rules.getLength(); i++) {
						Element r = (Element) rules.item(i);
						String uuid = r.getElementsByTagName("Uuid").item(0).getTextContent();
						for (KweParseError e : KweExpression.check(r.getElementsByTagName("Body").item(0).getTextContent()))
							errors.add(KweUtils.Tuple.make(uuid, e.getLine(), e.getColumn(), e.getKweMessage()));
					}
					if (!errors.isEmpty())
						throw new EKLCheckException(errors);
					String text = toText(doc);
					synchronized (Store.class) {
						Long newest = newest();
						if (text.equals(current(newest)))
							return KweUtils.Tuple.make(false, newest);
						long ts = Math.max(System.currentTimeMillis(), newest == null ? 0 : newest + 1);
						Store.setProperty(ctx, _program, Long.toString(ts), text);
						return KweUtils.Tuple.make(true, ts);
					}
				});
			}

			public KweUtils.Try<KweUtils.Tuple.Pair<Boolean, Long>> importAndDeploy(Context ctx, ExportBuilder builder) {
				return deploy(ctx, builder._doc);
			}

			public KweUtils.Either<String, KweUtils.Try<KweUtils.Tuple.Pair<Boolean, Long>>> importAndDeployInProd(Context ctx, byte[] bytes) {
				KweUtils.Either<String, Document> doc = getDocumentFromZip(bytes);
				if (!doc.isRight())
					return KweUtils.Either.m.left(doc.left().get());
				return KweUtils.Either.m.right(deploy(ctx, doc.right().get()));
			}

			/** The ZIP of the current document (of an empty one when nothing is deployed). */
			public KweUtils.Try<byte[]> exportBytes(Context ctx) {
				return KweUtils.Try.m.of(() -> {
					String text = current();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try (ZipOutputStream zout = new ZipOutputStream(out)) {
						zout.putNextEntry(new ZipEntry("Custo.xml"));
						zout.write((text != null ? text : new ExportBuilder(ctx).text()).getBytes("UTF-8"));
					}
					return out.toByteArray();
				});
			}

			/** Drops the current deployment; a timestamp drops it only when it is the current one (else false). */
			public KweUtils.Try<Boolean> undeploy(Context ctx, KweUtils.Either<TS, Long> which) {
				return KweUtils.Try.m.of(() -> {
					synchronized (Store.class) {
						Long newest = newest();
						if (which.isRight() && !which.right().get().equals(newest))
							return false;
						if (newest != null)
							Store.setProperty(ctx, _program, newest.toString(), null);
						return true;
					}
				});
			}
		}
	}
}
