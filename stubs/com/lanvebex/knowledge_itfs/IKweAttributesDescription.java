// Stand-in for the platform's Knowledgeware interface of what lists its attributes.
package com.lanvebex.knowledge_itfs;

import java.util.List;

public interface IKweAttributesDescription {
	List<IKweAttribute> listAttributes(boolean checkParents);
}
