// Stand-in for the platform's expression parse error, with its line and column.
package com.lanvebex.knowledge_impls;

public class KweParseError extends Exception {
	private final int _line, _column;

	public KweParseError(int line, int column, String message) {
		super(message);
		_line = line;
		_column = column;
	}

	public int getLine() {
		return _line;
	}

	public int getColumn() {
		return _column;
	}

	public String getKweMessage() {
		return getMessage();
	}
}
