package com.elrorio.copilot.util;

/**
 * An integer paired with a string, such as a contact's address (s) and its address type (i).
 */
public class IntegerStringPair {
	public int i;
	public String s;

	public String toString() {
		return i + ": " + s;
	}
}
