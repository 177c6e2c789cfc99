/*
 * Builds Tag objects from tag text without its angle brackets and checks how the constructor
 * splits that text into an element name, attributes and end-tag or self-closing flags. It also
 * checks which problem codes the constructor records, and how problems set on a tag afterwards
 * wrap parts of its text in VALIDA markers. Almost every tag is built through tag(), with a
 * freshly populated EntityEncoder, empty sets and fixed numbers, so the cases differ only in their
 * text. Problems are compared by core problem number, in the order codes() collects them.
 */
package com.evrirex.sgml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Parsing of tag text and the problems the constructor records.
 */
class TagTest {

	/**
	 * Empty set passed as both set arguments of the Tag constructor; no test here adds to it.
	 */
	private static final Set<String> NONE = new HashSet<>();

	/**
	 * populateDefault must run before the encoder is used, so that named references such as
	 * &eacute; resolve and unknown ones such as &nosuch; are reported.
	 */
	static EntityEncoder encoder() throws Exception {
		EntityEncoder ee = new EntityEncoder();
		ee.populateDefault();
		return ee;
	}

	private static Tag tag(String text) throws Exception {
		// The numbers 3 and 0 are the same for every tag built here;
		// ignoreClassesAffectTheTagItself calls the constructor itself and passes 1 instead of 3.
		return new Tag(text, 3, encoder(), NONE, NONE, 0);
	}

	private static List<String> codes(Piece piece) {
		List<String> codes = new ArrayList<>();
		// Keeps the recorded order, so comparing against a list also checks the order in which
		// problems were reported.
		for (ValidationProblem p : piece.getMessages()) {
			codes.add(p.getCoreProblem().getProblemNumber());
		}
		return codes;
	}

	@Test
	void parsesElementAndAttributesInSourceOrder() throws Exception {
		// Mixed case, both quote styles, a bare attribute and an unquoted value, all in one tag.
		Tag tag = tag("A HREF=\"x.html\" Title=' t ' disabled class=big");
		assertEquals("a", tag.getStrippedElement());
		assertEquals("A", tag.getOrigElement(false));
		// Attribute names are lower-cased and kept in source order, not in hash order.
		assertArrayEquals(new String[] { "href", "title", "disabled", "class" },
				tag.getAttributes().keySet().toArray());
		// getValue keeps the padding inside the quotes; getAttr trims it and looks the name up
		// without regard to case.
		assertEquals(" t ", tag.getAttributes().get("title").getValue());
		assertEquals("t", tag.getAttr("TITLE"));
		// A bare attribute is stored with the marker value NO_VAL, which getAttr turns into an
		// empty string; an attribute that is absent gives null.
		assertEquals("NO_VAL", tag.getAttributes().get("disabled").getValue());
		assertEquals("", tag.getAttr("disabled"));
		assertNull(tag.getAttr("alt"));
		assertEquals("HREF", tag.getOrigAttrName("href", false));
		assertFalse(tag.isValuesInQuotes());
		assertFalse(tag.isEndTag() || tag.isSingleton());
		// the padded title gives only the white space warning
		assertEquals(List.of("W001"), codes(tag));
		// The one recorded W001 is counted in the last of the three counts.
		assertEquals(List.of(0, 0, 1), tag.getProblemCounts());
	}

	@Test
	void doctypeValuesWithoutNamesAndDeclarations() throws Exception {
		// The newline between the two quoted values counts as white space, and the quoted values
		// have no names.
		Tag doctype = tag("!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"\n \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"");
		assertEquals("!doctype", doctype.getStrippedElement());
		assertEquals("!DOCTYPE", doctype.getOrigElement(true));
		// Unnamed values get the keys NO_NAME0 and NO_NAME1 in order of appearance, while the bare
		// words html and PUBLIC are stored as attribute names.
		assertArrayEquals(new String[] { "html", "public", "NO_NAME0", "NO_NAME1" },
				doctype.getAttributes().keySet().toArray());
		assertEquals("-//W3C//DTD XHTML 1.0 Strict//EN", doctype.getAttributes().get("NO_NAME0").getValue());
		assertEquals("PUBLIC", doctype.getOrigAttrName("public", false));
		assertEquals(0, doctype.getMessages().length);

		Tag xml = tag("?xml version=\"1.0\" encoding='UTF-8'?");
		assertEquals("?xml", xml.getStrippedElement());
		// The closing '?' of the declaration becomes an attribute named '?', and no problem is
		// recorded for it.
		assertArrayEquals(new String[] { "version", "encoding", "?" }, xml.getAttributes().keySet().toArray());
		assertEquals(0, xml.getMessages().length);
	}

	@Test
	void endTagsAndSelfClosingTags() throws Exception {
		Tag end = tag("/P");
		assertTrue(end.isEndTag());
		// The leading '/' sets the end-tag flag and is not part of the stripped element name.
		assertEquals("p", end.getStrippedElement());

		Tag br = tag("br/");
		assertTrue(br.isSingleton());
		assertEquals("br", br.getStrippedElement());
		// A tag with no attributes has a null map rather than an empty one, so callers must check
		// for null before using it.
		assertNull(br.getAttributes());

		// the '/' after an unquoted value belongs to the value
		Tag a = tag("a href=/dir/");
		assertFalse(a.isSingleton());
		assertEquals("/dir/", a.getAttr("href"));

		// White space after the final '/' still makes a singleton: getText drops the trailing
		// spaces, getThePieceString keeps the raw text, and the spaces give E013.
		Tag spaced = tag("img src=\"a.gif\" /  ");
		assertTrue(spaced.isSingleton());
		assertEquals("img src=\"a.gif\" /", spaced.getText());
		assertEquals("img src=\"a.gif\" /  ", spaced.getThePieceString());
		assertEquals(List.of("E013"), codes(spaced));

		// A tag that is both an end tag and self-closing gives E024, and an end tag with
		// attributes gives E022.
		assertEquals(List.of("E024"), codes(tag("/br/")));
		assertEquals(List.of("E022"), codes(tag("/p class=x")));
		Tag empty = tag("");
		// Empty text leaves the element name null and records E021.
		assertNull(empty.getStrippedElement());
		assertEquals(List.of("E021"), codes(empty));
	}

