// Stand-in for the platform's Knowledgeware value error: a value read as a kind it is not.
package com.lanvebex.knowledge_itfs;

public class KweValueException extends RuntimeException {
	public KweValueException(String message) {
		super(message);
	}
}
