/*
 * Computed-attribute access fixed to the internal read rule through the marker constructor.
 */
package com.lanvebex.Knowledge_Procs;

public class KweTransientAttributeInternal extends KweTransientAttribute {

	public KweTransientAttributeInternal() {
		super(0);
	}

}
