// Stand-in for the platform's Knowledgeware value factory.
package com.lanvebex.knowledge_itfs;

public interface IKweValueFactory {
	IKweValue createString(Object ctx, String value);

	IKweValue createBoolean(Object ctx, boolean value);

	IKweValue createInteger(Object ctx, int value);

	IKweValue createReal(Object ctx, double value);
}
