// Stand-in for the platform's business object: a handle (id, or type/name/revision/vault) on an object of the
// stand-in database, with its attributes, selects, connections, expansions and checked-in files.
package matrix.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
	protected String _id;
	private final String[] _tnr;
	private boolean _open;
	/** The server-side handles opened and not yet closed. */
	public static final AtomicInteger OPEN_HANDLES = new AtomicInteger();

	public BusinessObject(String objectId) {
		_id = objectId;
		_tnr = null;
	}

	public BusinessObject(String type, String name, String revision, String vault) {
		_tnr = new String[] { type, name, revision };
	}

	Store.Obj obj() throws MatrixException {
		Store.Obj o = _id != null ? Store.object(_id) : Store.find(_tnr[0], _tnr[1], _tnr[2]);
		if (o == null)
			throw new MatrixException("Business object " + (_id != null ? _id : String.join(" ", _tnr)) + " does not exist");
		_id = o.id;
		return o;
	}

	public static BusinessObject open(Context ctx, String id) throws MatrixException {
		BusinessObject bo = new BusinessObject(id);
		bo.open(ctx);
		return bo;
	}

	public void open(Context ctx) throws MatrixException {
		obj();
		if (!_open)
			OPEN_HANDLES.incrementAndGet();
		_open = true;
	}

	public void close(Context ctx) throws MatrixException {
		if (_open)
			OPEN_HANDLES.decrementAndGet();
		_open = false;
	}

	public boolean exists(Context ctx) throws MatrixException {
		try {
			obj();
			return true;
		} catch (MatrixException e) {
			return false;
		}
	}

	public String getName() throws MatrixException {
		return obj().name;
	}

	/**
	 * This reads the type by id alone, so a handle built from type, name and revision gives null
	 * until a call such as open or exists has resolved its id, whereas the platform's handle keeps
	 * the type it was built with.
	 */
	public String getTypeName() {
		Store.Obj o = Store.object(_id);
		return o == null ? null : o.type;
	}

	public String getObjectId() {
		return _id;
	}

	public String getObjectId(Context ctx) throws MatrixException {
		return obj().id;
	}

	public void setAttributeValue(Context ctx, String attribute, String value) throws MatrixException {
		Store.set(ctx, obj().id, attribute, Collections.singletonList(value));
	}

	public void setAttributeValues(Context ctx, AttributeList attributes) throws MatrixException {
		String id = obj().id;
		for (Attribute a : attributes)
			Store.set(ctx, id, a.getName(), a.getValueList());
	}

	public Attribute getAttributeValues(Context ctx, String attribute) throws MatrixException {
		return new Attribute(new AttributeType(attribute), obj().values(attribute));
	}

	public BusinessObjectWithSelect select(Context ctx, StringList selects) throws MatrixException {
		return new BusinessObjectWithSelect(obj(), selects);
	}

	public List<BusinessInterface> getBusinessInterfaces(Context ctx) throws MatrixException {
		List<BusinessInterface> res = new ArrayList<>();
		for (String name : obj().values("interface"))
			res.add(new BusinessInterface(name));
		return res;
	}

	public void connect(Context ctx, ConnectParameters params) throws MatrixException {
		String other = params._target.obj().id, self = obj().id;
		Map<String, List<String>> attrs = new HashMap<>();
		for (Attribute a : params._attributes)
			attrs.put(Store.key(a.getName()), a.getValueList());
		Store.connect(ctx, params._relType, params._from ? self : other, params._from ? other : self, attrs);
	}

	public void disconnect(Context ctx, RelationshipType type, boolean isFrom, BusinessObject other) throws MatrixException {
		String from = isFrom ? obj().id : other.obj().id, to = isFrom ? other.obj().id : obj().id;
		for (Store.Obj r : Store.relationships())
			if (r.type.equals(type.getName()) && r.from.equals(from) && r.to.equals(to))
				Store.remove(ctx, r.id);
	}

	public ExpansionIterator getExpansionIterator(Context ctx, ExpandParams params) throws MatrixException {
		List<RelationshipWithSelect> res = new ArrayList<>();
		expand(obj(), params, 1, res);
		return new ExpansionIterator(res);
	}

	/** Depth first: each relationship is followed by what hangs below its target. */
	private static void expand(Store.Obj o, ExpandParams p, int level, List<RelationshipWithSelect> res) {
		for (Store.Obj r : Store.relationships()) {
			boolean out = p._getFrom && r.from.equals(o.id), in = p._getTo && r.to.equals(o.id);
			if (!(out || in) || !Store.like(r.type, p._relPattern))
				continue;
			Store.Obj target = Store.object(out ? r.to : r.from);
			if (target == null || !Store.like(target.type, p._typePattern) || !Store.matches(target, p._objWhere))
				continue;
			res.add(new RelationshipWithSelect(r, o, new BusinessObjectWithSelect(target, p._busSelects), p._relSelects));
			if (level < p._recurse)
				expand(target, p, level + 1, res);
		}
	}

	/**
	 * The unlock, append and host arguments are ignored in this stub, whereas the platform uses
	 * append to choose between adding to and replacing the files already in that format.
	 */
	public void checkinFile(Context ctx, boolean unlock, boolean append, String host, String format, String store, String fileName, String dir) throws MatrixException {
		if (!new java.io.File(dir, fileName).isFile())
			throw new MatrixException("No file " + fileName + " in " + dir);
		Store.checkin(ctx, obj().id, format + ":" + store + ":" + fileName);
	}
}
