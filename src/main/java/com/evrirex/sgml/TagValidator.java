package com.evrirex.sgml;

import com.evrirex.exceptions.ValidationException;
import com.evrirex.sgml.Element.Model;
import com.evrirex.validations.problem.ValidationProblem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 
 * Checks the children of one open element against its content model, one child at a time and in
 * document order. Each child is offered to checkOrderedItems, checkUnorderedItems and inList in
 * turn; only the one that suits the model's outer group does the work (a sequence, an
 * '&amp;' group, or a list of alternatives, declared content included), the others answer null.
 * A child that fits moves the state on; one that does not leaves it where it was.
 * 
 * A child not named in the model at all gets a problem without a short message, which the caller
 * may clear through the inclusions of this element and its ancestors, or else replace with
 * allowedTags(). A child that is named in the model but comes in the wrong place gets a problem
 * that is reported as it is.
 * 
 */
public class TagValidator {

	private static final int ORDERED = 0;
	private static final int UNORDERED = 1;
	private static final int LIST = 2;
	private static final int ANYTHING = 3;

	/*
	 * SGML start tags that may be omitted, with the children that imply them, where Validator
	 * does not insert them itself (html, head and body it does).
	 */
	private static final String TBODY = "tbody";
	private static final String TR = "tr";

	private static final String ALLOWED = "This tag or content is not allowed here. Only the following are allowed: ";
	private static final String NOTHING_ALLOWED = "This tag or content is not allowed here. Nothing more is allowed within the enclosing tag:";

	private final Element element;

	private final int kind;

	private Model state;

	// the children that were accepted so far
	private final Set<String> seen = new HashSet<>();

	public TagValidator(Element element) {
		this.element = element;
		switch (element.getContentType()) {
			case Element.EMPTY:
				state = Model.DONE_MODEL;
				kind = LIST;
				break;
			case Element.CDATA:
				state = Model.name(Element.PCDATA);
				kind = LIST;
				break;
			case Element.MODEL:
				state = element.getModel();
				Model outer = state;
				while (outer.kind == Model.OPT || outer.kind == Model.STAR || outer.kind == Model.PLUS) {
					outer = outer.items[0];
				}
				kind = outer.kind == Model.SEQ ? ORDERED : outer.kind == Model.AND ? UNORDERED : LIST;
				break;
			default:
				kind = ANYTHING;
		}
	}

	/**
	 * @param child The child's element name.
	 * @return null if the model is not a sequence or the child fits, otherwise the problem.
	 */
	public ValidationProblem checkOrderedItems(String child) throws ValidationException {
		return kind == ORDERED ? check(child) : null;
	}

	/**
	 * @param child The child's element name.
	 * @return null if the model is not an '&amp;' group or the child fits, otherwise the problem.
	 */
	public ValidationProblem checkUnorderedItems(String child) throws ValidationException {
		return kind == UNORDERED ? check(child) : null;
	}

	/**
	 * @param child The child's element name.
	 * @return null if the model is not a list or the child fits, otherwise the problem.
	 */
	public ValidationProblem inList(String child) throws ValidationException {
		return kind == LIST ? check(child) : null;
	}

	private synchronized ValidationProblem check(String child) {
		Model next = state.derive(child);
		if (next.kind == Model.NONE && !element.isXml() && TR.equals(child)) {
			// an omitted <tbody> start tag
			Set<String> first = new HashSet<>();
			state.first(first);
			if (first.contains(TBODY)) {
				next = state.derive(TBODY);
			}
		}
		if (next.kind != Model.NONE) {
			state = next;
			seen.add(child);
			return null;
		}
		Set<String> symbols = new HashSet<>();
		if (element.getModel() != null) {
			element.getModel().symbols(symbols);
		}
		if (!symbols.contains(child)) {
			return new ValidationProblem(null, ValidationProblem.INCORRECT_ELEMENT);
		}
		return seen.contains(child) ? ValidationProblem.ONLY_ONE_ALLOWED : ValidationProblem.INCORRECT_ELEMENT2;
	}

	/**
	 * @param child The child's element name.
	 * @return True if this element excludes the child from its content, at any depth.
	 */
	public boolean excludes(String child) {
		return element.getExclusions().contains(child);
	}

	/**
	 * @param child The child's element name.
	 * @return True if this element includes the child anywhere within its content, at any depth.
	 */
	public boolean includes(String child) {
		return element.getInclusions().contains(child);
	}

	/**
	 * @param child The child's element name.
	 * @return True if this element, as the immediate parent, takes the child outside its model:
	 * through its own inclusions, or because its content is ANY.
	 */
	public boolean specialIncludes(String child) {
		return kind == ANYTHING || includes(child);
	}

	/**
	 * @return The problem listing what may come next: the model's next items and the inclusions,
	 * less the exclusions.
	 */
	public synchronized ValidationProblem allowedTags() {
		Set<String> names = new LinkedHashSet<>();
		if (state != null) {
			state.first(names);
		}
		names.addAll(element.getInclusions());
		names.removeAll(element.getExclusions());
		if (names.isEmpty()) {
			return new ValidationProblem(NOTHING_ALLOWED, ValidationProblem.INCORRECT_ELEMENT);
		}
		return new ValidationProblem(ALLOWED + list(names) + ':', ValidationProblem.INCORRECT_ELEMENT);
	}

	/**
	 * Called at the end tag.
	 * 
	 * @return The required items still missing, e.g. "&amp;lt;tbody&amp;gt;", or null if none are.
	 */
	public synchronized String finalise() throws ValidationException {
		if (state == null || state.nullable()) {
			return null;
		}
		Set<String> names = new LinkedHashSet<>();
		state.required(names);
		return list(names);
	}

	/*
	 * &lt;a&gt;, &lt;b&gt;, text
	 */
	private static String list(Set<String> names) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = names.iterator();
		while (it.hasNext()) {
			String name = it.next();
			sb.append(Element.PCDATA.equals(name) ? "text" : "&lt;" + name + "&gt;");
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	/**
	 * @return True if the child may appear somewhere within the element: it is named in the model
	 * or is an inclusion, and is not excluded.
	 */
	static boolean allowedWithin(Element element, String child) {
		if (element.getExclusions().contains(child)) {
			return false;
		}
		switch (element.getContentType()) {
			case Element.ANY:
				return true;
			case Element.EMPTY:
				return false;
			case Element.CDATA:
				return Element.PCDATA.equals(child);
			default:
				Set<String> symbols = new HashSet<>();
				element.getModel().symbols(symbols);
				if (!element.isXml() && TR.equals(child) && symbols.contains(TBODY)) {
					return true;
				}
				return symbols.contains(child) || element.getInclusions().contains(child);
		}
	}
}
