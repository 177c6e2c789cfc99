package com.evrirex.sgml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 
 * An element declaration of a DTD: its name, its content model and its attributes.
 * 
 * The declaration is what follows the name in &lt;!ELEMENT name ...&gt;. The SGML form starts with
 * the two tag minimisation flags ('-' the tag is required, 'O' it may be omitted), e.g.
 * "- O (%inline;)* -(a) +(ins|del)", and may end with exclusions -(...) and inclusions +(...).
 * The XML form is just the content: "(#PCDATA | a)*", "EMPTY" or "ANY". The content is EMPTY,
 * CDATA, RCDATA, ANY or a model group of names joined by ',' (in order), '|' (one of) or '&amp;'
 * (all, in any order), each followed by an optional '?', '*' or '+'.
 * 
 */
public class Element implements Serializable {

	private static final long serialVersionUID = 1L;

	static final String PCDATA = "#pcdata";

	static final int MODEL = 0;
	static final int EMPTY = 1;
	static final int CDATA = 2;
	static final int ANY = 3;

	private final String name;

	// XML form, i.e. no minimisation flags
	private final boolean xml;

	private boolean endOmissible;

	private int contentType = ANY;

	// null unless contentType is MODEL
	private Model model;

	private final Set<String> inclusions = new LinkedHashSet<>();

	private final Set<String> exclusions = new LinkedHashSet<>();

	private Attribute attr;

	/**
	 * @param name The element name, lower case.
	 * @param declaration The rest of the declaration, with parameter entities already resolved.
	 */
	public Element(String name, String declaration) {
		this.name = name;
		String text = declaration == null ? "" : Tag.trimWhitespace(declaration);
		String[] flags = text.split(" ", 3);
		xml = !(flags.length == 3 && isFlag(flags[0]) && isFlag(flags[1]));
		if (!xml) {
			endOmissible = flags[1].equalsIgnoreCase("o");
			text = flags[2];
		}
		parseContent(text);
	}

	private static boolean isFlag(String s) {
		return s.equals("-") || s.equalsIgnoreCase("o");
	}

	/*
	 * Reads the declared content or model group, then any exceptions. A declaration that cannot be
	 * read is taken as ANY, so that nothing is rejected on its account.
	 */
	private void parseContent(String text) {
		String lc = text.toLowerCase(Locale.ENGLISH);
		int pos;
		if (lc.startsWith("empty")) {
			contentType = EMPTY;
			pos = 5;
		} else if (lc.startsWith("rcdata")) {
			contentType = CDATA;
			pos = 6;
		} else if (lc.startsWith("cdata")) {
			contentType = CDATA;
			pos = 5;
		} else if (lc.startsWith("any")) {
			contentType = ANY;
			pos = 3;
		} else if (lc.startsWith("(")) {
			int[] at = { 0 };
			try {
				model = Model.parse(lc, at);
				contentType = MODEL;
			} catch (IllegalArgumentException e) {
				model = null;
				contentType = ANY;
				return;
			}
			pos = at[0];
		} else {
			return;
		}
		// exceptions: -(a|b) and +(c|d), in either order
		while (pos < lc.length()) {
			char c = lc.charAt(pos);
			if ((c == '-' || c == '+') && lc.indexOf('(', pos) != -1) {
				int open = lc.indexOf('(', pos);
				int close = lc.indexOf(')', open);
				if (close == -1 || lc.substring(pos + 1, open).trim().length() != 0) {
					break;
				}
				for (String item : lc.substring(open + 1, close).split("[|,& ]+")) {
					if (item.length() > 0) {
						(c == '-' ? exclusions : inclusions).add(item);
					}
				}
				pos = close + 1;
			} else {
				pos++;
			}
		}
	}

	/**
	 * @return The attribute list declared for this element, or null if there is none.
	 */
	public Attribute getAttr() {
		return attr;
	}

	public void setAttr(Attribute attr) {
		this.attr = attr;
	}

	/**
	 * @return True if the content is declared EMPTY.
	 */
	public boolean isEmptyElement() {
		return contentType == EMPTY && !name.startsWith("!");
	}

	/**
	 * @return True if the declaration has no tag minimisation flags (XML form).
	 */
	public boolean isXml() {
		return xml;
	}

