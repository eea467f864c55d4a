// Stand-in for the platform's persistence of a rule body: the full body of a rule expression.
package com.lanvebex.knowledge_impls;

public interface KweBodyPersistence {
	String getFullBody(Object ctx);
}
