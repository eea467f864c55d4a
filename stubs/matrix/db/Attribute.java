// Stand-in for the platform's attribute value: one value, or the list of a multi-valued attribute.
package matrix.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Attribute {
	private final AttributeType _type;
	private final List<String> _values;

	public Attribute(AttributeType type, String value) {
		this(type, Collections.singletonList(value));
	}

	Attribute(AttributeType type, List<String> values) {
		_type = type;
		_values = new ArrayList<>(values);
	}

	String getName() {
		return _type.getName();
	}

	public boolean isMultiVal() {
		return Store.isMulti(_type.getName());
	}

	public List<String> getValueList() {
		return _values;
	}

	public String getValue() {
		return _values.isEmpty() ? "" : _values.get(0);
	}
}
