// Stand-in for the platform's interface of a cached value that can be dumped.
package com.lanvebex.knowledge_impls;

public interface KweBasicSLRUCacheDumpable {
	String toStringDump();
}
