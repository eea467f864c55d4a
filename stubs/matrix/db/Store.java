// Stand-in for the platform's object database: one in-memory store of business objects, relationships and
// programs, shared by every Context. Changes made inside a Context's transaction are undone by its abort.
// Attribute names are kept without their owner prefix; the attribute definitions, policies and type settings
// are read from the stand-in dictionary file.
package matrix.db;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import matrix.util.DateFormatUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Store {
	public static final String DICTIONARY = "/com/lanvebex/knowledge_impls/KweDictionary.xml";

	/** A business object (or, with from/to set, a relationship). */
	public static final class Obj {
		public final String id, physicalid;
		public String type, name, revision, policy, vault, from, to;
		public long originated, modified;
		public final Map<String, List<String>> attrs = new LinkedHashMap<>();
		public final List<String> files = new ArrayList<>();

		Obj(String id, String physicalid) {
			this.id = id;
			this.physicalid = physicalid;
		}

		Obj copy() {
			Obj o = new Obj(id, physicalid);
			o.type = type; o.name = name; o.revision = revision; o.policy = policy; o.vault = vault;
			o.from = from; o.to = to; o.originated = originated; o.modified = modified;
			attrs.forEach((k, v) -> o.attrs.put(k, new ArrayList<>(v)));
			o.files.addAll(files);
			return o;
		}

		public List<String> values(String attribute) {
			return attrs.getOrDefault(key(attribute), Collections.emptyList());
		}

		public String value(String attribute) {
			List<String> v = values(attribute);
			return v.isEmpty() ? "" : String.join(",", v);
		}
	}

	/** An attribute definition of the dictionary: value type, multi-valued, dimension and owner type. */
	public static final class AttrDef {
		public final String name, type, dimension, owner;
		public final boolean multi;

		AttrDef(Element e) {
			name = e.getAttribute("Name");
			type = e.getAttribute("DBType");
			dimension = e.getAttribute("Dimension");
			owner = ((Element) e.getParentNode()).getAttribute("Name");
			multi = "true".equals(e.getAttribute("Multi"));
		}
	}

	private static final Map<String, Obj> objects = new LinkedHashMap<>();
	private static final Map<String, Obj> relationships = new LinkedHashMap<>();
	private static final Map<String, Map<String, String>> programs = new HashMap<>();
	private static long counter = 0, version = 0;

	public static final Map<String, AttrDef> attributeDefs = new HashMap<>();
	public static final Map<String, String[]> policies = new HashMap<>();
	public static final Map<String, Element> typeSettings = new HashMap<>();
	public static final Document dictionary;

	static {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dictionary = dbf.newDocumentBuilder().parse(Store.class.getResourceAsStream(DICTIONARY));
		} catch (Exception e) {
			throw new IllegalStateException("Unreadable dictionary " + DICTIONARY, e);
		}
		NodeList l = dictionary.getElementsByTagName("Attribute");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			if (!e.getAttribute("DBType").isEmpty())
				attributeDefs.put(e.getAttribute("Name"), new AttrDef(e));
		}
		l = dictionary.getElementsByTagName("Policy");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			policies.put(e.getAttribute("Name"), e.getAttribute("Revisions").split(","));
		}
		l = dictionary.getElementsByTagName("Type");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			typeSettings.put(e.getAttribute("Name"), e);
		}
	}

	/** The attribute name without its owner: "PLMEntity.V_Name" and "V_Name" are one attribute. */
	public static String key(String attribute) {
		return attribute.substring(attribute.lastIndexOf('.') + 1);
	}

	public static boolean isMulti(String attribute) {
		AttrDef d = attributeDefs.get(key(attribute));
		return d != null && d.multi;
	}

	public static String format(long time) {
		return new SimpleDateFormat(DateFormatUtil.PATTERN, java.util.Locale.US).format(new Date(time));
	}

	public static synchronized long version() {
		return version;
	}

	/** An object by its id or its physical id, or null. */
	public static synchronized Obj object(String id) {
		if (id == null)
			return null;
		Obj o = objects.get(id);
		if (o == null)
			for (Obj c : objects.values())
				if (c.physicalid.equalsIgnoreCase(id))
					return c;
		return o;
	}

	public static synchronized Obj relationship(String id) {
		return relationships.get(id);
	}

	public static synchronized List<Obj> objects() {
		return new ArrayList<>(objects.values());
	}

	public static synchronized List<Obj> relationships() {
		return new ArrayList<>(relationships.values());
	}

	public static synchronized Obj find(String type, String name, String revision) {
		for (Obj o : objects.values())
			if (o.type.equals(type) && o.name.equals(name) && o.revision.equals(revision))
				return o;
		return null;
	}

	/** Records in the Context's transaction how to undo a change of the entry. */
	private static <V> void change(Context ctx, Map<String, V> map, String k, V value) {
		V previous = map.get(k);
		if (ctx != null)
			ctx.recordUndo(() -> {
				synchronized (Store.class) {
					if (previous == null) map.remove(k);
					else map.put(k, previous);
				}
			});
		if (value == null) map.remove(k);
		else map.put(k, value);
		version++;
	}

	private static String nextId() {
		counter++;
		return "20452." + (counter / 10000 + 1) + "." + (counter % 10000 / 100) + "." + counter % 100;
	}

	public static synchronized Obj create(Context ctx, String type, String name, String revision, String policy, String vault) {
		Obj o = new Obj(nextId(), UUID.randomUUID().toString().replace("-", "").toUpperCase());
		o.type = type; o.name = name; o.revision = revision == null ? "" : revision;
		o.policy = policy == null ? "" : policy; o.vault = vault == null ? ctx.getVault() : vault;
		o.originated = o.modified = System.currentTimeMillis();
		change(ctx, objects, o.id, o);
		return o;
	}

	public static synchronized Obj connect(Context ctx, String type, String from, String to, Map<String, List<String>> attrs) {
		Obj r = new Obj(nextId(), UUID.randomUUID().toString().replace("-", "").toUpperCase());
		r.type = type; r.from = from; r.to = to;
		r.originated = r.modified = System.currentTimeMillis();
		r.attrs.putAll(attrs);
		change(ctx, relationships, r.id, r);
		return r;
	}

	public static synchronized void remove(Context ctx, String relationshipId) {
		change(ctx, relationships, relationshipId, null);
	}

	/** Sets the values of an attribute of an object or a relationship. */
	public static synchronized void set(Context ctx, String id, String attribute, List<String> values) {
		Obj o = object(id);
		Map<String, Obj> map = objects;
		if (o == null) {
			o = relationships.get(id);
			map = relationships;
		}
		if (o == null)
			throw new IllegalArgumentException("No object " + id);
		Obj c = o.copy();
		c.attrs.put(key(attribute), new ArrayList<>(values));
		c.modified = System.currentTimeMillis();
		change(ctx, map, c.id, c);
	}

	public static synchronized void checkin(Context ctx, String id, String file) {
		Obj c = object(id).copy();
		c.files.add(file);
		c.modified = System.currentTimeMillis();
		change(ctx, objects, c.id, c);
	}

	public static synchronized String property(String program, String property) {
		return programs.getOrDefault(program, Collections.emptyMap()).getOrDefault(property, "");
	}

	public static synchronized void setProperty(Context ctx, String program, String property, String value) {
		Map<String, String> p = new HashMap<>(programs.getOrDefault(program, Collections.emptyMap()));
		if (value == null) p.remove(property);
		else p.put(property, value);
		change(ctx, programs, program, p);
	}

	public static synchronized Map<String, String> properties(String program) {
		return new HashMap<>(programs.getOrDefault(program, Collections.emptyMap()));
	}

	/** The values of a select on an object ("id", "attribute[X].value", "from[R].to.name", ...); none when unknown. */
	public static synchronized List<String> select(Obj o, String select) {
		List<String> res = new ArrayList<>();
		if (o == null)
			return res;
		String s = select.trim();
		if (s.startsWith("from[") || s.startsWith("to[")) {
			boolean from = s.startsWith("from[");
			int end = s.indexOf(']');
			String rel = s.substring(s.indexOf('[') + 1, end), rest = s.substring(end + 1);
			String side = from ? ".to." : ".from.";
			// A from[R] or to[R] select must go on to the object at the other end; selects on the
			// connection itself, such as from[R].attribute[X], give nothing in this stub, whereas
			// the platform returns the relationship's own values for them.
			if (!rest.startsWith(side))
				return res;
			for (Obj r : relationships.values())
				if (r.type.equals(rel) && (from ? r.from : r.to).equals(o.id))
					res.addAll(select(objects.get(from ? r.to : r.from), rest.substring(side.length())));
			return res;
		}
		if (s.startsWith("attribute[") && s.indexOf(']') > 0) {
			String rest = s.substring(s.indexOf(']') + 1);
			if (rest.isEmpty() || rest.equals(".value"))
				res.addAll(o.values(s.substring("attribute[".length(), s.indexOf(']'))));
			return res;
		}
		switch (s) {
			case "id": case "id[connection]": res.add(o.id); break;
			case "physicalid": res.add(o.physicalid); break;
			case "type": res.add(o.type); break;
			case "name": res.add(o.name); break;
			case "revision": res.add(o.revision); break;
			case "policy": res.add(o.policy); break;
			case "vault": res.add(o.vault); break;
			case "originated": res.add(format(o.originated)); break;
			case "modified": res.add(format(o.modified)); break;
			default: break;
		}
		return res;
	}

	/** Whether an object passes a where clause of the form {@code SELECT == const 'value'} or {@code SELECT == "value"}. */
	public static boolean matches(Obj o, String where) {
		if (where == null || where.trim().isEmpty())
			return true;
		// Only the text around the first == is read, as one select and one quoted value; unlike
		// the platform's where clauses, other operators and clauses joined with && or || are not
		// understood in this stub.
		int eq = where.indexOf("==");
		String value = where.substring(eq + 2).trim();
		if (value.startsWith("const"))
			value = value.substring("const".length()).trim();
		value = value.substring(1, value.length() - 1);
		return select(o, where.substring(0, eq)).contains(value);
	}

	/** Glob match of a name against a pattern list ("*", "a,b", "PLM*"). */
	public static boolean like(String name, String pattern) {
		if (pattern == null)
			return true;
		for (String p : pattern.split(","))
			if (name.matches(p.trim().replace(".", "\\.").replace("*", ".*")))
				return true;
		return false;
	}
}
