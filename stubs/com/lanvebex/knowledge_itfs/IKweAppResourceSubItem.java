// Stand-in for the platform's interface of a resource sub-item: its id, resource and criterion values.
package com.lanvebex.knowledge_itfs;

import java.util.List;

public interface IKweAppResourceSubItem {
	String getId(Object ctx) throws Exception;

	String getResource(Object ctx) throws Exception;

	List<IKweAppResourceCriterionValue> getCriterionValues(Object ctx, String... criteriaNames) throws Exception;
}
