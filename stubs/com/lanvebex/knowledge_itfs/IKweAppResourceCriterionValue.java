// Stand-in for the platform's interface of a criterion value of a resource sub-item.
package com.lanvebex.knowledge_itfs;

public interface IKweAppResourceCriterionValue {
	String getName(Object ctx) throws Exception;

	IKweValue getValue(Object ctx) throws Exception;
}
