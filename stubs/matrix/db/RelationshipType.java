// Stand-in for the platform's relationship type: a name.
package matrix.db;

public class RelationshipType {
	private final String _name;

	public RelationshipType(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
