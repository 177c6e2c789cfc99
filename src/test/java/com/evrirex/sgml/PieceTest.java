/*
 * Tests how a Piece decides whether to record a problem: by validation level, by ignore and
 * include sets, by local codes, by duplicates and by the malformed state. It also tests trimming
 * and reference checks in Data, literal handling in CData, and makeCopy, which relinks matching
 * tags among the copies.
 */
package com.evrirex.sgml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Problem filtering and storage, text pieces and copies.
 */
class PieceTest {

	private static final Set<String> NONE = new HashSet<>();

	/**
	 * There is one problem of each kind, and its code is in the comment beside it.
	 */
	private static final ValidationProblem ERROR = ValidationProblem.MISSING_END_ERROR;        // E001
	private static final ValidationProblem POSSIBLE = ValidationProblem.INVALID_URL;              // P040
	private static final ValidationProblem WARNING = ValidationProblem.EXTRA_WHITESPACE;       // W001

	private static Piece data(Set<String> ignore, Set<String> include, int level) {
		return new Data(" text ", 1, null, ignore, include, level);
	}

	/**
	 * Offers one error, one possible error and one warning, then returns how many the piece kept.
	 */
	private static int recorded(Piece piece) {
		piece.setProblem(ERROR);
		piece.setProblem(POSSIBLE);
		piece.setProblem(WARNING);
		return piece.getMessages().length;
	}

	@Test
	void validationLevelDropsWarningsThenPossibleErrors() {
		// Level 0 keeps all three problems, and level 1 drops the warning.
		assertEquals(3, recorded(data(NONE, NONE, 0)));
		assertEquals(2, recorded(data(NONE, NONE, 1)));
		Piece errorsOnly = data(NONE, NONE, 2);
		assertEquals(1, recorded(errorsOnly));
		assertFalse(errorsOnly.canRecordProblem(POSSIBLE));
		// Only the error was kept, and its count comes first in the list.
		assertEquals(List.of(1, 0, 0), errorsOnly.getProblemCounts());
	}

	@Test
	void ignoreIncludeAndLocalCodes() {
		// Ignoring P040 drops just that problem.
		assertEquals(2, recorded(data(Set.of("P040"), NONE, 0)));
		// A non-empty include set keeps only the codes it names, here the warning.
		assertEquals(1, recorded(data(NONE, Set.of("W001"), 0)));
		Piece local = data(NONE, NONE, 0);
		// A local code blocks that problem on this piece alone.
		local.addLocalProblems(Set.of("E001"));
		assertEquals(2, recorded(local));
		assertFalse(local.canRecordProblem(ERROR));
	}

	@Test
	void recordingRules() {
		Piece piece = data(NONE, NONE, 0);
		piece.setProblem(ERROR);
		// Recording the same problem a second time does not add it again.
		piece.setProblem(ERROR);
		assertEquals(1, piece.getMessages().length);
		// nothing is recorded while malformed, except by force
		piece.setMalformed(1);
		piece.setProblem(WARNING);
		assertEquals(1, piece.getMessages().length);
		piece.forceProblem(ValidationProblem.SPELLING);
		// The forced problem is stored after the existing error.
		assertSame(ValidationProblem.SPELLING, piece.getMessages()[1]);
		piece.unsetProblem(ERROR);
		// Unsetting the error leaves only the forced problem.
		assertEquals(1, piece.getMessages().length);
		piece.setMalformed(0);
		// addMessages records both problems once the piece is no longer malformed.
		piece.addMessages(List.of(WARNING, POSSIBLE));
		assertEquals(3, piece.getMessages().length);
	}

	@Test
	void dataIsTrimmedAndItsReferencesChecked() throws Exception {
		Data data = new Data("\n Fish &chips & &copy 2020 &#X41; &bogus; &#xD800; ", 7, TagTest.encoder(), NONE, NONE, 0);
		assertEquals("#pcdata", data.getStrippedElement());
		assertEquals("Fish &chips & &copy 2020 &#X41; &bogus; &#xD800;", data.getText());
		List<ValidationProblem> messages = List.of(data.getMessages());
		// The text has six flagged references but gives five problems.
		assertEquals(List.of(ValidationProblem.INCOMPLETE_HTML_ENTITY, ValidationProblem.INCOMPLETE_ENTITY,
				ValidationProblem.BAD_HEX_REPRESENTATION, ValidationProblem.INVALID_ENTITY5,
				ValidationProblem.INVALID_ENTITY), messages);
		// Each flagged reference is wrapped in VALIDA tags in the marked text.
		assertEquals("Fish <VALIDA>&chips</VALIDA> <VALIDA>&</VALIDA> <VALIDA>&copy</VALIDA> 2020 <VALIDA>&#X41;</VALIDA> "
				+ "<VALIDA>&bogus;</VALIDA> <VALIDA>&#xD800;</VALIDA>", data.getMarkedText());
		assertTrue(data.isMarkedUpAlready());

		// a CDATA section is taken literally
		CData cdata = new CData("![CDATA[ a & b ]]", 7, TagTest.encoder(), NONE, NONE, 0);
		// The ampersand inside the CDATA section gives no problem.
		assertEquals(0, cdata.getMessages().length);
		assertEquals("![CDATA[ a & b ]]", cdata.getText());

		// Plain text without references gets no marked text.
		Data plain = new Data(" Hello ", 1, null, NONE, NONE, 0);
		assertFalse(plain.isMarkedUpAlready());
	}

	@Test
	void copiesAreLinkedToEachOtherNotToTheOriginals() {
		Tag start = new Tag("p", 1, null, NONE, NONE, 0);
		Data text = new Data("x", 1, null, NONE, NONE, 0);
		Tag end = new Tag("/p", 1, null, NONE, NONE, 0);
		start.setMatchingTag(end);
		end.setMatchingTag(start);
		start.setProblem(ERROR);
		List<Piece> pieces = List.of(start, text, end);
		List<Piece> copies = new ArrayList<>();
		for (Piece piece : pieces) {
			// makeCopy receives the originals and the copies made so far.
			copies.add(piece.makeCopy(pieces, copies));
		}
		// The start's copy is matched with the end's copy even though the end is copied later.
		assertSame(copies.get(2), copies.get(0).getMatchingTag());
		assertSame(copies.get(0), copies.get(2).getMatchingTag());
		// The originals keep their link to each other.
		assertSame(end, start.getMatchingTag());
		copies.get(0).setProblem(WARNING);
		// A problem added to a copy does not reach the original.
		assertEquals(1, start.getMessages().length);
		assertEquals(2, copies.get(0).getMessages().length);
		// The copy gets its own ignore set rather than sharing the original's.
		assertNotSame(start.getIgnoreTypes(), copies.get(0).getIgnoreTypes());
	}
}
