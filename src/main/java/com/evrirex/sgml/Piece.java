package com.evrirex.sgml;

import com.evrirex.exceptions.ValidationException;
import com.evrirex.validations.problem.CoreProblem;
import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * A piece of a document: a tag, some text or a CDATA section. It holds the problems found with
 * it, which several validations may record at the same time, and where they lie in its text.
 * 
 * A problem is recorded only if the piece is well formed and the problem passes the filters: its
 * level (error 0, possible error 1, warning 2) plus the validation level must not pass 2, its code
 * must not be ignored, nor be missing from a non-empty include list, nor be ignored locally
 * through a '-tv-ignore:CODE' class of an enclosing tag.
 * 
 */
public abstract class Piece implements Cloneable {

	/*
	 * The class attribute values that keep one kind of validation off a tag and its content.
	 */
	private static final String IGNORE_HTML = "-tv-ignore-html";
	private static final String IGNORE_ACCESS = "-tv-ignore-access";
	private static final String IGNORE_LINKS = "-tv-ignore-links";
	private static final String IGNORE_CSS = "-tv-ignore-css";
	private static final String IGNORE_CODES = "-tv-ignore:";

	private static final String MARK_START = "<VALIDA>";
	private static final String MARK_END = "</VALIDA>";

	/*
	 * A problem and the part of the text it marks.
	 */
	private static final class Mark {
		final ValidationProblem problem;
		final int start;
		final int end;

		Mark(ValidationProblem problem, int start, int end) {
			this.problem = problem;
			this.start = start;
			this.end = end;
		}
	}

	// as given to the constructor
	private final String pieceString;

	// what the marks refer to
	protected String text;

	private final int lineNumber;

	private final Set<String> ignoreMessages;

	private final Set<String> includeMessages;

	private final int validationLevel;

	private CopyOnWriteArrayList<ValidationProblem> problems = new CopyOnWriteArrayList<>();

	private CopyOnWriteArrayList<Mark> marks = new CopyOnWriteArrayList<>();

	// codes ignored within this piece
	private Set<String> localProblems = ConcurrentHashMap.newKeySet();

	// -tv-ignore-... classes in force for this piece
	private Set<String> types = ConcurrentHashMap.newKeySet();

	// text marked up by a spelling check
	private volatile String markedUpText;

	private volatile int malformed;

	private volatile boolean virtual;

	private volatile boolean style;

	private volatile String lang;

	private volatile Piece parent;

	private volatile Piece matchingTag;

	private volatile TagValidator validator;

	/**
	 * @param text The text of the piece.
	 * @param lineNumber The line on which it ends.
	 * @param ignoreMessages The problem codes not to record.
	 * @param includeMessages If not empty, the only problem codes to record.
	 * @param validationLevel 0 records all problems, 1 no warnings, 2 only errors.
	 */
	protected Piece(String text, int lineNumber, Set<String> ignoreMessages, Set<String> includeMessages,
			int validationLevel) {
		this.pieceString = text;
		this.text = text;
		this.lineNumber = lineNumber;
		this.ignoreMessages = ignoreMessages;
		this.includeMessages = includeMessages;
		this.validationLevel = validationLevel;
	}

	/**
	 * @param element A DTD element whose end tag may be omitted.
	 * @param child An element name, null for a piece without one.
	 * @return True if the child may appear within the element, so that it does not imply the
	 * element's end.
	 */
	public static boolean allowedWithin(Element element, String child) {
		return child == null || TagValidator.allowedWithin(element, child);
	}

	// ---------------------------------------------------------------- the text

	/**
	 * @return The text, with the marked parts of it within &lt;VALIDA&gt; and &lt;/VALIDA&gt;, or
	 * the text set by setText.
	 */
	public String getMarkedText() {
		String marked = markedUpText;
		if (marked != null) {
			return marked;
		}
		List<Mark> list = new ArrayList<>(marks);
		if (list.isEmpty()) {
			return getText();
		}
		list.sort(Comparator.comparingInt((Mark m) -> m.start));
		int len = text.length();
		StringBuilder sb = new StringBuilder(len + 20);
		int done = 0;
		int i = 0;
		while (i < list.size()) {
			int start = Math.max(done, Math.min(list.get(i).start, len));
			int end = Math.min(list.get(i).end, len);
			// merge the marks that overlap or touch
			while (++i < list.size() && list.get(i).start <= end) {
				end = Math.max(end, Math.min(list.get(i).end, len));
			}
			if (end <= start) {
				continue;
			}
			sb.append(text, done, start).append(MARK_START).append(text, start, end).append(MARK_END);
			done = end;
		}
		sb.append(text, done, len);
		return trimmed() ? sb.toString().trim() : sb.toString();
	}

