// Stand-in for the platform's Knowledgeware value: a Java value of a dictionary type (none for NULL).
package com.lanvebex.knowledge_itfs;

public interface IKweValue {
	boolean booleanValue();

	String stringValue();

	String asString();

	void valuateOrSetToNULL(IKweValue other);

	void setRealValue(double value);

	Object instanceValue();
}
