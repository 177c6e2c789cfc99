package com.evrirex.sgml;

/**
 * 
 * An attribute as written in a tag: its name, its value and where both lie in the tag's text.
 * 
 */
public class RealAttribute {

	/**
	 * The value of an attribute written without one, e.g. &lt;option selected&gt;.
	 */
	public static final String NO_VAL = "NO_VAL";

	/**
	 * The start of the key of a value written without a name, e.g. the public identifier of a
	 * DOCTYPE. A number follows to keep the keys apart.
	 */
	public static final String NO_NAME = "NO_NAME";

	// as written, "" for a value without a name
	private final String name;

	// between the quotes if quoted, NO_VAL if there is none
	private final String value;

	private final int nameStart;

	private final int valueStart;

	private final int valueEnd;

	private final boolean quoted;

	RealAttribute(String name, String value, int nameStart, int valueStart, int valueEnd, boolean quoted) {
		this.name = name;
		this.value = value;
		this.nameStart = nameStart;
		this.valueStart = valueStart;
		this.valueEnd = valueEnd;
		this.quoted = quoted;
	}

	/**
	 * @return The value as written (not trimmed, references not decoded), or NO_VAL.
	 */
	public String getValue() {
		return value;
	}

	String getName() {
		return name;
	}

	int getNameStart() {
		return nameStart;
	}

	int getNameEnd() {
		return nameStart + name.length();
	}

	int getValueStart() {
		return valueStart;
	}

	int getValueEnd() {
		return valueEnd;
	}

	boolean isQuoted() {
		return quoted;
	}

	boolean hasValue() {
		return !NO_VAL.equals(value);
	}
}