	/**
	 * @return True if getText gives the text trimmed.
	 */
	protected boolean trimmed() {
		return false;
	}

	/**
	 * Replaces the text that getMarkedText gives, e.g. with the text marked up by a spelling check.
	 * 
	 * @param text The new text.
	 */
	public void setText(String text) {
		markedUpText = text;
	}

	/**
	 * @return True if parts of the text are already marked, or the text was replaced.
	 */
	public boolean isMarkedUpAlready() {
		return markedUpText != null || !marks.isEmpty();
	}

	/**
	 * @return The text of the piece: a tag's text between '&lt;' and '&gt;', or the data trimmed.
	 */
	public String getText() {
		return trimmed() ? text.trim() : text;
	}

	/**
	 * @return The text exactly as given.
	 */
	public String getThePieceString() {
		return pieceString;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	// ---------------------------------------------------------------- element and attributes

	/**
	 * @return The element name in lower case without '/' (#pcdata for text), or null if there is
	 * none.
	 */
	public String getStrippedElement() {
		return null;
	}

	/**
	 * @param xml True for an XML document.
	 * @return The element name by which the DTD knows the piece, the same as getStrippedElement.
	 */
	public String getElement(boolean xml) throws ValidationException {
		return getStrippedElement();
	}

	/**
	 * @param xml True for an XML document.
	 * @return The element name as written.
	 */
	public String getOrigElement(boolean xml) throws ValidationException {
		return getStrippedElement();
	}

	/**
	 * @return The attributes keyed by lower case name in the order written, or null if there are
	 * none.
	 */
	public Map<String, RealAttribute> getAttributes() {
		return null;
	}

	/**
	 * @param name An attribute name.
	 * @return Its value trimmed ("" for an attribute without a value), or null if it is absent.
	 */
	public String getAttr(String name) {
		Map<String, RealAttribute> attributes = getAttributes();
		if (attributes == null) {
			return null;
		}
		RealAttribute attr = attributes.get(name.toLowerCase(Locale.ENGLISH));
		if (attr == null) {
			return null;
		}
		return attr.hasValue() ? attr.getValue().trim() : "";
	}

	/**
	 * @param name An attribute name in lower case.
	 * @param xml True for an XML document, where the case as written matters.
	 * @return The name as written, or null if the attribute is absent or has no name.
	 */
	public String getOrigAttrName(String name, boolean xml) {
		Map<String, RealAttribute> attributes = getAttributes();
		RealAttribute attr = attributes == null ? null : attributes.get(xml ? name : name.toLowerCase(Locale.ENGLISH));
		if (attr == null || attr.getName().length() == 0) {
			return null;
		}
		return attr.getName();
	}

	public boolean isEndTag() {
		return false;
	}

	public boolean isSingleton() {
		return false;
	}

	/**
	 * @return True unless an attribute value was written without quotes.
	 */
	public boolean isValuesInQuotes() {
		return true;
	}

	// ---------------------------------------------------------------- structure

	public Piece getMatchingTag() {
		return matchingTag;
	}

	public void setMatchingTag(Piece matchingTag) {
		this.matchingTag = matchingTag;
	}

	public boolean hasMatchingTag() {
		return matchingTag != null;
	}

	public Piece getParent() {
		return parent;
	}

	public void setParent(Piece parent) {
		this.parent = parent;
	}

	/**
	 * Starts checking the children of this start tag against the element's content model.
	 * 
	 * @param element The DTD element of this tag.
	 */
	public void makeValidator(Element element) throws ValidationException {
		if (!isEndTag() && hasMatchingTag()) {
			validator = new TagValidator(element);
		}
	}

	public TagValidator getValidator() {
		return validator;
	}

	/**
	 * Called on an end tag: drops the validator of its start tag, as no more children come.
	 */
	public void removeValidator() {
		validator = null;
		Piece match = matchingTag;
		if (match != null) {
			match.validator = null;
		}
	}

	/**
	 * Copies the piece for a trial validation. The copy has the same problems and settings but no
	 * parent and no validator; its matching tag is the copy of the original's.
	 * 
	 * @param pieces The list being copied, holding this piece.
	 * @param newPieces The copies made so far, in the same order.
	 * @return The copy.
	 */
	public Piece makeCopy(List<Piece> pieces, List<Piece> newPieces) {
		Piece copy;
		try {
			copy = (Piece) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		copy.problems = new CopyOnWriteArrayList<>(problems);
		copy.marks = new CopyOnWriteArrayList<>(marks);
		copy.localProblems = ConcurrentHashMap.newKeySet();
		copy.localProblems.addAll(localProblems);
		copy.types = ConcurrentHashMap.newKeySet();
		copy.types.addAll(types);
		copy.parent = null;
		copy.validator = null;
		Piece match = matchingTag;
		if (match != null) {
			// a match that is not among the copies yet comes later and links back when copied
			for (int i = Math.min(newPieces.size(), pieces.size()) - 1; i >= 0; i--) {
				if (pieces.get(i) == match) {
					copy.matchingTag = newPieces.get(i);
					newPieces.get(i).matchingTag = copy;
					break;
				}
			}
		}
		return copy;
	}

	// ---------------------------------------------------------------- state

	public int getMalformed() {
		return malformed;
	}

	/**
	 * @param malformed 0 for a well-formed piece, else the kind of damage (see
	 * ValidationProblem.MALFORMED to EXTRA_END). No problem is recorded while it is not 0.
	 */
	public void setMalformed(int malformed) {
		this.malformed = malformed;
	}

	public boolean isMalformed() {
		return malformed != 0;
	}

	/**
	 * @return True for a piece that is not in the document but implied by it.
	 */
	public boolean isVirtual() {
		return virtual;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	/**
	 * @return True for a style tag whose content holds CSS rules.
	 */
	public boolean isStyle() {
		return style;
	}

	public void setStyle(boolean style) {
		this.style = style;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	// ---------------------------------------------------------------- local ignores

	/**
	 * @return The problem codes ignored within this piece.
	 */
	public Set<String> getIgnoreLocalProblems() {
		return localProblems;
	}

	public void addLocalProblems(Set<String> codes) {
		localProblems.addAll(codes);
	}

	/**
	 * @return The '-tv-ignore-...' classes in force for this piece.
	 */
	public Set<String> getIgnoreTypes() {
		return types;
	}

	public void addTypes(Set<String> ignoreTypes) {
		types.addAll(ignoreTypes);
	}

	public boolean hasLocalIgnoreOrType() {
		return !localProblems.isEmpty() || !types.isEmpty();
	}

	/**
	 * Takes the local ignore settings from a class attribute value.
	 */
	protected void readIgnoreClasses(String classes) {
		for (String name : classes.trim().split("\\s+")) {
			if (name.equals(IGNORE_HTML) || name.equals(IGNORE_ACCESS) || name.equals(IGNORE_LINKS)
					|| name.equals(IGNORE_CSS)) {
				types.add(name);
			} else if (name.startsWith(IGNORE_CODES)) {
				for (String code : name.substring(IGNORE_CODES.length()).split(",")) {
					if (code.length() > 0) {
						localProblems.add(code.toUpperCase(Locale.ENGLISH));
					}
				}
			}
		}
	}

	/**
	 * @param type ValidationProblem.HTML_VALIDATION, WAI_VALIDATION, LINK_VALIDATION or
	 * CSS_VALIDATION.
	 * @return False if that kind of validation is switched off for this piece.
	 */
	public boolean canRecordType(CoreProblem type) {
		String name = null;
		if (type == ValidationProblem.HTML_VALIDATION) {
			name = IGNORE_HTML;
		} else if (type == ValidationProblem.WAI_VALIDATION) {
			name = IGNORE_ACCESS;
		} else if (type == ValidationProblem.LINK_VALIDATION) {
			name = IGNORE_LINKS;
		} else if (type == ValidationProblem.CSS_VALIDATION) {
			name = IGNORE_CSS;
		}
		return name == null || !types.contains(name);
	}

	// ---------------------------------------------------------------- problems

	/**
	 * @param problem A problem.
	 * @return True if it passes the level and code filters of this piece.
	 */
	public boolean canRecordProblem(ValidationProblem problem) {
		CoreProblem core = problem.getCoreProblem();
		if (core.getProblemLevel() + validationLevel > 2) {
			return false;
		}
		String code = core.getProblemNumber();
		if (ignoreMessages != null && ignoreMessages.contains(code)) {
			return false;
		}
		if (includeMessages != null && !includeMessages.isEmpty() && !includeMessages.contains(code)) {
			return false;
		}
		return !localProblems.contains(code);
	}

	/**
	 * Records a problem, once, if the piece is well formed and the problem passes the filters.
	 */
	public void setProblem(ValidationProblem problem) {
		record(problem, -1, -1);
	}

	/**
	 * Records a problem and marks a part of the text.
	 * 
	 * @param start The first character marked.
	 * @param end The character after the last one marked.
	 */
	public void setProblem(ValidationProblem problem, int start, int end) {
		record(problem, start, end);
	}

	/**
	 * Records a problem and marks the element name.
	 */
	public void setProblemElement(ValidationProblem problem) {
		int[] range = getElementRange();
		record(problem, range == null ? -1 : range[0], range == null ? -1 : range[1]);
	}

	/**
	 * Records a problem and marks an attribute's name.
	 */
	public void setProblemAttribute(ValidationProblem problem, String name) {
		RealAttribute attr = getAttributes() == null ? null : getAttributes().get(name);
		record(problem, attr == null ? -1 : attr.getNameStart(), attr == null ? -1 : attr.getNameEnd());
	}

	/**
	 * Records a problem and marks an attribute's value, or its name if it has no value.
	 */
	public void setProblemValue(ValidationProblem problem, String name) {
		RealAttribute attr = getAttributes() == null ? null : getAttributes().get(name);
		if (attr != null && attr.hasValue() && attr.getValueEnd() > attr.getValueStart()) {
			record(problem, attr.getValueStart(), attr.getValueEnd());
		} else {
			record(problem, attr == null ? -1 : attr.getNameStart(), attr == null ? -1 : attr.getNameEnd());
		}
	}

	/**
	 * @return The start and end of the element name in the text, or null.
	 */
	protected int[] getElementRange() {
		return null;
	}

	private void record(ValidationProblem problem, int start, int end) {
		if (malformed != 0 || !canRecordProblem(problem)) {
			return;
		}
		problems.addIfAbsent(problem);
		if (start >= 0 && end > start) {
			marks.add(new Mark(problem, start, end));
		}
	}

	/**
	 * Records a problem whatever the filters and the state of the piece.
	 */
	public void forceProblem(ValidationProblem problem) {
		problems.addIfAbsent(problem);
	}

	/**
	 * Removes a problem (the same object) and its marks.
	 */
	public void unsetProblem(ValidationProblem problem) {
		problems.removeIf(p -> p == problem);
		marks.removeIf(m -> m.problem == problem);
	}

	/**
	 * Records problems found elsewhere, e.g. with a link this piece shares with another.
	 */
	public void addMessages(List<ValidationProblem> messages) {
		for (ValidationProblem problem : messages) {
			setProblem(problem);
		}
	}

	/**
	 * @return The problems, in the order recorded.
	 */
	public ValidationProblem[] getMessages() {
		return problems.toArray(new ValidationProblem[0]);
	}

	/**
	 * @return The number of errors, possible errors and warnings.
	 */
	public List<Integer> getProblemCounts() {
		Integer[] counts = { 0, 0, 0 };
		for (ValidationProblem problem : problems) {
			int level = problem.getCoreProblem().getProblemLevel();
			if (level >= 0 && level <= 2) {
				counts[level]++;
			}
		}
		return Collections.unmodifiableList(Arrays.asList(counts));
	}
}
