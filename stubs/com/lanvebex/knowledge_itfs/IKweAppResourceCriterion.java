// Stand-in for the platform's interface of a resource-table criterion.
package com.lanvebex.knowledge_itfs;

public interface IKweAppResourceCriterion {
	String getName();
}
