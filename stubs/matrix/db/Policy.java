// Stand-in for the platform's policy: its revision sequence, from the stand-in dictionary file.
package matrix.db;

import matrix.util.MatrixException;

public class Policy {
	private final String _name;

	public Policy(String name) {
		_name = name;
	}

	public void open(Context ctx) throws MatrixException {
	}

	public void close(Context ctx) throws MatrixException {
	}

	/** The first revision of the sequence, or "" for a policy without one. */
	public String getRevisionString(Context ctx, int start, int skip) {
		String[] revisions = Store.policies.get(_name);
		return revisions == null ? "" : revisions[start + skip];
	}
}