	/**
	 * In XML every element must be closed, by an end tag or as a self-closing tag. In SGML the end
	 * tag is required when its flag is '-', unless the content is EMPTY. The pseudo elements
	 * #pcdata and !doctype never have one.
	 * 
	 * @return True if the element must have an end tag.
	 */
	public boolean mustHaveEndTag() {
		if (name.startsWith("#") || name.startsWith("!")) {
			return false;
		}
		return xml || (!endOmissible && contentType != EMPTY);
	}

	/**
	 * @return True if an end tag is not allowed, i.e. an SGML element with EMPTY content.
	 */
	public boolean mustntHaveEndTag() {
		return !xml && contentType == EMPTY;
	}

	int getContentType() {
		return contentType;
	}

	Model getModel() {
		return model;
	}

	Set<String> getInclusions() {
		return inclusions;
	}

	Set<String> getExclusions() {
		return exclusions;
	}

	/**
	 * 
	 * A node of a content model. Besides the nodes read from a declaration, the states of a
	 * TagValidator use two more: NONE, which matches nothing, and DONE, which matches only the end.
	 * The state after a child is the derivative of the state by the child's name.
	 * 
	 */
	static final class Model implements Serializable {

		private static final long serialVersionUID = 1L;

		static final int NAME = 0;
		static final int SEQ = 1;
		static final int OR = 2;
		static final int AND = 3;
		static final int OPT = 4;
		static final int STAR = 5;
		static final int PLUS = 6;
		static final int NONE = 7;
		static final int DONE = 8;

		static final Model NONE_MODEL = new Model(NONE, null, null);
		static final Model DONE_MODEL = new Model(DONE, null, null);

		final int kind;

		final String name;

		final Model[] items;

		// canonical text, used for equality when merging alternatives
		private final String key;

		private Model(int kind, String name, Model[] items) {
			this.kind = kind;
			this.name = name;
			this.items = items;
			StringBuilder sb = new StringBuilder();
			switch (kind) {
				case NAME:
					sb.append(name);
					break;
				case NONE:
					sb.append("{}");
					break;
				case DONE:
					sb.append("{.}");
					break;
				case OPT:
				case STAR:
				case PLUS:
					sb.append(items[0].key).append("?*+".charAt(kind - OPT));
					break;
				default:
					sb.append('(');
					for (int i = 0; i < items.length; i++) {
						if (i > 0) {
							sb.append(",|&".charAt(kind - SEQ));
						}
						sb.append(items[i].key);
					}
					sb.append(')');
			}
			key = sb.toString();
		}

		static Model name(String name) {
			return new Model(NAME, name, null);
		}

		static Model occur(int kind, Model item) {
			if (item.kind == NONE || item.kind == DONE) {
				return kind == PLUS ? item : DONE_MODEL;
			}
			return new Model(kind, null, new Model[] { item });
		}

		static Model seq(List<Model> list) {
			List<Model> out = new ArrayList<>();
			for (Model m : list) {
				if (m.kind == NONE) {
					return NONE_MODEL;
				}
				if (m.kind == SEQ) {
					out.addAll(Arrays.asList(m.items));
				} else if (m.kind != DONE) {
					out.add(m);
				}
			}
			return group(SEQ, out);
		}

		static Model or(List<Model> list) {
			List<Model> out = new ArrayList<>();
			Set<String> keys = new LinkedHashSet<>();
			for (Model m : list) {
				for (Model item : m.kind == OR ? Arrays.asList(m.items) : Collections.singletonList(m)) {
					if (item.kind != NONE && keys.add(item.key)) {
						out.add(item);
					}
				}
			}
			if (out.isEmpty()) {
				return NONE_MODEL;
			}
			return out.size() == 1 ? out.get(0) : new Model(OR, null, out.toArray(new Model[0]));
		}

		static Model and(List<Model> list) {
			List<Model> out = new ArrayList<>();
			for (Model m : list) {
				if (m.kind == NONE) {
					return NONE_MODEL;
				}
				if (m.kind != DONE) {
					out.add(m);
				}
			}
			return group(AND, out);
		}

		private static Model group(int kind, List<Model> out) {
			if (out.isEmpty()) {
				return DONE_MODEL;
			}
			return out.size() == 1 ? out.get(0) : new Model(kind, null, out.toArray(new Model[0]));
		}

