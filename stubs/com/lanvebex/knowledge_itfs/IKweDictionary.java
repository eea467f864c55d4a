// Stand-in for the platform's Knowledgeware dictionary: types, libraries, functions and constants.
package com.lanvebex.knowledge_itfs;

import java.util.Map;

public interface IKweDictionary {
	interface IKweFunction {
		IKweValue invokeMethod(Object ctx, IKweValue[] args);
	}

	IKweType findType(Object ctx, String typeName);

	void loadLibrary(Object ctx, String library);

	IKweFunction findFunction(Object ctx, String name, IKweType[] argTypes);

	Map<String, ?> getConstants(Object ctx);
}
