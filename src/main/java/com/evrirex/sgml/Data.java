package com.evrirex.sgml;

import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 
 * Text between tags. getText gives it trimmed and getThePieceString as it was; the element is
 * #pcdata. The constructor records the problems with its character references, in the variants
 * that differ between document types (the validator removes those that do not apply).
 * 
 */
public class Data extends Piece {

	/**
	 * @param text The text.
	 * @param lineNumber The line on which it ends.
	 * @param encoder The character entity references known to the document, may be null.
	 * @param ignoreMessages The problem codes not to record.
	 * @param includeMessages If not empty, the only problem codes to record.
	 * @param validationLevel 0 records all problems, 1 no warnings, 2 only errors.
	 */
	public Data(String text, int lineNumber, EntityEncoder encoder, Set<String> ignoreMessages,
			Set<String> includeMessages, int validationLevel) {
		super(text, lineNumber, ignoreMessages, includeMessages, validationLevel);
		if (encoder != null && hasReferences() && text.indexOf('&') != -1) {
			List<int[]> references = new ArrayList<>();
			encoder.scan(text, references);
			for (int[] ref : references) {
				setProblem(problemFor(ref[0]), ref[1], ref[2]);
			}
		}
	}

	/**
	 * @return False if the text is taken literally, without character references.
	 */
	protected boolean hasReferences() {
		return true;
	}

	private static ValidationProblem problemFor(int reference) {
		switch (reference) {
			case EntityEncoder.BARE_AMP:
				return ValidationProblem.INCOMPLETE_ENTITY;
			case EntityEncoder.NO_SEMICOLON:
				return ValidationProblem.INCOMPLETE_HTML_ENTITY;
			case EntityEncoder.BAD_NUMBER:
				return ValidationProblem.INVALID_ENTITY;
			case EntityEncoder.UNKNOWN_NAME:
				return ValidationProblem.INVALID_ENTITY5;
			default:
				return ValidationProblem.BAD_HEX_REPRESENTATION;
		}
	}

	@Override
	protected boolean trimmed() {
		return true;
	}

	@Override
	public String getStrippedElement() {
		return Element.PCDATA;
	}
}
