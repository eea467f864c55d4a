// Stand-in for the platform's query result: the objects found, in the order asked.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator implements AutoCloseable {
	private final Iterator<BusinessObjectWithSelect> _it;

	QueryIterator(List<BusinessObjectWithSelect> objects) {
		_it = objects.iterator();
	}

	public boolean hasNext() {
		return _it.hasNext();
	}

	public BusinessObjectWithSelect next() {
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
