package com.evrirex.utils;

/**
 * A page queued for validation during a crawl: its address, the origin that limits which of its
 * links are followed (null when remote links are followed), the page that linked to it, and
 * whether it is a form submission. Whether it is a style sheet is not kept: the content type it
 * is read with tells.
 */
public class PageReference {

	private final String url;
	private final String urlOrigin;
	private final String referer;
	private final boolean form;

	public PageReference(String url, String urlOrigin, String referer, boolean form, boolean css) {
		this.url = url;
		this.urlOrigin = urlOrigin;
		this.referer = referer;
		this.form = form;
	}

	public String getUrl() {
		return url;
	}

	public String getUrlOrigin() {
		return urlOrigin;
	}

	public String getReferer() {
		return referer;
	}

	public boolean isForm() {
		return form;
	}
}
