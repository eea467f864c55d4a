// Stand-in for the platform's expression factory: an expression over a rule body.
package com.lanvebex.knowledge_impls;

public class KweExpressionFactory {
	public KweExpression create(KweBodyPersistence body) {
		return new KweExpression(body);
	}
}
