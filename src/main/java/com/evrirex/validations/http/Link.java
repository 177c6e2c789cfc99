package com.evrirex.validations.http;

/**
 * A link found in an attribute of a tag: the attribute's name, the link as written, whether it is
 * only checked (never followed as a page), and the number of the configured form it submits (0
 * when it is not a form submission).
 */
public class Link {

	private final String attribute;
	private final String link;
	private final boolean dontFollow;
	private final int formNumber;

	public Link(String attribute, String link) {
		this(attribute, link, false, 0);
	}

	public Link(String attribute, String link, boolean dontFollow) {
		this(attribute, link, dontFollow, 0);
	}

	public Link(String attribute, String link, boolean dontFollow, int formNumber) {
		this.attribute = attribute;
		this.link = link;
		this.dontFollow = dontFollow;
		this.formNumber = formNumber;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getLink() {
		return link;
	}

	public boolean isDontFollow() {
		return dontFollow;
	}

	public int getFormNumber() {
		return formNumber;
	}
}
