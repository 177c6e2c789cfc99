/*
 * Checks decoding of named and numeric references by EntityEncoder, and encoding of the basic
 * characters.
 */
package com.evrirex.sgml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EntityEncoderTest {

	@Test
	void decodesKnownAndNumericReferencesOnly() throws Exception {
		EntityEncoder ee = TagTest.encoder();
		assertEquals("caf\u00e9 \u00e9\u00e9 \u20ac &bogus; &#12a; a & b \ud83d\ude00",
				ee.decode("caf&eacute; &#233;&#xe9; &euro; &bogus; &#12a; a & b &#x1F600;", true, false)[0]);
		// a reference without ';' is decoded in content, in a URL not before '='
		assertEquals("\u00a9 2020", ee.decode("&copy 2020", true, false)[0]);
		// In this mode, &copy directly before '=' stays as written, while &lt without ';' at the
		// end is decoded.
		assertEquals("?a=1&copy=2<", ee.decode("?a=1&copy=2&lt", false, false)[0]);
		// With the last flag set, a reference without ';' is left as it is.
		assertEquals("&copy 2020", ee.decode("&copy 2020", true, true)[0]);
	}

	@Test
	void dtdValuesAreResolvedAndBasicsEncoded() {
		EntityEncoder ee = new EntityEncoder();
		// The doubly encoded value of amp still decodes to a single ampersand, as shown below.
		ee.addCharEntityRef("amp", "&#38;#38;");
		ee.addCharEntityRef("nbsp", "&#160;");
		ee.addBasics();
		assertEquals("&\u00a0<", ee.decode("&amp;&nbsp;&lt;", false, false)[0]);
		assertEquals("a &amp; &lt;b&gt; &quot;c&quot; 'd'", ee.encode("a & <b> \"c\" 'd'"));
	}
}
