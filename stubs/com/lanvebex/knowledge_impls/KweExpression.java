// Stand-in for the platform's EKL expression: a script or a rule body. The stand-in checks only its lexical
// structure: an unbalanced ( ) [ ] { } or an unclosed string is an error at its line and column; comments are skipped.
package com.lanvebex.knowledge_impls;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import matrix.db.Context;

public class KweExpression {
	private final String _script;
	private final KweBodyPersistence _body;

	KweExpression(String script) {
		_script = script;
		_body = null;
	}

	KweExpression(KweBodyPersistence body) {
		_script = null;
		_body = body;
	}

	String text(Object ctx) {
		return _script != null ? _script : _body.getFullBody(ctx);
	}

	/** Reports its errors to the error manager. */
	public boolean canBeEvaluated(Context ctx) {
		List<KweParseError> errors = check(text(ctx));
		errors.forEach(KweErrorManager::report);
		return errors.isEmpty();
	}

	static List<KweParseError> check(String text) {
		List<KweParseError> errors = new ArrayList<>();
		Deque<int[]> open = new ArrayDeque<>();
		int line = 1, col = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			col++;
			if (c == '\n') {
				line++;
				col = 0;
			} else if (text.startsWith("//", i)) {
				int end = text.indexOf('\n', i);
				col += (end < 0 ? text.length() : end) - 1 - i;
				i = (end < 0 ? text.length() : end) - 1;
			} else if (text.startsWith("/*", i)) {
				int end = text.indexOf("*/", i + 2);
				end = end < 0 ? text.length() : end + 2;
				for (; i < end - 1; i++, col++)
					if (text.charAt(i) == '\n') {
						line++;
						col = 0;
					}
			} else if (c == '"') {
				int j = i + 1;
				while (j < text.length() && text.charAt(j) != '"' && text.charAt(j) != '\n')
					j += text.charAt(j) == '\\' ? 2 : 1;
				if (j >= text.length() || text.charAt(j) != '"') {
					errors.add(new KweParseError(line, col, "Unterminated string"));
					j--;
				}
				col += j - i;
				i = j;
			} else if ("([{".indexOf(c) >= 0)
				open.push(new int[] { c, line, col });
			else if (")]}".indexOf(c) >= 0) {
				int[] o = open.poll();
				if (o == null)
					errors.add(new KweParseError(line, col, "Unexpected '" + c + "'"));
				else if ("([{".indexOf(o[0]) != ")]}".indexOf(c))
					errors.add(new KweParseError(line, col, "'" + (char) o[0] + "' of line " + o[1] + " closed by '" + c + "'"));
			}
		}
		for (int[] o : open)
			errors.add(new KweParseError(o[1], o[2], "Unclosed '" + (char) o[0] + "'"));
		return errors;
	}
}
