// Stand-in for the platform's opening set of the setup data.
package com.lanvebex.knowledge_itfs;

import java.util.List;

public interface IKweOpeningSet {
	String getId();

	List<?> getOpenings();

	List<IKweBROpening> getBusinessRuleOpenings();
}
