// Stand-in for the platform's business object read with selects: the values of the selects asked.
package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject {
	private final Map<String, String> _data = new LinkedHashMap<>();

	BusinessObjectWithSelect(Store.Obj o, List<String> selects) {
		super(o.id);
		if (selects != null)
			for (String s : selects)
				_data.put(s, String.join(",", Store.select(o, s)));
	}

	public String getSelectData(String select) {
		return _data.get(select);
	}

	public StringList getSelectKeys() {
		return new StringList(_data.keySet().toArray(new String[0]));
	}

	public List<String> getSelectValues() {
		return new ArrayList<>(_data.values());
	}
}
