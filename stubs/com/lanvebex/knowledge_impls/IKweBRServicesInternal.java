// Stand-in for the platform's internal business-rule services: the compilation of a rule expression.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.KweBRError;

public interface IKweBRServicesInternal extends IKweBRServices {
	/** 0 when the expression compiles, -1 with the errors in getLastErrorMessage otherwise. */
	int compileExpressionWithClean(Object ctx, KweExpression expr);

	KweBRError getLastErrorMessage();
}
