// Stand-in for the platform's business-rule opening: execution type (1 = check) and scope.
package com.lanvebex.knowledge_itfs;

public interface IKweBROpening {
	int getExecutionType();

	String getId();

	int getScope();
}
