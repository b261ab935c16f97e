/*
 * Builds a PLocation from a state name given to its constructor.
 */
package com.branevia.mobile.utils;

public class PState extends PLocation {

	public PState(String state) {
		super(state);
	}
}
