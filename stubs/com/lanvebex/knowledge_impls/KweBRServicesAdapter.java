// Stand-in for the platform's business-rule engine. The setup data (opening sets, openings and their parameters)
// comes from the stand-in setup data file. To answer for an opening the engine asks its plug-in (fillWithOpenings)
// for the opening's scripts, takes those of the fact's type or of its nearest father that has some, keeps those
// whose conditions all equal the rule context's values (those with priority, if any), and runs their bodies.
// Of EKL it carries out only the assignment lines "ThisObject.A = ..." and "Parameters.A = ..." whose right side
// is a "text", a number, true, false, ThisObject.B or Parameters.B. Expressions are checked as KweExpression does.
// A validation opening's rule context has the Boolean parameter Validation, set to true before its checks run;
// a check fails by setting it to false (Parameters.Validation = false).
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweBROpening;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweOpening;
import com.lanvebex.knowledge_itfs.IKweOpeningParameter;
import com.lanvebex.knowledge_itfs.IKweOpeningSet;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweBRError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class KweBRServicesAdapter implements IKweBRServices, IKweSetupDataXMLParser, IKweBRServicesInternal {
	public static String CKE_CUSTO_TRACES = "CKE_CUSTO_TRACES";
	public static String CKE_PRMCACHE_TRACES = "CKE_PRMCACHE_TRACES";
	public static String CKE_CUSTO_TRACES_Verbose = "CKE_CUSTO_TRACES_Verbose";

	static final String PRIORITY_MARKER = "/* -- HASPRIORITY -- */";

	public static void printBusinessRulesTrace(String traceName, String format, Object... args) {
		Logger l = LoggerFactory.getLogger(traceName);
		if (l.isDebugEnabled())
			l.debug(format, args);
	}

	public static String fromNewBodyAndPrecedenceToOldBody(String newBody, String hasPrecedence) {
		return "true".equalsIgnoreCase(hasPrecedence) ? PRIORITY_MARKER + "\n" + newBody : newBody;
	}

	/** The redirections of the resource sets changed: the caches that hold them are dropped. */
	public static void cleanRedirectionCache() {
		KweBasicSLRUCacheManager.clear();
	}

	/* ===================== setup data ===================== */

	static final class OpeningSet implements IKweOpeningSet {
		final String _id;
		final List<IKweBROpening> _openings = new ArrayList<>();

		OpeningSet(String id) {
			_id = id;
		}

		@Override public String getId() { return _id; }
		@Override public List<?> getOpenings() { return _openings; }
		@Override public List<IKweBROpening> getBusinessRuleOpenings() { return _openings; }
	}

	static final class Opening implements IKweOpening, IKweBROpening {
		final String _id;
		final int _scope, _executionType;
		final List<IKweOpeningParameter> _parameters = new ArrayList<>();

		Opening(Element e) {
			_id = e.getAttribute("Id");
			_scope = Integer.parseInt(e.getAttribute("Scope"));
			_executionType = Integer.parseInt(e.getAttribute("ExecutionType"));
		}

		@Override public String getId() { return _id; }
		@Override public List<?> getParameters() { return _parameters; }
		@Override public int getExecutionType() { return _executionType; }
		@Override public int getScope() { return _scope; }
	}

	static final class Parameter implements IKweOpeningParameter {
		final String _name, _type;
		final boolean _criterion;
		final List<String> _possibleValues;

		Parameter(Element e) {
			_name = e.getAttribute("Name");
			_type = e.getAttribute("Type");
			_criterion = "true".equals(e.getAttribute("Criterion"));
			_possibleValues = e.getAttribute("PossibleValues").isEmpty() ? Collections.emptyList() : Arrays.asList(e.getAttribute("PossibleValues").split(","));
		}

		@Override public String getName() { return _name; }
		@Override public String getType() { return _type; }
		@Override public boolean isCriterion() { return _criterion; }
		/** Any value, when the parameter names no possible values. */
		@Override public boolean isPossibleValue(String value) { return _possibleValues.isEmpty() || _possibleValues.contains(value); }
	}

	private static final List<IKweOpeningSet> _openingSets = new ArrayList<>();

	static {
		try {
			NodeList sets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(KweBRServicesAdapter.class.getResourceAsStream("KweSetupData.xml")).getElementsByTagName("OpeningSet");
			for (int i = 0; i < sets.getLength(); i++) {
				Element s = (Element) sets.item(i);
				OpeningSet set = new OpeningSet(s.getAttribute("Id"));
				NodeList openings = s.getElementsByTagName("Opening");
				for (int j = 0; j < openings.getLength(); j++) {
					Opening o = new Opening((Element) openings.item(j));
					NodeList params = ((Element) openings.item(j)).getElementsByTagName("Parameter");
					for (int k = 0; k < params.getLength(); k++)
						o._parameters.add(new Parameter((Element) params.item(k)));
					set._openings.add(o);
				}
				_openingSets.add(set);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unreadable setup data", e);
		}
	}

	@Override
	public List<IKweOpeningSet> getOpeningSets(Object ctx) {
		return _openingSets;
	}

	private static Opening opening(String id) {
		for (IKweOpeningSet s : _openingSets)
			for (IKweBROpening o : s.getBusinessRuleOpenings())
				if (o.getId().equals(id))
					return (Opening) o;
		return null;
	}

	@Override
	public Optional<IKweOpening> getOpening(Object ctx, String logicalName) {
		return Optional.ofNullable(opening(logicalName));
	}

	@Override
	public Optional<IKweBROpening> getBusinessRuleOpening(Object ctx, String logicalName) {
		return Optional.ofNullable(opening(logicalName));
	}

	/* ===================== the runtime ===================== */

	public static class ConditionSimple {
		final String _attribute, _value;

		public ConditionSimple(String attribute, String value) {
			_attribute = attribute;
			_value = value;
		}
	}

	public static class ConditionAND {
		final List<ConditionSimple> _conditions = new ArrayList<>();

		public void addSubCondition(ConditionSimple condition) {
			_conditions.add(condition);
		}
	}

	public static class OpeningTypeScripts {
		final String _openingId, _factType;
		final List<KweUtils.Tuple.Pair<CacheNameExpressionBuilder, ConditionAND>> _scripts = new ArrayList<>();

		OpeningTypeScripts(String openingId, String factType) {
			_openingId = openingId;
			_factType = factType;
		}

		public void addANDCondition(CacheNameExpressionBuilder builder, BusinessRulesRoot root, ConditionAND and) {
			_scripts.add(KweUtils.Tuple.make(builder, and));
		}
	}

	/** The scripts of the openings, by opening, project and fact type. */
	public static class BusinessRulesRoot {
		private final Map<String, OpeningTypeScripts> _scripts = new LinkedHashMap<>();

		public synchronized OpeningTypeScripts getOpeningTypeScriptsWithoutSolution(String openingId, String projectName, String factType) {
			return _scripts.computeIfAbsent(openingId + "|" + projectName + "|" + factType, k -> new OpeningTypeScripts(openingId, factType));
		}

		synchronized List<KweUtils.Tuple.Pair<CacheNameExpressionBuilder, ConditionAND>> scripts(String openingId, String factType) {
			List<KweUtils.Tuple.Pair<CacheNameExpressionBuilder, ConditionAND>> res = new ArrayList<>();
			for (OpeningTypeScripts s : _scripts.values())
				if (s._openingId.equals(openingId) && factType.equals(s._factType))
					res.addAll(s._scripts);
			return res;
		}
	}

	public static abstract class CacheNameExpression {
		public final String physicalID;
		public String realType;

		public CacheNameExpression(String dsName, String physicalID) {
			this.physicalID = physicalID;
		}

		public abstract boolean isPriorityCache(Object ctx);

		public abstract boolean expressionCanBeGenerated();

		public abstract KweBodyPersistence getBodyPersistence(Object ctx, boolean isReal, String featureType);
	}

	public static abstract class CacheNameExpressionBuilder {
		public abstract String getPhysicalID();

		public abstract CacheNameExpression build(String dsName);
	}

	private final BusinessRulesRoot _root = new BusinessRulesRoot();
	private KweBRErrorImpl _lastError;

	/** The plug-in puts the scripts of the opening into the root. */
	public abstract void fillWithOpenings(Object ctx, BusinessRulesRoot root, String openingId);

	/** A context whose attributes are the opening's parameters; null for an unknown opening. */
	@Override
	public IKweInstance generateContext(Object ctx, String ctxName, String openingId, String collab, String org, String project, String role) {
		Opening o = opening(openingId);
		if (o == null)
			return null;
		Map<String, String> attributes = new LinkedHashMap<>();
		for (IKweOpeningParameter p : o._parameters)
			attributes.put(p.getName(), p.getType());
		return new KweInstanceVolatile((Context) ctx, KweDictionary.newType("RuleContext_" + openingId, attributes), false);
	}

	private List<KweUtils.Tuple.Pair<CacheNameExpressionBuilder, ConditionAND>> scripts(Object ctx, String openingId, IKweType factType) {
		fillWithOpenings(ctx, _root, openingId);
		for (KweDictionary.KweType t = (KweDictionary.KweType) factType; t != null; t = t.father()) {
			List<KweUtils.Tuple.Pair<CacheNameExpressionBuilder, ConditionAND>> s = _root.scripts(openingId, t.getName());
			if (!s.isEmpty())
				return s;
		}
		return Collections.emptyList();
	}

	private static boolean applies(Object ctx, ConditionAND and, IKweInstance ruleCtx) {
		if (and == null)
			return true;
		for (ConditionSimple c : and._conditions) {
			IKweValue v = ruleCtx == null ? null : ruleCtx.getValue(ctx, c._attribute);
			if (v == null || !c._value.equals(v.asString()))
				return false;
		}
		return true;
	}

	/** 0 when scripts ran, 1 when none applies. */
	private int run(Object ctx, String openingId, IKweInstance fact, IKweInstance ruleCtx) {
		List<CacheNameExpression> exprs = new ArrayList<>();
		for (KweUtils.Tuple.Pair<CacheNameExpressionBuilder, ConditionAND> s : scripts(ctx, openingId, fact.getType()))
			if (applies(ctx, s.x2, ruleCtx)) {
				CacheNameExpression e = s.x1.build(openingId);
				e.realType = fact.getType().getName();
				exprs.add(e);
			}
		if (exprs.isEmpty())
			return 1;
		List<CacheNameExpression> priority = exprs.stream().filter(e -> e.isPriorityCache(ctx)).collect(Collectors.toList());
		for (CacheNameExpression e : priority.isEmpty() ? exprs : priority) {
			KweBodyPersistence body = e.expressionCanBeGenerated() ? e.getBodyPersistence(ctx, true, "RuleContext_" + openingId) : null;
			if (body != null)
				execute(ctx, body.getFullBody(ctx), fact, ruleCtx);
		}
		return 0;
	}

	private static final Pattern ASSIGNMENT = Pattern.compile("\\s*(ThisObject|Parameters)\\.(\\w+)\\s*=\\s*(.+?)\\s*;?\\s*");
	private static final Pattern REFERENCE = Pattern.compile("(ThisObject|Parameters)\\.(\\w+)");

	private static void execute(Object ctx, String body, IKweInstance fact, IKweInstance ruleCtx) {
		if (body == null)
			return;
		for (String line : body.split("\n")) {
			Matcher m = ASSIGNMENT.matcher(line);
			if (!m.matches())
				continue;
			String rhs = m.group(3);
			Matcher ref = REFERENCE.matcher(rhs);
			IKweValue v;
			if (rhs.length() >= 2 && rhs.startsWith("\"") && rhs.endsWith("\""))
				v = KweDictionary.instance.createString(ctx, rhs.substring(1, rhs.length() - 1));
			else if (rhs.matches("-?\\d+"))
				v = KweDictionary.instance.createInteger(ctx, Integer.parseInt(rhs));
			else if (rhs.matches("-?\\d*\\.\\d+"))
				v = KweDictionary.instance.createReal(ctx, Double.parseDouble(rhs));
			else if (rhs.equals("true") || rhs.equals("false"))
				v = KweDictionary.instance.createBoolean(ctx, Boolean.parseBoolean(rhs));
			else if (ref.matches())
				v = ("ThisObject".equals(ref.group(1)) ? fact : ruleCtx).getValue(ctx, ref.group(2));
			else
				continue;
			("ThisObject".equals(m.group(1)) ? fact : ruleCtx).setValue(ctx, m.group(2), v);
		}
	}

	@Override
	public int executeComputationService(Object ctx, String openingId, IKweInstance fact, IKweInstance ruleCtx) {
		return run(ctx, openingId, fact, ruleCtx);
	}

	@Override
	public int executeRuleService(Object ctx, String openingId, IKweInstance fact, IKweInstance ruleCtx) {
		return run(ctx, openingId, fact, ruleCtx);
	}

	/** 1 when no check applies or none failed, 2 when a check set Parameters.Validation to false. */
	@Override
	public int executeValidationService(Object ctx, String openingId, IKweInstance fact, IKweInstance ruleCtx) {
		ruleCtx.setValue(ctx, "Validation", KweDictionary.instance.createBoolean(ctx, true));
		return run(ctx, openingId, fact, ruleCtx) == 1 || ruleCtx.getValue(ctx, "Validation").booleanValue() ? 1 : 2;
	}

	/** 3 without a rule context, 0 when a script applies, -5 when a condition names an attribute the context lacks, else 1. */
	@Override
	public int hasOpening(Object ctx, String openingId, IKweType factType, IKweInstance ruleCtx) {
		if (ruleCtx == null)
			return 3;
		List<KweUtils.Tuple.Pair<CacheNameExpressionBuilder, ConditionAND>> scripts = scripts(ctx, openingId, factType);
		int res = 1;
		for (KweUtils.Tuple.Pair<CacheNameExpressionBuilder, ConditionAND> s : scripts) {
			if (applies(ctx, s.x2, ruleCtx))
				return 0;
			if (s.x2 != null && ruleCtx instanceof KweInstanceVolatile)
				for (ConditionSimple c : s.x2._conditions)
					if (!((KweInstanceVolatile) ruleCtx).hasAttribute(c._attribute))
						res = -5;
		}
		return res;
	}

	/* ===================== compilation ===================== */

	public static class KweBRErrorImpl implements KweBRError {
		public static class KweBRSimpleError extends Exception {
			private final int _line, _column;

			KweBRSimpleError(int line, int column, String message) {
				super(message);
				_line = line;
				_column = column;
			}

			public int line() { return _line; }
			public int column() { return _column; }
			public String kweMessage() { return getMessage(); }
		}

		private final List<KweBRSimpleError> _errors = new ArrayList<>();

		@Override
		public List<?> getErrors() {
			return _errors;
		}
	}

	@Override
	public int compileExpressionWithClean(Object ctx, KweExpression expr) {
		_lastError = null;
		String text = expr.text(ctx);
		List<KweParseError> errors = text == null ? Collections.singletonList(new KweParseError(0, 0, "Unreadable rule body")) : KweExpression.check(text);
		if (errors.isEmpty())
			return 0;
		_lastError = new KweBRErrorImpl();
		for (KweParseError e : errors)
			_lastError._errors.add(new KweBRErrorImpl.KweBRSimpleError(e.getLine(), e.getColumn(), e.getKweMessage()));
		return -1;
	}

	@Override
	public KweBRError getLastErrorMessage() {
		return _lastError;
	}
}
