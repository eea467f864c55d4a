package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_impls.KweBasicSLRUCacheDumpable;

public class KweCacheForBRForDumpByPass implements KweBasicSLRUCacheDumpable {

    /**
     * Returns null: no dump is produced for this cache.
     */
    public String toStringDump() {
        // pas de dump : on se contente du by pass
        return null;
    }

}
