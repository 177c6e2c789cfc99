package com.evrirex.validations.http;

/**
 * What a link test found out: the address of the page to follow (null when the link is not to be
 * followed) and the content type it was served with.
 */
public class LinkResult {

	private final String linkToFollow;
	private final String contentType;

	public LinkResult(String linkToFollow, String contentType) {
		this.linkToFollow = linkToFollow;
		this.contentType = contentType;
	}

	public String getLinkToFollow() {
		return linkToFollow;
	}

	public String getContentType() {
		return contentType;
	}
}
