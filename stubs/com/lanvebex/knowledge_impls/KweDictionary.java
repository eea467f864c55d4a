// Stand-in for the platform's Knowledgeware dictionary, read from the stand-in dictionary file: types with their
// fathers and attributes, values and lists of those types, libraries with their functions, the NULL constant, and
// the dictionary services of a context (security context, store, vault, private types, volatile expressions).
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.DateFormatUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KweDictionary implements IKweDictionary, IKweValueFactory {
	public static final KweDictionary instance = new KweDictionary();

	private static final ThreadLocal<Boolean> _withPrivateTypes = ThreadLocal.withInitial(() -> false);

	private final Map<String, KweType> _types = new LinkedHashMap<>();
	private final Map<String, List<String>> _libraries = new HashMap<>();
	private final Set<String> _loaded = ConcurrentHashMap.newKeySet();

	private KweDictionary() {
		NodeList l = Store.dictionary.getElementsByTagName("Type");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			KweType t = new KweType(e.getAttribute("Name"), e.getAttribute("Father"), "true".equals(e.getAttribute("Private")));
			NodeList a = e.getElementsByTagName("Attribute");
			for (int j = 0; j < a.getLength(); j++) {
				Element ae = (Element) a.item(j);
				t._attributes.put(ae.getAttribute("Name"), new KweAttribute(ae.getAttribute("Type"), ae.getAttribute("Access")));
			}
			_types.put(t._name, t);
		}
		l = Store.dictionary.getElementsByTagName("Library");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			List<String> functions = new ArrayList<>();
			NodeList f = e.getElementsByTagName("Function");
			for (int j = 0; j < f.getLength(); j++)
				functions.add(((Element) f.item(j)).getAttribute("Name"));
			_libraries.put(e.getAttribute("Name"), functions);
		}
	}

	/** A type known to no dictionary, such as the rule context of an opening. */
	static KweType newType(String name, Map<String, String> attributeTypes) {
		KweType t = new KweType(name, "", false);
		attributeTypes.forEach((n, type) -> t._attributes.put(n, new KweAttribute(type, "")));
		return t;
	}

	@Override
	public IKweType findType(Object ctx, String typeName) {
		KweType t = _types.get(typeName);
		return t != null && t._private && !_withPrivateTypes.get() ? null : t;
	}

	@Override
	public void loadLibrary(Object ctx, String library) {
		if (!_libraries.containsKey(library))
			throw new IllegalArgumentException("Unknown library " + library);
		_loaded.add(library);
	}

	/** A function of a loaded library, or null. */
	@Override
	public IKweFunction findFunction(Object ctx, String name, IKweType[] argTypes) {
		// Of the functions listed for the loaded libraries, this stub gives a function only for
		// GetUniqueKeyFromString, and null for every other name even when its library is loaded,
		// unlike the platform's dictionary, which resolves the functions of a loaded library.
		for (String lib : _loaded)
			if (_libraries.get(lib).contains(name) && name.equals("GetUniqueKeyFromString"))
				return (c, args) -> {
					// one counter per string, kept in the database
					String key = args[0].asString();
					synchronized (Store.class) {
						String last = Store.property("GetUniqueKeyFromString", key);
						int next = last.isEmpty() ? 1 : Integer.parseInt(last) + 1;
						Store.setProperty((Context) c, "GetUniqueKeyFromString", key, Integer.toString(next));
						return createInteger(c, next);
					}
				};
		return null;
	}

	@Override
	public Map<String, ?> getConstants(Object ctx) {
		return Collections.singletonMap("NULL", _types.get("ObjectType").createValue(ctx, null));
	}

	@Override
	public IKweValue createString(Object ctx, String value) {
		return _types.get("String").createValue(ctx, value);
	}

	@Override
	public IKweValue createBoolean(Object ctx, boolean value) {
		return _types.get("Boolean").createValue(ctx, value);
	}

	@Override
	public IKweValue createInteger(Object ctx, int value) {
		return _types.get("Integer").createValue(ctx, value);
	}

	@Override
	public IKweValue createReal(Object ctx, double value) {
		return _types.get("Real").createValue(ctx, value);
	}

	/** (collaborative space, organization, role, project) of the context's "ctx::Role.Organization.Project". */
	public static KweUtils.Try<KweUtils.Tuple.Quadruple<String, String, String, String>> getSecurityContext(Context ctx) {
		return KweUtils.Try.m.of(() -> {
			String[] parts = ctx.getRole().substring("ctx::".length()).split("\\.");
			if (parts.length != 3)
				throw new IllegalArgumentException("Not a security context: " + ctx.getRole());
			return KweUtils.Tuple.make(parts[2], parts[1], parts[0], parts[2]);
		});
	}

	public static String getStore(Context ctx, String type) {
		return Store.typeSettings.get(type).getAttribute("Store");
	}

	public static String getCurrentVaultNameForEKL(Context ctx) {
		return ctx.getVault();
	}

	public static void runWithPrivateTypes(Context ctx, Runnable r) {
		_withPrivateTypes.set(true);
		try {
			r.run();
		} finally {
			_withPrivateTypes.set(false);
		}
	}

	public static KweExpression createVolatileExpression(Context ctx, String script) {
		return new KweExpression(script);
	}

	/** {name, father} of the private types and of the types derived from them. */
	public static Collection<String[]> getPrivateTypesAndDerivedForExpert(Context ctx) {
		List<String[]> res = new ArrayList<>();
		for (KweType t : instance._types.values())
			for (KweType k = t; k != null; k = k.father())
				if (k._private) {
					res.add(new String[] { t._name, t._father });
					break;
				}
		return res;
	}

	static final class KweType implements IKweType {
		final String _name, _father;
		final boolean _private;
		final Map<String, KweAttribute> _attributes = new LinkedHashMap<>();

		KweType(String name, String father, boolean priv) {
			_name = name;
			_father = father;
			_private = priv;
		}

		KweType father() {
			return instance._types.get(_father);
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public boolean isaKindOf(String typeName) {
			for (KweType t = this; t != null; t = t.father())
				if (t._name.equals(typeName))
					return true;
			return false;
		}

		@Override
		public boolean isaKindOf(IKweType type) {
			return isaKindOf(type.getName());
		}

		@Override
		public Map<String, IKweAttribute> getAttributes(boolean checkParents) {
			Map<String, IKweAttribute> res = new LinkedHashMap<>();
			if (checkParents && father() != null)
				res.putAll(father().getAttributes(true));
			res.putAll(_attributes);
			return res;
		}

		/** The Java value of this type made from another, null when it cannot be. */
		Object convert(Object v) {
			try {
				if (v == null || isaKindOf("List") || isaKindOf("ObjectType"))
					return v;
				if (isaKindOf("String"))
					return v instanceof Date ? DateFormatUtil.initDateFormat(null).format((Date) v) : String.valueOf(v);
				if (isaKindOf("Integer"))
					return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
				if (isaKindOf("Real"))
					return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
				if (isaKindOf("Boolean"))
					return v instanceof Boolean ? v : Boolean.valueOf(v.toString().trim());
				return v instanceof Date ? v : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		@Override
		public IKweValue createValue(Object ctx, Object init) {
			return new KweValue(this, convert(init));
		}

		@Override
		public IKweValue createNonNullValue(Object ctx, Object init) {
			if (init != null)
				return createValue(ctx, init);
			return new KweValue(this, isaKindOf("List") ? new KweList() : isaKindOf("Date") ? new Date(0) : isaKindOf("String") ? ""
					: isaKindOf("Boolean") ? Boolean.FALSE : isaKindOf("Integer") || isaKindOf("Real") ? convert(0) : null);
		}

		@Override
		public String toString() {
			return _name;
		}
	}

	static final class KweAttribute implements IKweAttribute {
		private final String _type, _access;
		private IKweAttributeAccess _accessInstance;

		KweAttribute(String type, String access) {
			_type = type;
			_access = access;
		}

		@Override
		public IKweType getType() {
			return instance._types.get(_type);
		}

		@Override
		public synchronized IKweAttributeAccess getAttributeAccess() {
			if (_accessInstance == null && !_access.isEmpty())
				try {
					_accessInstance = (IKweAttributeAccess) Class.forName(_access).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Attribute access " + _access, e);
				}
			return _accessInstance;
		}
	}

	static final class KweValue implements IKweValue {
		private final KweType _type;
		private Object _value;

		KweValue(KweType type, Object value) {
			_type = type;
			_value = value;
		}

		@Override
		public boolean booleanValue() {
			if (_value instanceof Boolean)
				return (Boolean) _value;
			if (_value instanceof String)
				return Boolean.parseBoolean((String) _value);
			throw new KweValueException(this + " is not a boolean");
		}

		@Override
		public String stringValue() {
			if (_value instanceof String)
				return (String) _value;
			throw new KweValueException(this + " is not a string");
		}

		@Override
		public String asString() {
			return _value == null ? "" : _value instanceof Date ? DateFormatUtil.initDateFormat(null).format((Date) _value) : _value.toString();
		}

		@Override
		public void valuateOrSetToNULL(IKweValue other) {
			_value = other == null ? null : _type.convert(((KweValue) other)._value);
		}

		@Override
		public void setRealValue(double value) {
			_value = _type.convert(value);
		}

		@Override
		public Object instanceValue() {
			return _value;
		}

		@Override
		public String toString() {
			return asString();
		}
	}

	static final class KweList extends ArrayList<IKweValue> implements IKweList {
		@Override
		public void InsertItem(int index1Based, IKweValue value) {
			add(index1Based - 1, value);
		}
	}
}
