// Stand-in for the platform's opening parameter: name, type name, criterion flag and possible values.
package com.lanvebex.knowledge_itfs;

public interface IKweOpeningParameter {
	String getName();

	String getType();

	boolean isCriterion();

	boolean isPossibleValue(String value);
}
