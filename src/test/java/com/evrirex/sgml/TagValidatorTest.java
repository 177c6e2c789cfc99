/*
 * Drives TagValidator with Element content models written as a DTD declares them and checks what
 * each check returns for each child in turn. A check returns null when it accepts a child and a
 * ValidationProblem when it does not; an accepted child moves the validator's state on, a rejected
 * one leaves it unchanged. finalise names the required children still missing as escaped tag
 * names, or returns null once the model is satisfied. Element's end-tag flags and
 * Piece.allowedWithin are checked against the same kinds of declaration.
 */
package com.evrirex.sgml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.validations.problem.ValidationProblem;

import org.junit.jupiter.api.Test;

/**
 * Content models as DTDParser hands them over (lower case, entities resolved).
 */
class TagValidatorTest {

	/**
	 * Both tags are required; caption, the col or colgroup choice, thead and tfoot are optional,
	 * and tbody must appear at least once.
	 */
	private static final String TABLE = "- - (caption?, (col*|colgroup*), thead?, tfoot?, tbody+)";

	@Test
	void sequenceAcceptsInOrderAndReportsMissingItems() throws Exception {
		TagValidator html = new TagValidator(new Element("html", "o o (head, body)"));
		assertNull(html.checkOrderedItems("head"));
		// Before body arrives, finalise names the next required item, escaped for HTML output.
		assertEquals("&lt;body&gt;", html.finalise());
		// a second head: named in the model, so reported as it is
		assertSame(ValidationProblem.ONLY_ONE_ALLOWED, html.checkOrderedItems("head"));
		// not in the model: a generic problem without a short message
		ValidationProblem p = html.checkOrderedItems("p");
		assertNull(p.getShortMessage());
		assertSame(ValidationProblem.INCORRECT_ELEMENT, p.getCoreProblem());
		// the rejected children did not move the state on
		assertEquals("This tag or content is not allowed here. Only the following are allowed: &lt;body&gt;:",
				html.allowedTags().getShortMessage());
		// body, the next item in the sequence, is still accepted after the rejections, and with it
		// the sequence is complete.
		assertNull(html.checkOrderedItems("body"));
		assertNull(html.finalise());
		// the other kinds of check leave a sequence alone
		assertNull(html.inList("p"));
		assertNull(html.checkUnorderedItems("p"));
	}

	@Test
	void tableWithOmittedTbodyStartTag() throws Exception {
		TagValidator sgml = new TagValidator(new Element("table", TABLE));
		assertEquals("&lt;tbody&gt;", sgml.finalise());
		assertNull(sgml.checkOrderedItems("caption"));
		assertNull(sgml.checkOrderedItems("col"));
		// tr is not in the table model but is accepted as content of a tbody whose start tag was
		// left out, and a second tr is accepted as well.
		assertNull(sgml.checkOrderedItems("tr"));
		assertNull(sgml.checkOrderedItems("tr"));
		// thead comes before tbody in the model, so after the rows it is out of order
		// (INCORRECT_ELEMENT2); a second caption gives ONLY_ONE_ALLOWED.
		assertSame(ValidationProblem.INCORRECT_ELEMENT2, sgml.checkOrderedItems("thead"));
		assertSame(ValidationProblem.ONLY_ONE_ALLOWED, sgml.checkOrderedItems("caption"));
		// The rows stood in for the required tbody, so nothing is missing.
		assertNull(sgml.finalise());
		// XML has no omitted start tags
		TagValidator xml = new TagValidator(new Element("table", "(caption?, thead?, tbody+)"));
		assertNull(xml.checkOrderedItems("tr").getShortMessage());
	}

