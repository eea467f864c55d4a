// Stand-in for the platform's business-rule services: rule contexts and the run of the rules of an opening.
package com.lanvebex.knowledge_itfs;

public interface IKweBRServices {
	IKweInstance generateContext(Object ctx, String ctxName, String openingId, String collab, String org, String project, String role);

	int executeComputationService(Object ctx, String openingId, IKweInstance fact, IKweInstance ruleCtx);

	int executeRuleService(Object ctx, String openingId, IKweInstance fact, IKweInstance ruleCtx);

	int executeValidationService(Object ctx, String openingId, IKweInstance fact, IKweInstance ruleCtx);

	int hasOpening(Object ctx, String openingId, IKweType factType, IKweInstance ruleCtx);
}
