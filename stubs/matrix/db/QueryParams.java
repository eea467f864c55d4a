// Stand-in for the platform's query by ids: the objects asked, read with the selects asked.
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.util.StringList;

public class QueryParams {
	private String[] _ids = new String[0];
	private List<String> _selects = new ArrayList<>();

	public static QueryParams getParams() {
		return new QueryParams();
	}

	public QueryParams setIds(String... ids) {
		_ids = ids;
		return this;
	}

	public QueryParams setSelectStatements(String... selects) {
		_selects = Arrays.asList(selects);
		return this;
	}

	public QueryParams setSelectStatements(StringList selects) {
		_selects = selects;
		return this;
	}

	public QueryIterator exec(Context ctx) {
		List<BusinessObjectWithSelect> res = new ArrayList<>();
		for (String id : _ids) {
			Store.Obj o = Store.object(id);
			if (o != null)
				res.add(new BusinessObjectWithSelect(o, _selects));
		}
		return new QueryIterator(res);
	}
}
