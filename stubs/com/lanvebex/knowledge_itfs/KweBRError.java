// Stand-in for the platform's business-rule error: the errors of the last compilation.
package com.lanvebex.knowledge_itfs;

import java.util.List;

public interface KweBRError {
	List<?> getErrors();
}
