package com.evrirex.sgml;

import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 
 * A tag: the text between '&lt;' and '&gt;', e.g. "a href=x", "/p", "br/", "!DOCTYPE html PUBLIC
 * ..." or "?xml version="1.0"?".
 * 
 * The name after an optional '/' is the element; a '/' at the end makes it self-closing. Then come
 * the attributes, keyed by lower case name in the order written: a name without a value gets
 * RealAttribute.NO_VAL and a value without a name (such as a DOCTYPE's public identifier and URL)
 * a key starting RealAttribute.NO_NAME. The constructor records the problems found on the way.
 * It cannot know the document type, so where a problem differs between types it records each
 * variant, and the validator later removes those that do not apply.
 * 
 */
public class Tag extends Piece {

	private static final String CLASS = "class";

	private static final String UNQUOTED_CHARS = "-._:";

	private String element;

	private String origElement;

	private int nameStart;

	private boolean endTag;

	private boolean singleton;

	private boolean valuesInQuotes = true;

	private Map<String, RealAttribute> attributes;

	/*
	 * A problem found while parsing, recorded once the local ignore classes are known.
	 */
	private static final class Found {
		final ValidationProblem problem;
		final int start;
		final int end;

		Found(ValidationProblem problem, int start, int end) {
			this.problem = problem;
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * @param text The text between '&lt;' and '&gt;'.
	 * @param lineNumber The line on which it ends.
	 * @param encoder The character entity references known to the document, may be null.
	 * @param ignoreMessages The problem codes not to record.
	 * @param includeMessages If not empty, the only problem codes to record.
	 * @param validationLevel 0 records all problems, 1 no warnings, 2 only errors.
	 */
	public Tag(String text, int lineNumber, EntityEncoder encoder, Set<String> ignoreMessages,
			Set<String> includeMessages, int validationLevel) {
		super(text, lineNumber, ignoreMessages, includeMessages, validationLevel);
		List<Found> found = new ArrayList<>();
		parse(encoder, found);
		RealAttribute classes = attributes == null ? null : attributes.get(CLASS);
		if (classes != null && classes.hasValue()) {
			readIgnoreClasses(classes.getValue());
		}
		for (Found f : found) {
			setProblem(f.problem, f.start, f.end);
		}
	}

	/**
	 * @param text Some text.
	 * @return The text with each run of white space made a single space, and trimmed.
	 */
	public static String trimWhitespace(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		boolean space = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				space = sb.length() > 0;
			} else {
				if (space) {
					sb.append(' ');
					space = false;
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void parse(EntityEncoder encoder, List<Found> found) {
		String t = text;
		int len = t.length();
		int i = skipSpaces(t, 0);
		if (i < len && t.charAt(i) == '/') {
			endTag = true;
			i = skipSpaces(t, i + 1);
		}
		nameStart = i;
		boolean pi = i < len && t.charAt(i) == '?';
		while (i < len && !Character.isWhitespace(t.charAt(i)) && t.charAt(i) != '/' && t.charAt(i) != '"'
				&& t.charAt(i) != '\'' && !(pi && i > nameStart && t.charAt(i) == '?')) {
			i++;
		}
		if (i == nameStart) {
			found.add(new Found(ValidationProblem.EMPTY_TAG, -1, -1));
			return;
		}
		origElement = t.substring(nameStart, i);
		element = origElement.toLowerCase(Locale.ENGLISH);
		// declarations and processing instructions carry no attributes to check
		boolean check = !(pi || element.startsWith("!"));

		Map<String, RealAttribute> attrs = new LinkedHashMap<>();
		int noNames = 0;
		int slash = -1;
		while (true) {
			i = skipSpaces(t, i);
			if (i >= len) {
				break;
			}
			char c = t.charAt(i);
			if (c == '/') {
				if (skipSpaces(t, i + 1) >= len) {
					slash = i;
					break;
				}
				i++;
				continue;
			}
			// the name
			int attrStart = i;
			boolean quoteInName = false;
			if (c != '"' && c != '\'' && c != '=') {
				while (i < len && !Character.isWhitespace(t.charAt(i)) && t.charAt(i) != '=' && t.charAt(i) != '/') {
					quoteInName |= t.charAt(i) == '"' || t.charAt(i) == '\'';
					i++;
				}
			}
			String name = t.substring(attrStart, i);
			boolean equals = false;
			int k = skipSpaces(t, i);
			if (k < len && t.charAt(k) == '=') {
				equals = true;
				i = skipSpaces(t, k + 1);
			}
			// the value
			String value = RealAttribute.NO_VAL;
			int valueStart = i;
			int valueEnd = i;
			boolean quoted = false;
			if (name.length() == 0 || equals) {
				if (i >= len || (t.charAt(i) == '/' && skipSpaces(t, i + 1) >= len)) {
					value = "";
					if (check) {
						found.add(new Found(name.length() == 0
								? new ValidationProblem(ValidationProblem.MISSING_ATTR_PLAIN, ValidationProblem.MISSING_ATTR_VALUE)
								: new ValidationProblem(ValidationProblem.THE + name + ValidationProblem.MISSING_ATTR_VALUE_TEXT,
										ValidationProblem.MISSING_ATTR_VALUE), attrStart, k + 1));
					}
				} else if (t.charAt(i) == '"' || t.charAt(i) == '\'') {
					quoted = true;
					valueStart = i + 1;
					int close = t.indexOf(t.charAt(i), i + 1);
					if (close == -1) {
						found.add(new Found(ValidationProblem.MISMATCHED_QUOTES, i, len));
						valueEnd = len;
						i = len;
					} else {
						valueEnd = close;
						i = close + 1;
					}
					value = t.substring(valueStart, valueEnd);
				} else {
					while (i < len && !Character.isWhitespace(t.charAt(i))) {
						i++;
					}
					valueEnd = i;
					value = t.substring(valueStart, valueEnd);
				}
			}
			String key = name.length() == 0 ? RealAttribute.NO_NAME + noNames++ : name.toLowerCase(Locale.ENGLISH);
			RealAttribute attr = new RealAttribute(name, value, attrStart, valueStart, valueEnd, quoted);
			if (attrs.containsKey(key)) {
				found.add(new Found(new ValidationProblem(ValidationProblem.THE + name + ValidationProblem.DUPLICATE_ATTR_TEXT,
						ValidationProblem.DUPLICATE_ATTR), attrStart, attrStart + name.length()));
				continue;
			}
			attrs.put(key, attr);
			if (!quoted && attr.hasValue() && value.length() > 0) {
				valuesInQuotes = false;
			}
			if (check) {
				checkAttribute(attr, key, quoteInName, encoder, found);
			}
		}
		if (!attrs.isEmpty()) {
			attributes = Collections.unmodifiableMap(attrs);
		}
		if (slash != -1) {
			singleton = true;
			if (endTag) {
				found.add(new Found(ValidationProblem.ENDTAG_AND_SINGLETON, slash, slash + 1));
			}
			if (slash < len - 1) {
				// white space after the '/' is dropped from the text
				text = t.substring(0, slash + 1);
				found.add(new Found(ValidationProblem.BADLY_DEFINED_SINGLETON, slash, slash + 1));
			}
		}
		if (endTag && attributes != null) {
			RealAttribute first = attributes.values().iterator().next();
			found.add(new Found(ValidationProblem.END_WITH_ATTRIBUTES, first.getNameStart(), slash == -1 ? len : slash));
		}
	}

	private void checkAttribute(RealAttribute attr, String key, boolean quoteInName, EntityEncoder encoder,
			List<Found> found) {
		String name = attr.getName();
		String value = attr.getValue();
		int valueStart = attr.getValueStart();
		if (quoteInName) {
			found.add(new Found(ValidationProblem.MISMATCHED_QUOTES, attr.getNameStart(), attr.getNameEnd()));
		}
		if (name.length() == 0 && value.length() > 0) {
			found.add(new Found(ValidationProblem.MISSING_ATTR_NAME, valueStart, attr.getValueEnd()));
		}
		if (!attr.hasValue() || value.length() == 0) {
			return;
		}
		if (attr.isQuoted()) {
			if (!value.equals(value.trim())) {
				found.add(new Found(ValidationProblem.EXTRA_WHITESPACE, valueStart, attr.getValueEnd()));
			}
		} else if (value.indexOf('"') != -1 || value.indexOf('\'') != -1) {
			found.add(new Found(ValidationProblem.MISMATCHED_QUOTES, valueStart, attr.getValueEnd()));
		} else {
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (!(c < 128 && Character.isLetterOrDigit(c)) && UNQUOTED_CHARS.indexOf(c) == -1) {
					found.add(new Found(new ValidationProblem(ValidationProblem.INVALID_ATTR_CHARS_0 + " '" + key + "'"
							+ ValidationProblem.INVALID_ATTR_CHARS_1 + (i + 1), ValidationProblem.INVALID_ATTR_CHARS),
							valueStart + i, attr.getValueEnd()));
					break;
				}
			}
		}
		if (encoder == null || value.indexOf('&') == -1) {
			return;
		}
		List<int[]> references = new ArrayList<>();
		encoder.scan(value, references);
		boolean ampFound = false;
		for (int[] ref : references) {
			int start = valueStart + ref[1];
			int end = valueStart + ref[2];
			String reference = value.substring(ref[1] + 1, ref[2]);
			switch (ref[0]) {
				case EntityEncoder.BARE_AMP:
				case EntityEncoder.NO_SEMICOLON:
					// only the first is marked
					if (!ampFound) {
						ampFound = true;
						found.add(new Found(new ValidationProblem(ValidationProblem.NOT_ENTITY_ATTR_0 + key
								+ ValidationProblem.NOT_ENTITY_ATTR_1, ValidationProblem.NOT_ENTITY_ATTR), start, end));
					}
					break;
				case EntityEncoder.BAD_NUMBER:
					found.add(new Found(new ValidationProblem(ValidationProblem.BAD_ENTITY_0 + reference
							+ ValidationProblem.BAD_ENTITY_1 + key + "':", ValidationProblem.BAD_ENTITY), start, end));
					break;
				case EntityEncoder.UNKNOWN_NAME:
					found.add(new Found(new ValidationProblem(ValidationProblem.BAD_ENTITY_0 + reference
							+ ValidationProblem.BAD_ENTITY_1 + key + "':", ValidationProblem.BAD_ENTITY5), start, end));
					break;
				default:
					found.add(new Found(ValidationProblem.BAD_HEX_REPRESENTATION, start, end));
			}
		}
	}

	private static int skipSpaces(String t, int i) {
		while (i < t.length() && Character.isWhitespace(t.charAt(i))) {
			i++;
		}
		return i;
	}

	@Override
	public String getStrippedElement() {
		return element;
	}

	@Override
	public String getOrigElement(boolean xml) {
		return origElement;
	}

	@Override
	protected int[] getElementRange() {
		return element == null ? null : new int[] { nameStart, nameStart + element.length() };
	}

	@Override
	public Map<String, RealAttribute> getAttributes() {
		return attributes;
	}

	@Override
	public boolean isEndTag() {
		return endTag;
	}

	@Override
	public boolean isSingleton() {
		return singleton;
	}

	@Override
	public boolean isValuesInQuotes() {
		return valuesInQuotes;
	}
}