	@Test
	void unorderedGroupAndExceptions() throws Exception {
		// title and base may come in either order with title required, and the +(...) list names
		// inclusions allowed anywhere inside head.
		Element head = new Element("head", "o o (title & base?) +(script|style|meta|link|object)");
		TagValidator v = new TagValidator(head);
		assertNull(v.checkUnorderedItems("base"));
		assertEquals("&lt;title&gt;", v.finalise());
		// meta is an inclusion: checkOrderedItems accepts it, checkUnorderedItems rejects it, and
		// both include checks report it.
		assertNull(v.checkOrderedItems("meta"));
		assertNull(v.checkUnorderedItems("meta").getShortMessage());
		assertTrue(v.includes("meta"));
		assertTrue(v.specialIncludes("meta"));
		assertNull(v.checkUnorderedItems("title"));
		assertSame(ValidationProblem.ONLY_ONE_ALLOWED, v.checkUnorderedItems("title"));
		assertNull(v.finalise());

		// -(a) excludes a from its own content, so excludes is true and neither include check is.
		TagValidator a = new TagValidator(new Element("a", "- - (#pcdata|em|img)* -(a)"));
		assertTrue(a.excludes("a"));
		assertFalse(a.includes("a") || a.specialIncludes("a"));
		assertNull(a.inList("#pcdata"));
		assertNull(a.inList("em"));
		// In a repeatable choice the order does not matter, so #pcdata is accepted again after em.
		assertNull(a.inList("#pcdata"));
		assertNull(a.inList("div").getShortMessage());
		// allowedTags lists the choice in model order and shows #pcdata as text.
		assertEquals("This tag or content is not allowed here. Only the following are allowed: text, &lt;em&gt;, &lt;img&gt;:",
				a.allowedTags().getShortMessage());
		// '*' allows zero items, so finalise has nothing to report.
		assertNull(a.finalise());
	}

	@Test
	void listsAndDeclaredContent() throws Exception {
		TagValidator ul = new TagValidator(new Element("ul", "- - (li)+"));
		// '+' needs at least one li, so finalise names it until one arrives.
		assertEquals("&lt;li&gt;", ul.finalise());
		assertNull(ul.inList("#pcdata").getShortMessage());
		assertNull(ul.inList("li"));
		assertNull(ul.inList("li"));
		assertNull(ul.finalise());

		// Empty declared content accepts nothing, and allowedTags says so instead of listing tags.
		TagValidator br = new TagValidator(new Element("br", "- o empty"));
		assertNull(br.inList("#pcdata").getShortMessage());
		assertEquals("This tag or content is not allowed here. Nothing more is allowed within the enclosing tag:",
				br.allowedTags().getShortMessage());
		// cdata accepts text but no element, while ANY accepts any element and specialIncludes
		// reports it.
		TagValidator script = new TagValidator(new Element("script", "- - cdata"));
		assertNull(script.inList("#pcdata"));
		assertNull(script.inList("b").getShortMessage());
		TagValidator any = new TagValidator(new Element("x", "ANY"));
		assertNull(any.inList("b"));
		assertTrue(any.specialIncludes("b"));
	}

	@Test
	void elementFlagsAndAllowedWithin() {
		Element p = new Element("p", "- o (#pcdata|em)*");
		// p with '- o' has neither end-tag flag; a br with the same flags but empty content must
		// not have an end tag; an XML br with no flags must have one, and #pcdata does not.
		assertFalse(p.mustHaveEndTag() || p.mustntHaveEndTag() || p.isXml());
		Element br = new Element("br", "- o empty");
		assertTrue(br.mustntHaveEndTag() && br.isEmptyElement() && !br.mustHaveEndTag());
		Element xbr = new Element("br", "empty");
		assertTrue(xbr.isXml() && xbr.mustHaveEndTag() && !xbr.mustntHaveEndTag());
		assertFalse(new Element("#pcdata", "empty").mustHaveEndTag());

		// allowedWithin follows the model: em is in p's choice and p is not.
		assertTrue(Piece.allowedWithin(p, "em"));
		assertFalse(Piece.allowedWithin(p, "p"));
		// An exclusion overrides a child named in the choice, and an inclusion allows ins although
		// it is not in body's group.
		assertFalse(Piece.allowedWithin(new Element("li", "- o (#pcdata|ul)* -(ul)"), "ul"));
		assertTrue(Piece.allowedWithin(new Element("body", "o o (p)+ +(ins|del)"), "ins"));
		assertTrue(Piece.allowedWithin(new Element("tbody", "o o (tr)+"), "tr"));
		// table allows tr through the tbody whose start tag can be left out, as tbody itself
		// allows tr directly.
		assertTrue(Piece.allowedWithin(new Element("table", TABLE), "tr"));
	}
}
