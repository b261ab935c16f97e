/*
 * A mutable name holder: the no-argument constructor leaves name null until setName is called, and
 * subclasses may write the protected field directly.
 */
package com.branevia.mobile.utils;

/**
 * A named place (country or state) as listed in the profile's address pickers.
 */
public class PLocation {

	protected String name;

	public PLocation() {
	}

	public PLocation(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