		/*
		 * Reads a parenthesised group (with its occurrence indicator) starting at at[0], leaving
		 * at[0] after it.
		 */
		static Model parse(String s, int[] at) {
			skipSpaces(s, at);
			if (at[0] >= s.length()) {
				throw new IllegalArgumentException(s);
			}
			Model item;
			if (s.charAt(at[0]) == '(') {
				at[0]++;
				List<Model> list = new ArrayList<>();
				int kind = -1;
				while (true) {
					list.add(parse(s, at));
					skipSpaces(s, at);
					if (at[0] >= s.length()) {
						throw new IllegalArgumentException(s);
					}
					char c = s.charAt(at[0]++);
					if (c == ')') {
						break;
					}
					int k = c == ',' ? SEQ : c == '|' ? OR : c == '&' ? AND : -1;
					if (k == -1) {
						throw new IllegalArgumentException(s);
					}
					kind = kind == -1 ? k : kind;
				}
				item = kind == OR ? or(list) : kind == AND ? and(list) : seq(list);
			} else {
				int start = at[0];
				while (at[0] < s.length() && "(),|&?*+ ".indexOf(s.charAt(at[0])) == -1) {
					at[0]++;
				}
				if (at[0] == start) {
					throw new IllegalArgumentException(s);
				}
				item = name(s.substring(start, at[0]));
			}
			if (at[0] < s.length()) {
				int k = "?*+".indexOf(s.charAt(at[0]));
				if (k != -1) {
					at[0]++;
					item = occur(OPT + k, item);
				}
			}
			return item;
		}

		private static void skipSpaces(String s, int[] at) {
			while (at[0] < s.length() && s.charAt(at[0]) == ' ') {
				at[0]++;
			}
		}

		/**
		 * Character data is always optional and may repeat, as in SGML.
		 */
		boolean nullable() {
			switch (kind) {
				case NAME:
					return PCDATA.equals(name);
				case NONE:
					return false;
				case DONE:
				case OPT:
				case STAR:
					return true;
				case PLUS:
					return items[0].nullable();
				case OR:
					for (Model m : items) {
						if (m.nullable()) {
							return true;
						}
					}
					return false;
				default:
					for (Model m : items) {
						if (!m.nullable()) {
							return false;
						}
					}
					return true;
			}
		}

		/**
		 * @return What is left of this model after the named child, NONE_MODEL if it does not fit.
		 */
		Model derive(String child) {
			switch (kind) {
				case NAME:
					if (!name.equals(child)) {
						return NONE_MODEL;
					}
					return PCDATA.equals(name) ? this : DONE_MODEL;
				case OPT:
					return items[0].derive(child);
				case STAR:
				case PLUS:
					return seq(Arrays.asList(items[0].derive(child), occur(STAR, items[0])));
				case OR: {
					List<Model> list = new ArrayList<>();
					for (Model m : items) {
						list.add(m.derive(child));
					}
					return or(list);
				}
				case SEQ: {
					List<Model> rest = Arrays.asList(items).subList(1, items.length);
					List<Model> first = new ArrayList<>();
					first.add(items[0].derive(child));
					first.addAll(rest);
					Model result = seq(first);
					if (items[0].nullable()) {
						result = or(Arrays.asList(result, seq(rest).derive(child)));
					}
					return result;
				}
				case AND: {
					List<Model> alternatives = new ArrayList<>();
					for (int i = 0; i < items.length; i++) {
						List<Model> list = new ArrayList<>(Arrays.asList(items));
						list.set(i, items[i].derive(child));
						alternatives.add(and(list));
					}
					return or(alternatives);
				}
				default:
					return NONE_MODEL;
			}
		}

		/**
		 * Adds the names that may come next.
		 */
		void first(Set<String> names) {
			switch (kind) {
				case NAME:
					names.add(name);
					break;
				case OPT:
				case STAR:
				case PLUS:
					items[0].first(names);
					break;
				case SEQ:
					for (Model m : items) {
						m.first(names);
						if (!m.nullable()) {
							break;
						}
					}
					break;
				case OR:
				case AND:
					for (Model m : items) {
						m.first(names);
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Adds the names of which at least one is still needed before this model can end.
		 */
		void required(Set<String> names) {
			if (nullable()) {
				return;
			}
			switch (kind) {
				case NAME:
					names.add(name);
					break;
				case PLUS:
					items[0].required(names);
					break;
				case SEQ:
					for (Model m : items) {
						if (!m.nullable()) {
							m.required(names);
							break;
						}
					}
					break;
				case OR:
				case AND:
					for (Model m : items) {
						m.required(names);
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Adds every name used anywhere in this model.
		 */
		void symbols(Set<String> names) {
			if (kind == NAME) {
				names.add(name);
			} else if (items != null) {
				for (Model m : items) {
					m.symbols(names);
				}
			}
		}
	}
}
