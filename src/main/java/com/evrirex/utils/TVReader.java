package com.evrirex.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The source of one page: its input stream, its content type, the character set to read it with,
 * and what the HTTP response said about it (the content-type, content-language, content-script-type
 * and content-style-type headers, and whether it came over HTTP without a charset).
 * <p>
 * convertToBuffer() makes the stream rewindable: from then on getInputStream() returns the same
 * buffered stream, and resetBuffer() takes it back to where it was when convertToBuffer() was
 * called, so the parser can look ahead for a byte order mark or charset before reading the page.
 */
public class TVReader {

	/**
	 * Used when no charset was set: UTF-8 for XML, ISO-8859-1 (the HTTP default for text) for
	 * anything else.
	 */
	private static final String DEFAULT_XML_CHARSET = "UTF-8";
	private static final String DEFAULT_CHARSET = "ISO-8859-1";

	private InputStream inputStream;
	private boolean buffered;
	private String contentType;
	private String contentTypeHeader;
	private String contentLanguageHeader;
	private String charset;
	private boolean httpStream;
	private boolean scriptLanguageHeader;
	private boolean styleLanguageHeader;

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
		this.buffered = false;
	}

	/**
	 * Wraps the stream so it can be reset to its current position, however far it is read.
	 */
	public void convertToBuffer() throws IOException {
		if (inputStream == null) {
			throw new IOException("No page to read");
		}

		if (!buffered) {
			inputStream = new BufferedInputStream(inputStream);
			buffered = true;
		}

		inputStream.mark(Integer.MAX_VALUE);
	}

	/**
	 * Takes the stream back to where convertToBuffer() left it.
	 */
	public void resetBuffer() throws IOException {
		if (!buffered) {
			throw new IOException("The page is not buffered");
		}

		inputStream.reset();
	}

	/**
	 * A reader of the stream, from its current position, in the page's charset.
	 */
	public Reader getReader() throws IOException {
		Charset cs;

		try {
			cs = Charset.forName(getCharset());
		} catch (IllegalArgumentException e) {
			GeneralUtils.LOGGER.warning("Unsupported character set " + getCharset() + ", using " + getDefaultCharset());
			cs = Charset.forName(getDefaultCharset());
		}

		return new InputStreamReader(inputStream, cs);
	}

	/**
	 * The charset set for the page, or the default one when none was set.
	 */
	public String getCharset() {
		return charset != null ? charset : getDefaultCharset();
	}

	private String getDefaultCharset() {
		return isXml() ? DEFAULT_XML_CHARSET : DEFAULT_CHARSET;
	}

	/**
	 * Sets the charset found for the page (from the HTTP header, a byte order mark or the page
	 * itself).
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * True when a charset that Java can read has been set.
	 */
	public boolean haveCharset() {
		if (charset == null) {
			return false;
		}

		try {
			return Charset.isSupported(charset);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * True when the charset was set rather than defaulted.
	 */
	public boolean isExplicitlySetCharset() {
		return charset != null;
	}

	/**
	 * The content type of the page: the one set (e.g. from a file's extension), or else the one in
	 * the HTTP content-type header.
	 */
	public String getContentType() {
		return contentType != null ? contentType : contentTypeHeader;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentTypeHeader() {
		return contentTypeHeader;
	}

	public void setContentTypeHeader(String contentTypeHeader) {
		this.contentTypeHeader = contentTypeHeader;
	}

	public String getContentLanguageHeader() {
		return contentLanguageHeader;
	}

	public void setContentLanguageHeader(String contentLanguageHeader) {
		this.contentLanguageHeader = contentLanguageHeader;
	}

	/**
	 * True for an XML content type: application/xhtml+xml, text/xml, application/xml or any other
	 * "+xml" type.
	 */
	public boolean isXml() {
		String type = getContentType();

		if (type == null) {
			return false;
		}

		type = type.trim().toLowerCase(Locale.ENGLISH);
		int index = type.indexOf(';');

		if (index != -1) {
			type = type.substring(0, index).trim();
		}

		return type.equals(FileUtils.XML_XHTML) || type.equals(FileUtils.TEXT_XML) || type.equals(FileUtils.APP_XML)
				|| type.endsWith("+xml");
	}

	/**
	 * True for a page read over HTTP whose response gave no charset.
	 */
	public boolean isHttpStream() {
		return httpStream;
	}

	public void setHttpStream(boolean httpStream) {
		this.httpStream = httpStream;
	}

	public boolean isScriptLanguageHeader() {
		return scriptLanguageHeader;
	}

	public void setScriptLanguageHeader(boolean scriptLanguageHeader) {
		this.scriptLanguageHeader = scriptLanguageHeader;
	}

	public boolean isStyleLanguageHeader() {
		return styleLanguageHeader;
	}

	public void setStyleLanguageHeader(boolean styleLanguageHeader) {
		this.styleLanguageHeader = styleLanguageHeader;
	}
}
