// Stand-in for the platform's relationship met in an expansion: its type, its two ends and the values of its selects.
package matrix.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationshipWithSelect {
	private final Store.Obj _rel;
	private final Store.Obj _from;
	private final BusinessObjectWithSelect _target;
	private final Map<String, String> _data = new HashMap<>();

	RelationshipWithSelect(Store.Obj rel, Store.Obj from, BusinessObjectWithSelect target, List<String> selects) {
		_rel = rel;
		_from = from;
		_target = target;
		if (selects != null)
			for (String s : selects)
				_data.put(s, String.join(",", Store.select(rel, s)));
	}

	public RelationshipType getRelationshipType() {
		return new RelationshipType(_rel.type);
	}

	public BusinessObject getFrom() {
		return new BusinessObject(_from.id);
	}

	public BusinessObjectWithSelect getTarget() {
		return _target;
	}

	public String getTargetSelectData(String select) {
		return _target.getSelectData(select);
	}

	public String getSelectData(String select) {
		return _data.get(select);
	}
}
