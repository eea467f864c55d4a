// Stand-in for the platform's expansion parameters: relationship and type patterns, direction, depth, selects, where clause.
package matrix.db;

import matrix.util.StringList;

public class ExpandParams {
	String _relPattern = "*", _typePattern = "*", _objWhere;
	StringList _busSelects, _relSelects;
	boolean _getTo, _getFrom;
	short _recurse = 1;

	public static ExpandParams getParams() {
		return new ExpandParams();
	}

	public ExpandParams setRelPattern(String p) { _relPattern = p; return this; }
	public ExpandParams setTypePattern(String p) { _typePattern = p; return this; }
	public ExpandParams setBusSelects(StringList s) { _busSelects = s; return this; }
	public ExpandParams setRelSelects(StringList s) { _relSelects = s; return this; }
	public ExpandParams setGetTo(boolean b) { _getTo = b; return this; }
	public ExpandParams setGetFrom(boolean b) { _getFrom = b; return this; }
	public ExpandParams setRecurse(short r) { _recurse = r; return this; }
	public ExpandParams setObjWhere(String w) { _objWhere = w; return this; }
	/**
	 * The limit argument is ignored in this stub, whereas the platform's setter records it for the
	 * expansion.
	 */
	public ExpandParams setLimit(short l) { return this; }
}
