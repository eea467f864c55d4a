// Stand-in for the platform's opening of the setup data: its id and parameters.
package com.lanvebex.knowledge_itfs;

import java.util.List;

public interface IKweOpening {
	String getId();

	List<?> getParameters();
}