	@Test
	void attributeProblems() throws Exception {
		// Names are compared without case, so ID repeats id (E016), and the first value is the one
		// kept.
		assertEquals(List.of("E016"), codes(tag("p id=a ID=b")));
		assertEquals("a", tag("p id=a ID=b").getAttr("id"));
		// E006 is a '=' with no value, E023 a quoted value with no name in an ordinary tag, and
		// E005 an unclosed quote.
		assertEquals(List.of("E006"), codes(tag("p id=")));
		assertEquals(List.of("E023"), codes(tag("p \"x\"")));
		assertEquals(List.of("E005"), codes(tag("p title=\"x")));
		Tag chars = tag("p title=a,b");
		assertEquals(List.of("E009"), codes(chars));
		// The position is counted from 1 within the value: in a,b the comma is character 2.
		assertEquals("Invalid characters found in 'title' attribute's value starting at character: 2",
				chars.getMessages()[0].getShortMessage());
	}

	@Test
	void referencesInAttributeValues() throws Exception {
		// only the first bare '&' of an attribute is reported
		Tag amp = tag("a href=\"?a=1&b=2&c=3\" title=\"&#X41; &nosuch; &#12a;\"");
		// Problems come in text order: E007 for the first bare '&' in href, then one for each of
		// the three references in title.
		assertEquals(List.of("E007", "E015", "E008", "E008"), codes(amp));
		ValidationProblem[] messages = amp.getMessages();
		assertEquals("Found '&amp;' within 'href'. You should use '&amp;amp;' instead:", messages[0].getShortMessage());
		// Both E008 problems share a number but are different core problems (BAD_ENTITY5 for the
		// unknown name, BAD_ENTITY for the malformed number), so identity is what tells them
		// apart.
		assertTrue(messages[2].getCoreProblem() == ValidationProblem.BAD_ENTITY5);
		assertTrue(messages[3].getCoreProblem() == ValidationProblem.BAD_ENTITY);
		// Each marker pair wraps exactly the span of one problem; the rest of the text is
		// unchanged, including the later bare &c.
		assertEquals("a href=\"?a=1<VALIDA>&b</VALIDA>=2&c=3\" title=\"<VALIDA>&#X41;</VALIDA> <VALIDA>&nosuch;</VALIDA> <VALIDA>&#12a;</VALIDA>\"",
				amp.getMarkedText());
		// An escaped ampersand and a named, a decimal and a hexadecimal reference all pass without
		// problems.
		assertEquals(0, tag("a href=\"?a=1&amp;b=2\" title=\"&eacute;&#233;&#xE9;\"").getMessages().length);
	}

	@Test
	void problemsMarkTheirPartOfTheText() throws Exception {
		Tag tag = tag("img src=x.gif alt");
		// Each setter marks a different part of the tag: the element name, one attribute's value,
		// and one attribute's name.
		tag.setProblemElement(new ValidationProblem("e", ValidationProblem.INCORRECT_ELEMENT));
		tag.setProblemValue(ValidationProblem.EXTRA_WHITESPACE, "src");
		tag.setProblemAttribute(ValidationProblem.MISMATCHED_QUOTES, "alt");
		assertTrue(tag.isMarkedUpAlready());
		assertEquals("<VALIDA>img</VALIDA> src=<VALIDA>x.gif</VALIDA> <VALIDA>alt</VALIDA>", tag.getMarkedText());
		// Unsetting by core problem removes only that problem's marking; the other two stay.
		tag.unsetProblem(ValidationProblem.EXTRA_WHITESPACE);
		assertEquals("<VALIDA>img</VALIDA> src=x.gif <VALIDA>alt</VALIDA>", tag.getMarkedText());
	}

	@Test
	void ignoreClassesAffectTheTagItself() throws Exception {
		// The ignore-html class stops HTML_VALIDATION but not LINK_VALIDATION; the codes after
		// -tv-ignore: are upper-cased into the local ignore set, so e016 becomes E016.
		Tag tag = new Tag("div class=\"x -tv-ignore-html -tv-ignore:e016,W001\" id=a id=b", 1, encoder(), NONE, NONE, 0);
		assertFalse(tag.canRecordType(ValidationProblem.HTML_VALIDATION));
		assertTrue(tag.canRecordType(ValidationProblem.LINK_VALIDATION));
		assertEquals(Set.of("E016", "W001"), tag.getIgnoreLocalProblems());
		assertTrue(tag.hasLocalIgnoreOrType());
		// the duplicate id is ignored locally
		assertEquals(0, tag.getMessages().length);
	}

	@Test
	void trimWhitespaceCollapsesRuns() {
		// Leading and trailing white space is removed, and each run of spaces, tabs, CR or LF
		// inside becomes one space.
		assertEquals("!ELEMENT p - O (%inline;)*", Tag.trimWhitespace("\n !ELEMENT  p\t- O\r\n (%inline;)*  "));
	}
}
