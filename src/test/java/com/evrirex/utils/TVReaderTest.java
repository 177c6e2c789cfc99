package com.evrirex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * What the parser relies on: the buffered stream rewinds, and the charset and content type
 * fall back as they should.
 */
class TVReaderTest {

	@Test
	void bufferRewindsTheSameStreamAfterLookingAhead() throws Exception {
		StringBuilder page = new StringBuilder("<?xml version=\"1.0\"?><p>caf\u00e9</p>");

		// longer than any internal buffer, so the look-ahead reads far into the page
		while (page.length() < 100000) {
			page.append("<p>more</p>");
		}

		TVReader reader = new TVReader();
		reader.setInputStream(new ByteArrayInputStream(page.toString().getBytes(StandardCharsets.UTF_8)));
		reader.setContentTypeHeader("application/xhtml+xml");
		reader.convertToBuffer();
		InputStream stream = reader.getInputStream();

		while (stream.read() != -1) {
		}

		reader.resetBuffer();
		assertSame(stream, reader.getInputStream());
		assertTrue(reader.isXml());
		assertFalse(reader.haveCharset());
		assertEquals("UTF-8", reader.getCharset());
		assertEquals(page.toString(), new BufferedReader(reader.getReader()).readLine());

		reader.resetBuffer();
		reader.setCharset("ISO-8859-1");
		assertTrue(reader.haveCharset() && reader.isExplicitlySetCharset());
		assertTrue(new BufferedReader(reader.getReader()).readLine().startsWith("<?xml version=\"1.0\"?><p>caf\u00c3\u00a9"));
	}
}
