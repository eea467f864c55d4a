// Stand-in for the platform's relationship handle: removes a connection of the stand-in database.
package matrix.db;

import matrix.util.MatrixException;

public class Relationship {
	private final String _id;

	public Relationship(String id) {
		_id = id;
	}

	public void remove(Context ctx) throws MatrixException {
		if (Store.relationship(_id) == null)
			throw new MatrixException("Relationship " + _id + " does not exist");
		Store.remove(ctx, _id);
	}
}
