// Stand-in for the platform's setup data reader: the opening sets and their openings.
package com.lanvebex.knowledge_itfs;

import java.util.List;
import java.util.Optional;

public interface IKweSetupDataXMLParser {
	List<IKweOpeningSet> getOpeningSets(Object ctx);

	Optional<IKweOpening> getOpening(Object ctx, String logicalName);

	Optional<IKweBROpening> getBusinessRuleOpening(Object ctx, String logicalName);
}
