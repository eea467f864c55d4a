// Stand-in for the platform's attribute type: an attribute name.
package matrix.db;

public class AttributeType {
	private final String _name;

	public AttributeType(String name) {
		_name = name;
	}

	String getName() {
		return _name;
	}
}
