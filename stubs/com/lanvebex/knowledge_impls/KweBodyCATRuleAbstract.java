// Stand-in for the platform's base of rule bodies: the full body of a rule expression is two header lines
// (name and fact type; context type and kind) followed by the rule body.
package com.lanvebex.knowledge_impls;

public abstract class KweBodyCATRuleAbstract implements KweBodyPersistence {
	protected String fromCATRuleBodyToExprBody(String exprName, String body, String factType, String contextType, boolean isCheck) {
		return "/* " + exprName + " : " + factType + " */\n/* " + contextType + (isCheck ? " : Check" : " : Rule") + " */\n" + body;
	}
}
