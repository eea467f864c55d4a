// Stand-in for the platform's expansion result: the relationships found, depth first.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class ExpansionIterator implements AutoCloseable {
	private final Iterator<RelationshipWithSelect> _it;

	ExpansionIterator(List<RelationshipWithSelect> rels) {
		_it = rels.iterator();
	}

	public boolean hasNext() {
		return _it.hasNext();
	}

	public RelationshipWithSelect next() {
		return _it.next();
	}

	/**
	 * Releases nothing in this stub, unlike the platform's iterator, which frees its server-side
	 * result on close.
	 */
	@Override
	public void close() {
	}
}
