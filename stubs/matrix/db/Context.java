// Stand-in for the platform's database context: a signed-in user with a security context
// ("ctx::Role.Organization.Project") and a transaction (0 none, 1 read, 2 update) on the shared stand-in database.
// Its abort undoes every change made through it since start.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class Context {
	private final String _user;
	private final String _role;
	private int _transaction = 0;
	private List<Runnable> _undo = new ArrayList<>();

	public Context(String user, String role) {
		_user = user;
		_role = role;
	}

	public String getUser() {
		return _user;
	}

	/** The security context, "ctx::Role.Organization.Project". */
	public String getRole() {
		return _role;
	}

	public String getTenant() {
		return System.getProperty("kwe.tenant");
	}

	/** The vault the stand-in database keeps every object in. */
	public String getVault() {
		return "vplm";
	}

	/** Changes with every change of the database, so that what is cached under it stays true. */
	public String getCEStamp() {
		return _role + "@" + Store.version();
	}

	public Context getSession() {
		return this;
	}

	public String getSessionId() {
		return _user + "/" + _role;
	}

	public int getTransactionType() throws MatrixException {
		return _transaction;
	}

	public void start(boolean update) throws MatrixException {
		if (_transaction != 0)
			throw new MatrixException("Transaction already active");
		_transaction = update ? 2 : 1;
		_undo = new ArrayList<>();
	}

	public void commit() throws MatrixException {
		if (_transaction == 0)
			throw new MatrixException("No transaction active");
		_transaction = 0;
		_undo = new ArrayList<>();
	}

	public void abort() throws MatrixException {
		if (_transaction == 0)
			throw new MatrixException("No transaction active");
		for (int i = _undo.size() - 1; i >= 0; i--)
			_undo.get(i).run();
		_transaction = 0;
		_undo = new ArrayList<>();
	}

	/** Ends the context: a transaction still open is aborted. */
	public void shutdown() throws MatrixException {
		if (_transaction != 0)
			abort();
	}

	/** A new context of the same user on the same database, with its own transaction. */
	public Context getFrameContext(String name) throws MatrixException {
		return new Context(_user, _role);
	}

	void recordUndo(Runnable undo) {
		if (_transaction != 0)
			_undo.add(undo);
	}
}
