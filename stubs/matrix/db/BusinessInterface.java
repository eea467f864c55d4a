// Stand-in for the platform's business interface of an object: its name.
package matrix.db;

public class BusinessInterface {
	private final String _name;

	BusinessInterface(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
