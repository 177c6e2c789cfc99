/*
 * Holds a set of attribute declarations parsed from SGML-style attribute-list text and checks
 * attribute values in a document against them. The constructor tokenises the text into a map from
 * each attribute name to its allowed enumerated values, a single type keyword or a fixed value,
 * plus a #required marker. It also sets flags for the xmlns:, * and data- catch-alls. checkValue
 * looks a name up, then either matches the value against the enumeration or runs the check for the
 * type keyword, returning null when valid or a message for the end user. The valid* helpers hold
 * the per-type rules, several of them public static so they can be called without an instance, and
 * the isXml and isHtml5 flags switch case sensitivity and some relaxed rules.
 */
package com.evrirex.sgml;

import com.evrirex.utils.GeneralUtils;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 
 * SGML Attribute meta data.
 * 
 */
public class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// Map of names and values
	private Map<String, List<String>> attributes = new HashMap<>();

	// Is there a catch-all for namespaces, e.g. xmnls:*?
	private boolean xmlnsAllowed;

	// Is there a catch-all for any name?
	private boolean anyAllowed;
	
	// Is there a catch-all for data-*?
	private boolean dataAllowed;

	// Constants
	private static final String INTEGER = "integer";
	/**
	 * The type keywords here are compared with case-sensitive equals against tokens of the
	 * declaration text, so declarations must spell them in lower case. A token matching none of
	 * them is treated in checkValue as a literal value.
	 */
	private static final String AINTEGER = "ainteger";
	private static final String PINTEGER = "pinteger";
	private static final String NINTEGER = "ninteger";
	private static final String INTEGERS = "integers";
	private static final String FLOAT = "float";
	private static final String PFLOAT = "pfloat";
	private static final String NFLOAT = "nfloat";
	/**
	 * #required and #fixed are also matched case-sensitively. Any other third token in a group,
	 * such as a default value or #implied, is read and then discarded by the constructor.
	 */
	private static final String REQUIRED = "#required";
	private static final String FIXED = "#fixed";
	private static final String CDATA = "cdata";
	private static final String OCDATA = "ocdata";
	private static final String NBTEXT = "nbtext";
	private static final String NBTEXT_ERROR = "It cannot be a blank value:";
	private static final String NUMBER = "number";
	private static final String PIXELS = "pixels";
	private static final String LENGTH = "length";
	private static final String MULTI_LENGTH = "multilength";
	private static final String MULTI_LENGTHS = "multilengths";
	private static final String NAME = "name";
	private static final String ID = "id";
	private static final String ID5 = "id5";
	private static final String IDREF = "idref";
	private static final String ID5REF = "id5ref";
	private static final String HASHREF = "hashref";
	private static final String IDREFS = "idrefs";
	private static final String ID5REFS = "id5refs";
	private static final String NMTOKEN = "nmtoken";
	private static final String NMTOKENS = "nmtokens";
	private static final String COLOUR = "colour";
	private static final String CHARACTER = "character";
	private static final String CHARACTERS = "characters";
	private static final String FRAMETARGET = "frametarget";
	private static final String DROPTARGETS = "droptargets";
	private static final String URI = "uri";
	private static final String URI_CHARSET_ERROR = "It can only contain a limited set of US-ASCII characters (see rfc2396):";
	private static final String AURL = "aurl";
	private static final String AURL_ERROR = "It must be an absolute URL:";
	private static final String AURLS = "aurls";
	private static final String AURLS_ERROR = "It must be space-separated list of unique absolute URLs:";
	private static final String NBURI = "nburi";
	private static final String NBURI_ERROR = "It cannot be a blank value:";
	private static final String URI_LIST = "urilist";
	private static final String URI_LIST_ERROR = "It does not contain a space-separated list of valid URIs:";
	private static final String LANG = "langcode";
	private static final String LANG_ERROR = "Unrecognised, or malformed language code (see rfc3066):";
	private static final String FONTSIZE = "fontsize";
	private static final String COORDS = "coordinates";
	private static final String COORDS5 = "coordinates5";
	private static final String INPUTSIZE = "inputsize";
	private static final String SANDBOX = "sandbox";
	private static final String SANDBOX_ERROR = "It does not contain a space-separated list of 'allow-same-origin', 'allow-forms', and 'allow-scripts':";
	private static final String SANDBOX2 = "sandbox2";
	private static final String SANDBOX2_ERROR = "It does not contain a space-separated list of \'allow-forms\', \'allow-modals\', \'allow-pointer-lock\', \'allow-popups\', \'allow-popups-to-escape-sandbox\', \'allow-same-origin\', \'allow-scripts\' and \'allow-top-navigation\':";
	private static final String SORTED = "sorted";
	private static final String SORTED_ERROR = "It does not contain the keyword 'reversed' or a positive integer:";
	private static final String STEP = "step";
	private static final String STEP_ERROR = "It does not contain the keyword 'any' or a floating point number greater than zero:";
	private static final String SIZES = "sizes";
	private static final String SIZES_ERROR = "It does not contain the keyword 'any' or a space-separated list of sizes of the type NxN:";
	private static final String MEDIATYPE = "mediatype";
	private static final String MEDIATYPE_ERROR = "It does not contain a valid media type:";
	private static final String MEDIATYPES = "mediatypes";
	private static final String MEDIATYPES5 = "mediatypes5";
	private static final String MEDIATYPES_ERROR = "It must be comma-separated list of valid media types:";
	private static final String UNORDERED = "unordered";
	private static final String UNORDERED_ERROR = "It must be space-separated list of unique words:";
	private static final String ROLE = "ariarole";
	private static final String ROLE_ERROR = "Unrecognised or duplicated role:";
	
	/**
	 * Each definition is appended to an error prefix below, so every resulting message ends with a
	 * colon.
	 */
	private static final String ID_DEFINITION = ". It must begin with a letter [a-zA-Z] and may be followed by any number of letters, digits [0-9], hyphens, underscores, colons, and periods:";
	private static final String ID5_DEFINITION = ". It must contain at least one character and must not contain any space characters:";
	private static final String ID_DEFINITION_XML = ". It must begin with a letter, underscore or colon and may be followed by any number of letters, digits [0-9], hyphens, underscores, colons, and periods:";
	private static final String ID_ERROR = "It does not contain a valid ID" + ID_DEFINITION;
	private static final String ID5_ERROR = "It does not contain a valid ID" + ID5_DEFINITION;
	private static final String ID_REF_ERROR = "It does not contain a valid ID reference" + ID_DEFINITION;
	private static final String ID5_REF_ERROR = "It does not contain a valid ID reference" + ID5_DEFINITION;
	private static final String HASH_REF_ERROR = "It does not contain a valid hash reference";
	private static final String ID_REFS_ERROR = "It does not contain one or more valid ID references" + ID_DEFINITION;
	private static final String ID5_REFS_ERROR = "It does not contain one or more valid ID references" + ID5_DEFINITION;
	private static final String ID_ERROR_XML = "It does not contain a valid ID" + ID_DEFINITION_XML;
	private static final String ID_REF_ERROR_XML = "It does not contain a valid IDREF" + ID_DEFINITION_XML;
	private static final String ID_REFS_ERROR_XML = "It does not contain one or more valid IDREFs" + ID_DEFINITION_XML;
	private static final String NMTOKEN_DEFINITION = ". They can only contain letters [a-zA-Z], digits [0-9], hyphens, underscores, colons, and periods:";
	private static final String NMTOKEN_ERROR = "It does not contain a valid NMTOKEN" + NMTOKEN_DEFINITION;
	private static final String NMTOKENS_ERROR = "It does not contain one or more valid NMTOKENs" + NMTOKEN_DEFINITION;
	
	private static final String INTEGER_ERROR = "It must be an integer:";
	private static final String AINTEGER_ERROR = "It must be a positive integer (&gt;0) or -1:";
	private static final String PINTEGER_ERROR = "It must be a positive integer (&gt;0):";
	private static final String NINTEGER_ERROR = "It must be a non-negative integer (&gt;=0):";
	private static final String INTEGERS_ERROR = "It must be a comma-separated list of integers:";
	private static final String FLOAT_ERROR = "It must be a floating point number:";
	private static final String PFLOAT_ERROR = "It must be a positive floating point number (&gt;0):";
	private static final String NFLOAT_ERROR = "It must be a non-negative floating point number (&gt;=0):";
	private static final String LENGTH_ERROR = "It must be an integer, or an integer percentage:";
	private static final String MULTI_LENGTH_ERROR = "It must be an integer, an integer percentage, or a relative length:";
	private static final String MULTI_LENGTHS_ERROR = "It must be a comma-separated list of integers, integer percentages, or relative lengths:";
	private static final String CHARACTER_ERROR = "It must be a single character or valid character reference:";
	private static final String CHARACTERS_ERROR = "It must be space-separated list of unique characters or valid character references:";
	private static final String FRAMETARGET_ERROR = "It must begin with a letter or be a reserved target (\'_blank\', \'_top\', etc):";
	private static final String DROPTARGETS_ERROR = "It must be a space-separated list of content types and unique actions ('copy', 'move', 'link', 'string:.+', 'file:.+'):";
	private static final String FONTSIZE_ERROR = "It must be an absolute (1-7) or relative (+/-nn) font size:";
	private static final String COORDS_ERROR = "It must be a comma-separated list of integers, or integer percentages:";
	private static final String COORDS5_ERROR = "It must be a comma-separated list of integers:";
	private static final String COORDS_RECT_ERROR = "There must be exactly four coordinates:";
	/**
	 * Shape names are compared case-insensitively with the context passed to the coordinate
	 * checks, and a null shape is treated like rect.
	 */
	private static final String RECT = "rect";
	private static final String DEFAULT = "default";
	private static final String COORDS_CIRCLE_ERROR = "There must be exactly three integers (the last &gt;= 0):";
	private static final String CIRCLE = "circle";
	private static final String COORDS_POLY_ERROR = "There must be an even number of coordinates and at least six of them:";
	private static final String POLY = "poly";
	/**
	 * These sets are filled once in the static initialiser and only read afterwards.
	 */
	private static final Set<String> TARGETS = new HashSet<>();
	private static final Set<String> COLOURS = new HashSet<>();
	
	private static final String COLOUR_ERROR = "It must be a recognised color or color definition:";

	private static final char OPEN_BRACKET = '(';
	private static final char CLOSE_BRACKET = ')';
	private static final String QUOTE = "'";
	private static final String SPACE = " ";
	private static final String COMMA = ",";
	private static final String VALUES_MESSAGE = "It should have one of the following values: ";
	private static final String I = "i";
	private static final String A = "a";
	
	public static final String NAMESPACE_ATTRIBUTE = "xmlns:";
	private static final String ANY_ATTRIBUTE = "*";
	private static final String DATA_ATTRIBUTE = "data-";
	/**
	 * A declaration lists this marker among its enumerated values to allow an empty attribute
	 * value; checkValue and allowsEmpty look for it.
	 */
	private static final String EMPTY_STRING = "empty_string";
	/**
	 * Delimiter set for splitting an enumeration such as (a|b|c) into its values.
	 */
	private static final String BRACKETS = "(|)";
	private static final String ATTRIBUTE = "Attribute: ";
	private static final String EQUALS = "=";
	private static final String NULL_STRING = "";
	private static final String ALLOW_SAME_ORIGIN = "allow-same-origin";
	private static final String ALLOW_FORMS = "allow-forms";
	private static final String ALLOW_TOP_NAVIGATION = "allow-top-navigation";
	private static final String ALLOW_SCRIPTS = "allow-scripts";
	private static final String ALLOW_POINTER_LOCK = "allow-pointer-lock";
	private static final String ALLOW_MODALS = "allow-modals";
	private static final String ALLOW_POPUPS = "allow-popups";
	private static final String ALLOW_POPUPS_TO_ESCAPE = "allow-popups-to-escape-sandbox";
	private static final String ANY = "any";
	private static final String X = "x";
	private static final String DASH = "-";
	private static final String AA = "AA";
	private static final String ZZ = "ZZ";
	private static final String Q = "Q";
	private static final String CAP_X = "X";
	private static final String COPY = "copy";
	private static final String MOVE = "move";
	private static final String LINK = "link";
	private static final String STRING = "string:";
	private static final String FILE = "file:";
	/**
	 * checkValue looks roles up with case-sensitive contains, so roles must be written in lower
	 * case.
	 */
	private static final Set<String> ROLES = new HashSet<>();
	private static final String DOT = ".";
	private static final String REVERSED = "reversed";
	
	// Initialise the fixed sets
	static {
		// Initialise the colour set.
		COLOURS.add("black");
		COLOURS.add("silver");
		COLOURS.add("gray");
		COLOURS.add("white");
		
		COLOURS.add("maroon");
		COLOURS.add("red");
		COLOURS.add("purple");
		COLOURS.add("fuchsia");
		
		COLOURS.add("green");
		COLOURS.add("lime");
		COLOURS.add("olive");
		COLOURS.add("yellow");
		
		COLOURS.add("navy");
		COLOURS.add("blue");
		COLOURS.add("teal");
		COLOURS.add("aqua");

		// Initialise the set of TARGETS.
		TARGETS.add("_blank");
		// Reserved frame targets; validFrametarget lower-cases the value outside XML before
		// looking it up here.
		TARGETS.add("_top");
		TARGETS.add("_self");
		TARGETS.add("_parent");
		
		// Initialise the ARIA roles
		ROLES.add("alert");
		ROLES.add("alertdialog");
		ROLES.add("application");
		ROLES.add("article");
		ROLES.add("banner");
		ROLES.add("button");
		ROLES.add("checkbox");
		ROLES.add("columnheader");
		ROLES.add("combobox");
		ROLES.add("complementary");
		ROLES.add("contentinfo");
		ROLES.add("definition");
		ROLES.add("dialog");
		ROLES.add("directory");
		ROLES.add("document");
		ROLES.add("form");
		ROLES.add("grid");
		ROLES.add("gridcell");
		ROLES.add("group");
		ROLES.add("heading");
		ROLES.add("img");
		ROLES.add("link");
		ROLES.add("list");
		ROLES.add("listbox");
		ROLES.add("listitem");
		ROLES.add("log");
		ROLES.add("main");
		ROLES.add("marquee");
		ROLES.add("math");
		ROLES.add("menu");
		ROLES.add("menubar");
		ROLES.add("menuitem");
		ROLES.add("menuitemcheckbox");
		ROLES.add("menuitemradio");
		ROLES.add("navigation");
		ROLES.add("none");
		ROLES.add("note");
		ROLES.add("option");
		ROLES.add("presentation");
		ROLES.add("progressbar");
		ROLES.add("radio");
		ROLES.add("radiogroup");
		ROLES.add("region");
		ROLES.add("row");
		ROLES.add("rowgroup");
		ROLES.add("rowheader");
		ROLES.add("scrollbar");
		ROLES.add("search");
		ROLES.add("searchbox");
		ROLES.add("separator");
		ROLES.add("slider");
		ROLES.add("spinbutton");
		ROLES.add("status");
		ROLES.add("switch");
		ROLES.add("tab");
		ROLES.add("tablist");
		ROLES.add("tabpanel");
		ROLES.add("text");
		ROLES.add("textbox");
		ROLES.add("timer");
		ROLES.add("toolbar");
		ROLES.add("tooltip");
		ROLES.add("tree");
		ROLES.add("treegrid");
		ROLES.add("treeitem");
	}
	
	/**
	 * Create an Attribute with the specified description.
	 * The format of the string is as per the SGML description of an attribute
	 * distribution.
	 * @param text
	 */
	public Attribute( String text ) {
		/*
		 * To accommodate allowed values containing spaces inside (...), the spaces are
		 * stripped so that the contents of the (...) come under one item in a list of tokens ...
		 */
		int openIndex = text.indexOf(OPEN_BRACKET);
		// Every '(' needs a later ')', otherwise closeIndex stays -1 and substring throws
		// StringIndexOutOfBoundsException.
		int closeIndex = -1;
		while (openIndex != -1) {
			closeIndex = text.indexOf(CLOSE_BRACKET, openIndex);
			// The slice keeps the '(' but not the ')', and the rebuilt text resumes at the ')', so
			// '( a | b )' becomes '(a|b)' and stays one token.
			String value = (text.substring(openIndex, closeIndex));
			value = stripSpaces(value);
			text = text.substring(0, openIndex) + value + text.substring(closeIndex);
			// Searching from openIndex+1 skips the bracket just handled; the rebuilt text only got
			// shorter after that point, so the index is still valid.
			openIndex = text.indexOf(OPEN_BRACKET, openIndex+1);
		}
		
		// Whitespace-separated tokens are read in groups: name, type or bracketed list, then a
		// restriction, with #fixed followed by a quoted value. Example: 'align (left|right)
		// #required' stores align -> [left, right, #required].
		StringTokenizer st = new StringTokenizer(text);
		while (st.hasMoreTokens()) {
			List<String> values = new ArrayList<>();
			String attribute = st.nextToken();
			// Each group needs at least three tokens; a short trailing group makes nextToken throw
			// NoSuchElementException.
			String value = st.nextToken();
			String restriction = st.nextToken();
			if (restriction.equals(FIXED)) {
				// Handle the fixed value scenario.
				String val = st.nextToken();
				while (!val.endsWith(QUOTE)) val += SPACE + st.nextToken();
				// Tokens are rejoined with single spaces until one ends with a quote, then the
				// first and last characters (the quotes) are cut off, so 'text/css' stores
				// text/css. The type token read into value is not stored in the fixed case.
				val = val.substring(1, val.length()-1);
				values.add(val);
			} else {
				// We're not in the fixed value scenario.
				if (value.charAt(0) == OPEN_BRACKET) {
					// Create a list of allowed values
					// Tokenise the list.
					StringTokenizer st2 = new StringTokenizer(value, BRACKETS);
					while (st2.hasMoreTokens()) {
						value = st2.nextToken().trim();
						values.add(value);
					}
				} else {
					// A plain token is stored as the single entry: a type keyword, or a literal
					// such as a boolean attribute's own name.
					values.add(value);
				}
				
				// In the non-fixed scenario there may or may not be a restriction,
				// so check for it.
				if (restriction.equals(REQUIRED)) values.add(REQUIRED);
			}
			// These names must match exactly. They are still put into the map below like any other
			// name.
			if (NAMESPACE_ATTRIBUTE.equals(attribute)) {
				xmlnsAllowed = true;
			}
			if (ANY_ATTRIBUTE.equals(attribute)) {
				anyAllowed = true;
			}
			if (DATA_ATTRIBUTE.equals(attribute)) {
				dataAllowed = true;
			}
			// A repeated name replaces the earlier entry, while a catch-all flag, once set, stays
			// set.
			attributes.put(attribute, values);
			GeneralUtils.LOGGER.info(ATTRIBUTE + attribute + EQUALS + values);
		}
	}

	/**
	 * Removes only the ' ' character; other whitespace is kept.
	 */
	private String stripSpaces(String value) {
		StringBuilder sb = new StringBuilder();
		char [] chars = value.toCharArray();
		for (char c:chars) {
			if (c != ' ') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Check if the attribute is a boolean one.
	 * @return <code>True</code> if it is boolean, otherwise <code>false</code>
	 */
	public boolean isBoolean(String attrName) {
		// Names, IDs, NO_NAME transform aids and catch-all matches are never boolean.
		if (attrName.equals(NAME)) return false;
		if (attrName.equals(ID)) return false;
		if (attrName.equals(ID5)) return false;
		if (attrName.startsWith( "NO_NAME" )) return false;
		if (isEmbedOrDataAttribute(attrName)) return false;
		// An attribute is boolean when its value list contains its own name, as in 'checked
		// (checked) #implied'. The name must be declared or caught above, because an undeclared
		// name leaves values null.
		List<String> values = attributes.get( attrName );
		return values.contains( attrName ); 
	}
	
	/**
	 * Get the required attributes as defined in the SGML description.
	 * @return An iterator of required attribute names.
	 */
	public Iterator<String> getRequiredIterator() {
		// The list is built fresh on each call from the HashMap key set, so the order of the names
		// is unspecified.
		List<String> required = new ArrayList<>();
		
		// Iterate through the attribute names
		for (String attrName:attributes.keySet()) {
			List<String> values = attributes.get( attrName );

			// If it's a required one, add it to the list.
			if (values.contains( REQUIRED )) {
				required.add( attrName );
			}
		}
		
		return required.iterator();
	}
	
	/**
	 * Check to see if the attribute exists in the set of allowed attributes. Allowed
	 * is determined by whether it's in the attribute distribution, or whether an ANY_ATTRIBUTE,
	 * NAMESPACE_ATTRIBUTE(*) or DATA_ATTRIBUTE(*) is defined in the appropriate context.
	 * @param attrName The name of the attribute, e.g. bob, or xml:lang.
	 * @return <code>True</code> if it exists, otherwise <code>false</code>.
	 */
	public boolean exists( String attrName ) {
		// && binds tighter than ||, so this is true for a declared name, when * is declared, for
		// xmlns:-prefixed names when xmlns: is declared, or for data- prefixed names when data- is
		// declared. Example: with data- declared, data-day exists.
		return attributes.containsKey(attrName) || 
			anyAllowed  || 
			(xmlnsAllowed && attrName.startsWith( NAMESPACE_ATTRIBUTE ) ||
			(dataAllowed && attrName.startsWith( DATA_ATTRIBUTE ))
			);
	}

	/**
	 * Check to see if the attribute is an embed or data catchall one, i.e. * or data-*.
	 * @param attrName The name of the attribute, e.g. bob, or xml:lang, or data-day.
	 * @return <code>True</code> if it is, otherwise <code>false</code>.
	 */
	public boolean isEmbedOrDataAttribute( String attrName ) {
		// Unlike exists, this excludes declared names, so an attribute that is listed explicitly
		// is checked by its own declaration rather than treated as caught by a catch-all.
		return !attributes.containsKey(attrName) &&
			(anyAllowed  || 
			(xmlnsAllowed && attrName.startsWith( NAMESPACE_ATTRIBUTE ) ||
			(dataAllowed && attrName.startsWith( DATA_ATTRIBUTE ))
			));
	}

	/**
	 * Check if the value is a valid one and whether it's required. The required flag and
	 * those used for transform purposes are not checked (nor incorporated into the error message).
	 * Returns the error message to display to the end-user if it's not correct, otherwise null.
	 * @param attrName The name of the attribute.
	 * @param attrValue The attribute value in the document
	 * @param isXml True if it's an XML document.
	 * @param isHtml5 True if it's an HTML5 document.
	 * @param encoder The encoder used to decode character references.
	 * @param context The related value used by some checks, e.g. the shape for coordinates.
	 * @return If it's valid, null, otherwise an error message.
	 */
	public String checkValue(String attrName, String attrValue, boolean isXml, boolean isHtml5, EntityEncoder encoder,
			String context) {
		// No name attributes are used to force unique transform-aid tags.
		if (attrName.startsWith( "NO_NAME" )) return null;

		// Get the possible values from the SGML source.
		List<String> realValues = attributes.get(attrName);

		// Undeclared names, including those admitted only by a catch-all, get no value check;
		// whether such a name is allowed at all is answered by exists.
		if (realValues == null) return null; // Not something the transform needs to know about.
		
		// Works on a copy so that removing the first #required leaves the stored list intact.
		// After removal, more than one entry means an enumeration, and one entry means a type
		// keyword or literal.
		List<String> values = new ArrayList<>();
		values.addAll( realValues );
		values.remove( REQUIRED );
		// Collects the allowed values for the error message, each followed by a space.
		StringBuilder valueList = new StringBuilder();
		
		// Either they're allowed values ...
		if (values.size() > 1) {
			// Simply check the value is in the list.
			for (String value:values) {
				// The empty_string marker accepts an empty value and is left out of the message
				// list.
				if (EMPTY_STRING.equals( value )) {
					value = NULL_STRING;
					// If an empty value is allowed, and the attribute value is empty too then return
					// null (no error).
					if (attrValue.length() == 0) {
						return null; 
					}
				} else {
					valueList.append( value ).append( SPACE );
				}
				// In XML a value must match exactly, except that enumerated a and i also match
				// ignoring case; outside XML every comparison ignores case. Example: with values
				// [disc, square], Disc fails in XML and passes in HTML.
				if ( ((isXml) && !A.equals(value) && !I.equals(value)) || (isXml && value.equals(attrValue)) ) {
					// It's correct case, so return a match
					if (value.equals( attrValue )) return null;
				} else { 
					// It's case insensitive.
					if (value.equalsIgnoreCase( attrValue )) return null;
				}
			}
		} else {	// ... or it's a type, etc.
			// In HTML5 an empty value on a boolean attribute counts as valid before any type check
			// runs.
			if (isHtml5 && attrValue.length() == 0 && isBoolean(attrName)) return null;
			if (isEmbedOrDataAttribute(attrName)) return null;
			
			// The single entry selects one check below, and the first keyword that matches
			// returns. An entry that matches no keyword falls through to the literal comparison at
			// the end.
			String value = values.get(0); 
			valueList.append( value ).append( SPACE );
			// Both accept any text, including empty; only ocdata is reported by allowsEmpty as
			// allowing an empty value.
			if (value.equals( CDATA ) || value.equals( OCDATA )) {
				// Any character data is accepted.
				return null;
			}
			if (value.equals( INTEGER )) return validInteger( attrValue)?null:INTEGER_ERROR;
			if (value.equals( AINTEGER )) return validAInteger( attrValue);
			if (value.equals( PINTEGER )) return validPInteger( attrValue);
			// number, pixels, inputsize and ninteger share one rule (a non-negative value that
			// fits in a long) and one message.
			if (value.equals( NUMBER ) || value.equals( PIXELS ) || 
				value.equals( INPUTSIZE ) ||
				value.equals( NINTEGER )) return validNumber( attrValue)?null:NINTEGER_ERROR;
			if (value.equals( INTEGERS )) return validIntegers( attrValue);
			if (value.equals( FLOAT )) return validFloat( attrValue);
			if (value.equals( PFLOAT )) return validPFloat( attrValue)?null:PFLOAT_ERROR;
			if (value.equals( NFLOAT )) return validNFloat( attrValue);
			if (value.equals( MEDIATYPE )) return validMediaType( attrValue)?null:MEDIATYPE_ERROR;
			if (value.equals( MEDIATYPES )) {
				// An empty value fails, and each comma-separated item must pass validMediaType;
				// 'text/css,text/html' passes.
				boolean allOK = attrValue.length() > 0;
				StringTokenizer st = new StringTokenizer(attrValue, COMMA);
				while (st.hasMoreTokens()) {
					if (!validMediaType(st.nextToken())) {
						allOK = false;
						break;
					}
				}
				return allOK?null:MEDIATYPES_ERROR;
			}
			if (value.equals( MEDIATYPES5 )) {
				boolean allOK = attrValue.length() > 0;
				StringTokenizer st = new StringTokenizer(attrValue, COMMA);
				while (st.hasMoreTokens()) {
					String mediaType = st.nextToken();
					// Items that start with a dot are accepted as well as media types, e.g.
					// '.png,image/jpeg'.
					if (!validMediaType(mediaType) && !mediaType.startsWith(DOT)) {
						allOK = false;
						break;
					}
				}
				return allOK?null:MEDIATYPES_ERROR;
			}
			if (value.equals( SANDBOX )) {
				boolean allOK = attrValue.length() > 0;
				// Keywords are lower-cased outside XML, so ALLOW-FORMS passes in HTML but not in
				// XML; an empty value fails.
				if (!isXml) attrValue = attrValue.toLowerCase(Locale.ENGLISH);
				StringTokenizer st = new StringTokenizer(attrValue);
				while (st.hasMoreTokens()) {
					String val = st.nextToken();
					if (!ALLOW_SAME_ORIGIN.equals(val) && !ALLOW_FORMS.equals(val) && !ALLOW_TOP_NAVIGATION.equals(val) &&
							!ALLOW_SCRIPTS.equals(val)) {
						allOK = false;
						break;
					}
				}
				return allOK?null:SANDBOX_ERROR;
			}
			// Same procedure as sandbox, with the larger keyword set.
			if (value.equals( SANDBOX2 )) {
				boolean allOK = attrValue.length() > 0;
				if (!isXml) attrValue = attrValue.toLowerCase(Locale.ENGLISH);
				StringTokenizer st = new StringTokenizer(attrValue);
				while (st.hasMoreTokens()) {
					String val = st.nextToken();
					if (!ALLOW_SAME_ORIGIN.equals(val) && !ALLOW_FORMS.equals(val) && !ALLOW_TOP_NAVIGATION.equals(val) &&
							!ALLOW_POINTER_LOCK.equals(val) && !ALLOW_MODALS.equals(val) &&
							!ALLOW_POPUPS.equals(val) && !ALLOW_POPUPS_TO_ESCAPE.equals(val) &&
							!ALLOW_SCRIPTS.equals(val)) {
						allOK = false;
						break;
					}
				}
				return allOK?null:SANDBOX2_ERROR;
			}
			if (value.equals( SIZES )) {
				// Example: 'any' passes, '16x16 32x32' passes, '0x16' fails on the leading zero,
				// and '16X16' fails because only a lower-case x splits the pair.
				if (ANY.equals(attrValue.trim())) return null;
				boolean allOK = attrValue.length() > 0;
				StringTokenizer st = new StringTokenizer(attrValue.trim());
				while (st.hasMoreTokens()) {
					String val = st.nextToken();
					StringTokenizer st2 = new StringTokenizer(val, X);
					if (st2.countTokens() != 2) {
						allOK = false;
						break;
					}
					String width = st2.nextToken();
					String height = st2.nextToken();
					// A leading '0' rejects both zero and zero-padded sizes, and validNumber
					// rejects negative and non-numeric parts.
					if (width.charAt(0) == '0' || !validNumber(width) || height.charAt(0) == '0' || !validNumber(height)) {
						allOK = false;
						break;
					}
				}
				return allOK?null:SIZES_ERROR;
			}
			if (value.equals( STEP )) {
				// Valid when the trimmed value is any, or the value is a float greater than zero
				// such as 0.5.
				return !ANY.equals(attrValue.trim()) && !validPFloat(attrValue)?STEP_ERROR: null;
			}
			if (value.equals( SORTED ) ) {
				// validSorted returns null or SORTED_ERROR directly.
				return validSorted(attrValue, context);
			}
			if (value.equals( LENGTH )) return validLength( attrValue)?null:LENGTH_ERROR;
			if (value.equals( FONTSIZE )) return validFontSize( attrValue)?null:FONTSIZE_ERROR;
			if (value.equals( MULTI_LENGTH )) return validMultiLength( attrValue)?null:MULTI_LENGTH_ERROR;
			// Rejects an empty value and a leading or trailing comma up front, because
			// StringTokenizer would skip the empty item. Each trimmed item must then be a number,
			// percentage or relative length, e.g. '1*,50%,100'.
			if (value.equals( MULTI_LENGTHS )) {
				// Comma-separated list of values - easy to validate
				if (attrValue.length() == 0 || attrValue.charAt(0) == COMMA.charAt(0) || attrValue.charAt(attrValue.length()-1) == COMMA.charAt(0)) return MULTI_LENGTHS_ERROR;
				StringTokenizer st = new StringTokenizer(attrValue, COMMA);
				while (st.hasMoreTokens()) {
					if (!validMultiLength(st.nextToken().trim())) return MULTI_LENGTHS_ERROR;
				}
				return null;
			}
			// The context carries the area shape, which decides how many coordinates are required.
			if (value.equals( COORDS )) return validCoords( attrValue, context);
			if (value.equals( COORDS5 )) return validCoords5( attrValue, context);
			// name and id share validID and its messages; in XML, validID also allows a leading
			// underscore or colon.
			if (value.equals( NAME )) {
				return validID(attrValue, isXml)==-1?null:(isXml?ID_ERROR_XML:ID_ERROR);
			}
			if (value.equals( ID )) {
				return validID(attrValue, isXml)==-1?null:(isXml?ID_ERROR_XML:ID_ERROR);
			}
			if (value.equals( ID5 )) {
				return validID5(attrValue)?null:ID5_ERROR;
			}
			if (value.equals( NMTOKEN )) {
				return validToken(attrValue)?null:NMTOKEN_ERROR;
			}
			if (value.equals( NMTOKENS )) {
				// An empty value fails, and each whitespace-separated token must be a valid
				// NMTOKEN.
				boolean allOK = attrValue.length() > 0;
				StringTokenizer st = new StringTokenizer(attrValue);
				while (st.hasMoreTokens()) {
					if (!validToken(st.nextToken().trim())) {
						allOK = false;
						break;
					}
				}
				return allOK?null:NMTOKENS_ERROR;
			}
			// Only the syntax of the reference is checked here; this method does no lookup of the
			// referenced ID.
			if (value.equals( IDREF )) {
				return validID(attrValue, isXml)==-1?null:(isXml?ID_REF_ERROR_XML:ID_REF_ERROR);
			}
			if (value.equals( ID5REF )) {
				return validID5(attrValue)?null:ID5_REF_ERROR;
			}
			// Example: #top passes; top and # alone fail.
			if (value.equals( HASHREF )) {
				return validHashRef(attrValue)?null:HASH_REF_ERROR;
			}
			if (value.equals( IDREFS )) {
				// Fails at the first token that validID rejects; an empty value fails.
				boolean allOK = attrValue.length() > 0;
				StringTokenizer st = new StringTokenizer(attrValue);
				while (st.hasMoreTokens()) {
					if (validID(st.nextToken(), isXml)!=-1) {
						allOK = false;
						break;
					}
				}
				return allOK?null:(isXml?ID_REFS_ERROR_XML:ID_REFS_ERROR);
			}
			if (value.equals( ID5REFS )) {
				boolean allOK = attrValue.length() > 0;
				StringTokenizer st = new StringTokenizer(attrValue);
				while (st.hasMoreTokens()) {
					if (!validID5(st.nextToken())) {
						allOK = false;
						break;
					}
				}
				return allOK?null:ID5_REFS_ERROR;
			}
			if (value.equals( COLOUR )) {
				return validColour( attrValue, isXml)?null:COLOUR_ERROR;
			}
			// uri checks only the character range, not URI syntax; nburi adds the non-empty rule
			// below.
			if (value.equals( URI )) {
				return validURICharset(attrValue)?null:URI_CHARSET_ERROR;
			}
			if (value.equals( NBURI )) {
				if (!validURICharset(attrValue)) return URI_CHARSET_ERROR;
				return attrValue.length()!=0?null:NBURI_ERROR;
			}
			if (value.equals( AURL )) {
				return validAbsUrl(attrValue);
			}
			if (value.equals( AURLS )) { 
				// Here an empty value passes, since allOK starts true. Each token must be an
				// absolute URL that does not repeat an earlier token.
				boolean allOK = true;
				StringTokenizer st = new StringTokenizer(attrValue);
				List<String> tokens = new ArrayList<>();
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (tokens.contains(token) || validAbsUrl(token)!=null) {
						allOK = false;
						break;
					}
					tokens.add(token);
				}
				return allOK?null:AURLS_ERROR;
			}
			if (value.equals( URI_LIST )) { 
				// An empty value fails, and each whitespace-separated token must pass the
				// character-range check.
				boolean allOK = attrValue.length() > 0;
				StringTokenizer st = new StringTokenizer(attrValue);
				while (st.hasMoreTokens()) {
					if (!validURICharset(st.nextToken())) {
						allOK = false;
						break;
					}
				}
				return allOK?null:URI_LIST_ERROR;
			}
			if (value.equals( LANG )) {
				// An empty language code is accepted only in HTML5 or XML documents.
				return validLangCode(attrValue, isHtml5 || isXml)?null:LANG_ERROR;
			}
			if (value.equals( FRAMETARGET )) return validFrametarget( attrValue, isXml)?null:FRAMETARGET_ERROR;
			if (value.equals( DROPTARGETS )) return validDropTargets( attrValue, isXml)?null:DROPTARGETS_ERROR;
			if (value.equals( CHARACTER )) return validCharacter( attrValue, encoder, false)?null:CHARACTER_ERROR;
			if (value.equals( CHARACTERS )) {
				boolean allOK = attrValue.length() > 0;
				StringTokenizer st = new StringTokenizer(attrValue);
				// chars is shared across all tokens so that validUniqueCharacter can reject a
				// repeat, e.g. 'a b a' fails on the third token; an empty value fails.
				List<Character> chars = new ArrayList<>();
				while (st.hasMoreTokens()) {
					if (!validUniqueCharacter(st.nextToken(), encoder, chars)) {
						allOK = false;
						break;
					}
				}
				return allOK?null:CHARACTERS_ERROR;
			}
			if (value.equals( UNORDERED )) {
				// Only repeats fail, compared case-sensitively, so an empty value passes and 'a A'
				// passes too.
				boolean allOK = true;
				StringTokenizer st = new StringTokenizer(attrValue);
				List<String> tokens = new ArrayList<>();
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (tokens.contains(token)) {
						allOK = false;
						break;
					}
					tokens.add(token);
				}
				return allOK?null:UNORDERED_ERROR;
			}
			if (value.equals( ROLE )) {
				// Each role must be in ROLES and appear only once: 'button' passes, 'button
				// button' and 'Button' fail, and an empty value passes.
				boolean allOK = true;
				StringTokenizer st = new StringTokenizer(attrValue);
				List<String> tokens = new ArrayList<>();
				while (st.hasMoreTokens()) {
					String role = st.nextToken();
					if (!ROLES.contains(role) || tokens.contains(role)) {
						allOK = false;
						break;
					}
					tokens.add(role);
				}
				return allOK?null:ROLE_ERROR;
			}
			
			if (value.equals( NBTEXT )) {
				return attrValue.length() != 0?null:NBTEXT_ERROR;
			}

			// Literal comparison for a fixed value or a boolean attribute's own name, using the
			// same case rule as the enumeration loop.
			if ( ((isXml) && !A.equals(value) && !I.equals(value)) || (isXml && value.equals(attrValue)) ) {
				// It's correct case, so return a match
				if (value.equals( attrValue )) return null;
			} else { 
				// It's case insensitive.
				if (value.equalsIgnoreCase( attrValue )) return null;
			}
		}
		
		// Example: values [left, right] and value centre give 'It should have one of the following
		// values: left right '.
		return VALUES_MESSAGE + valueList.toString(); 
	}

	/**
	 * Accepts an empty value, a positive integer, reversed, or both in either order. Example: '3',
	 * 'reversed', '3 reversed' and 'reversed 3' pass; 'reversed reversed' and '3 reversed x' fail.
	 */
	private String validSorted(String attrValue, String context) {
		attrValue = attrValue.trim();
		if (attrValue.length() == 0) return null;
		StringTokenizer st = new StringTokenizer(attrValue);
		String item = st.nextToken();
		// validPInteger signals a valid value by returning null.
		if (validPInteger(item)==null) {
			// It's a pinteger, so check for reversed (ignoring whether it makes sense given the context).
			if (st.hasMoreTokens() && !REVERSED.equals(st.nextToken())) {
				return SORTED_ERROR;
			}
		} else {
			if (!REVERSED.equals(item)) {
				return SORTED_ERROR;
			}
			if (st.hasMoreTokens() && validPInteger(st.nextToken())!=null) {
				return SORTED_ERROR;
			}
		}
		// Any token left after the one or two already checked is an error.
		return st.hasMoreTokens()?SORTED_ERROR:null;
	}

	private boolean validInteger( String attrValue ){
		// Check for white-space
		char [] chars = attrValue.toCharArray();
		// Whitespace is rejected explicitly, and parseInt also rejects values outside the int
		// range, e.g. 2147483648.
		for (char c:chars) if (Character.isWhitespace( c )) return false;
		
		// Check for number validity
		try {
			Integer.parseInt( attrValue );
		} catch (NumberFormatException e) {
			return false;
		}
		
		return true;
	}

	/**
	 * The value must fit in a long. Values below one fail unless exactly -1.
	 */
	private String validAInteger( String attrValue ){
		// Check for white-space
		char [] chars = attrValue.toCharArray();
		for (char c:chars) if (Character.isWhitespace( c )) return AINTEGER_ERROR;
		
		// Check for number validity
		try {
			long val = Long.parseLong( attrValue );
			// Example: -1 and 5 pass; 0 and -2 fail.
			if (val <= 0 && val != -1) return AINTEGER_ERROR;
		} catch (NumberFormatException e) {
			return AINTEGER_ERROR;
		}
		
		return null;
	}

	/**
	 * Returns null when the value is at least 1 and fits in a long, otherwise PINTEGER_ERROR.
	 */
	private String validPInteger( String attrValue ){
		// Check for white-space
		char [] chars = attrValue.toCharArray();
		for (char c:chars) if (Character.isWhitespace( c )) return PINTEGER_ERROR;
		
		// Check for number validity
		try {
			long val = Long.parseLong( attrValue );
			if (val <= 0) return PINTEGER_ERROR;
		} catch (NumberFormatException e) {
			return PINTEGER_ERROR;
		}
		
		return null;
	}

	/**
	 * Rejects any whitespace, then parses each comma-separated item as an int, so '1,-2,3' passes
	 * and '1, 2' fails on the space.
	 */
	private String validIntegers( String attrValue ){
		// Check for white-space
		char [] chars = attrValue.toCharArray();
		for (char c:chars) if (Character.isWhitespace( c )) return INTEGERS_ERROR;
		
		// Check each number's validity
		StringTokenizer st = new StringTokenizer(attrValue, COMMA);
		while (st.hasMoreTokens()) {
			try {
				Integer.parseInt( st.nextToken() );
			} catch (NumberFormatException e) {
				return INTEGERS_ERROR;
			}
		}
		
		return null;
	}
	
	/**
	 * Needs exactly one '/' that is neither first nor last, and no whitespace before any ';'
	 * parameters. Example: 'text/html; charset=UTF-8' passes; 'text/' and 'a/b/c' fail.
	 */
	private boolean validMediaType(String attrValue) {
		attrValue = attrValue.trim();
		if (attrValue.length() == 0) return false;
		int index = attrValue.indexOf('/');
		if (index != -1 && index != 0 && index != attrValue.length()-1) {
			if (index != attrValue.lastIndexOf('/')) return false;
		} else return false;
		char [] chars = attrValue.toCharArray();
		// The loop stops at the first ';', so whitespace inside parameters is allowed.
		for (char c:chars) {
			if (c == ';') {
					break;
			}
			if (Character.isWhitespace(c)) return false;
		}
		return true;
	}
	
	/**
	 * Items may be non-negative integers or percentages. The count must fit the shape: four for
	 * null, rect or default, three for circle, and an even number of at least six for poly; other
	 * shapes get no count check. Example: '10,10,5' with circle passes.
	 */
	private String validCoords( String attrValue, String shape ){
		// Leading or trailing commas are rejected here because the tokenizer would silently skip
		// the empty item.
		if (attrValue.length() == 0 || attrValue.charAt(0) == COMMA.charAt(0) || 
				attrValue.charAt(attrValue.length()-1) == COMMA.charAt(0))
			return COORDS_ERROR;
		StringTokenizer st = new StringTokenizer(attrValue, COMMA);
		int count = 0;
		while (st.hasMoreTokens()) {
			if (!validLength(st.nextToken().trim())) return COORDS_ERROR; 
			++count;
		}
		if (shape == null || RECT.equalsIgnoreCase(shape) || DEFAULT.equalsIgnoreCase(shape)) {
			if (count != 4) return COORDS_RECT_ERROR;
		}
		if (CIRCLE.equalsIgnoreCase(shape)) {
			if (count != 3) return COORDS_CIRCLE_ERROR;
		}
		if (POLY.equalsIgnoreCase(shape)) {
			if (count < 6 || count % 2 != 0) {
				return COORDS_POLY_ERROR;
			}
		}
		
		return null;
	}

	/**
	 * Same shape rules as validCoords, but items must be int values (negatives allowed) and no
	 * percentages, e.g. '-5,0,10,20' with rect passes.
	 */
	private String validCoords5( String attrValue, String shape ){
		if (attrValue.length() == 0 || attrValue.charAt(0) == COMMA.charAt(0) || 
				attrValue.charAt(attrValue.length()-1) == COMMA.charAt(0))
			return COORDS_ERROR;
		StringTokenizer st = new StringTokenizer(attrValue, COMMA);
		int count = 0;
		String radius = null;
		while (st.hasMoreTokens()) {
			String coord = st.nextToken().trim();
			if (!validInteger(coord)) return COORDS5_ERROR; // Only integers, no percentages
			++count;
			// The third item is kept so that the circle check can require a non-negative radius.
			if (count == 3) radius = coord; // Hack for circle validation
		}
		if (shape == null || RECT.equalsIgnoreCase(shape) || DEFAULT.equalsIgnoreCase(shape)) {
			if (count != 4) return COORDS_RECT_ERROR;
		}
		if (CIRCLE.equalsIgnoreCase(shape)) {
			// When count is not 3, || stops before validNumber runs, so the radius is never null
			// when it is parsed.
			if (count != 3 || !validNumber(radius)) return COORDS_CIRCLE_ERROR;
		}
		if (POLY.equalsIgnoreCase(shape)) {
			if (count < 6 || count % 2 != 0) {
				return COORDS_POLY_ERROR;
			}
		}
		
		return null;
	}

	/**
	 * A non-negative integer or integer percentage, e.g. 100 or 50%.
	 */
	private boolean validLength( String attrValue ){
		return validNumber(attrValue) || validPercentage(attrValue);
	}
	
	/**
	 * Example: '3' passes, while '0' and '8' fail; '+2' and '-3' pass, while '+100' fails.
	 */
	private boolean validFontSize( String attrValue ){
		if (attrValue.length() == 0) return false;
		String value = attrValue;
		// The '+' is removed only for parsing; the sign test below still reads the original value.
		if (value.charAt(0) == '+') value = value.substring(1, value.length());
		int val = 0;
		try {
			val = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return false;
		}
		// +nn or -nn is a number that must be within +/-99.
		// Note that the '+' or '-' is an allowed and essential part of the attribute value.
		if (attrValue.charAt(0) == '+' || attrValue.charAt(0) == '-') {
			if (val >= 100 || val <= -100) return false;
		} else {
			// nn must be between 1 and 7.
			if (val >= 8 || val <= 0) return false;
		}
		return true;
	}
	
	/**
	 * Accepts 100, 50% or 3*.
	 */
	private boolean validMultiLength( String attrValue ){
		return validNumber(attrValue) || validPercentage(attrValue) || validRelativeLength(attrValue);
	}
	
	/**
	 * Either '*' alone or a non-negative integer followed by '*', e.g. '3*'.
	 */
	private boolean validRelativeLength(String attrValue) {
		int len = attrValue.length();
		switch (len) {
		case 0 : return false;
		case 1 : return attrValue.charAt(0) == '*';
		default : return validNumber( attrValue.substring( 0, len - 1 )) && attrValue.charAt(len-1) == '*';
		}
	}

	/**
	 * '50%' passes; '%' alone leaves an empty string that validNumber rejects.
	 */
	private boolean validPercentage( String attrValue ){
		int len = attrValue.length();
		if (len == 0) return false;
		if (attrValue.charAt(len-1) != '%') return false;
		attrValue = attrValue.substring( 0, len-1 );
		return validNumber(attrValue);
	}
	
	/**
	 * Non-negative and within long range; parseLong accepts a leading '+' and rejects whitespace,
	 * decimals and empty input.
	 */
	private boolean validNumber( String attrValue ){
		// Check for number validity
		try {
			long val = Long.parseLong( attrValue );
			if (val >= 0) return true;
		} catch (NumberFormatException e) {
		}

		return false;
	}
	
	/**
	 * Accepts any text Double.parseDouble accepts, such as 1.5, -2 or 1e3.
	 */
	public static String validFloat( String attrValue ){
		try {
			Double.parseDouble( attrValue );
		} catch (NumberFormatException e) {
			return FLOAT_ERROR;
		}
		return null;
	}
	/**
	 * The value must parse as a double greater than zero: 0 fails and 0.1 passes.
	 */
	private boolean validPFloat( String attrValue ){
		try {
			Double val = Double.parseDouble( attrValue );
			if (val <= 0) return false;
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	/**
	 * Zero passes; negative values and unparseable text fail.
	 */
	public static String validNFloat( String attrValue ){
		try {
			Double val = Double.parseDouble( attrValue );
			if (val < 0) return NFLOAT_ERROR;
		} catch (NumberFormatException e) {
			return NFLOAT_ERROR;
		}
		return null;
	}
	
	/**
	 * Element 0 of the encoder's decode result is taken as the decoded text, which must then be
	 * exactly one UTF-16 unit; with unicode set, more than one code point also fails. Example: 'x'
	 * passes, 'xy' fails.
	 */
	private boolean validCharacter( String attrValue, EntityEncoder encoder, boolean unicode ){
		if (attrValue.length() == 0) return false;
		String[] result = encoder.decode( attrValue, false, false );
		attrValue = result[0];
		return (unicode && Character.codePointCount( attrValue.toCharArray(), 0, attrValue.length()) > 1) ? false :  attrValue.length() == 1;
	}

	/**
	 * The caller owns chars, and each accepted character is added to it so that a later repeat is
	 * rejected.
	 */
	private boolean validUniqueCharacter(String attrValue, EntityEncoder encoder, List<Character> chars) {
		if (attrValue.length() == 0) return false;
		String[] result = encoder.decode( attrValue, false, false );
		attrValue = result[0];
		if (Character.codePointCount( attrValue.toCharArray(), 0, attrValue.length()) > 1) return false;
		// Only the first UTF-16 unit is recorded for the duplicate check.
		char ch = attrValue.charAt(0); 
		if (chars.contains(new Character(ch))) return false;
		chars.add(Character.valueOf(ch));
		return true;
	}
	
	/**
	 * Accepts a #rrggbb hex value or one of the sixteen names in COLOURS. Outside XML the value is
	 * lower-cased first, so Red passes in HTML; in XML, hex digits may be either case but names
	 * must be lower case.
	 */
	private boolean validColour( String attrValue, boolean xml ){
		if (attrValue.length() == 0) return false;
		if (!xml) attrValue = attrValue.toLowerCase(Locale.ENGLISH);
		// Only exactly seven characters are parsed as hex; '#fff' falls through to the name lookup
		// and fails.
		if (attrValue.charAt(0) == '#' && attrValue.length() == 7) {
			attrValue = attrValue.substring(1);
			try {
				Integer.parseInt(attrValue, 16);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return COLOURS.contains(attrValue);
	}

	public static boolean validLangCode( String attrValue, boolean isHtml5 ){
		// The flag decides whether an empty code is accepted. The first '-' subtag is the
		// language: i and x skip the checks, two letters must be an ISO language known to Locale,
		// and three must be a-z. Example: en-GB passes; e-GB and en-QM fail.
		if (attrValue.length() == 0) return isHtml5;
		
		StringTokenizer st = new StringTokenizer(attrValue, DASH);
		String languageCode = st.nextToken().toLowerCase(Locale.ENGLISH);
		if (!I.equals(languageCode) && !X.equals(languageCode)) {
			// Must be 2, or 3 letters.
			if (languageCode.length() == 1 || languageCode.length() > 3) return false;
			if (languageCode.length() == 2) {
				// Validate the language - see if it exists.
				boolean foundMatch = false;
				for( String lang: Locale.getISOLanguages() ) {
					if (lang.equalsIgnoreCase(languageCode)) {
						foundMatch = true;
						break;
					}
				}
				// It wasn't a valid language code
				if (!foundMatch) return false;
			} else {
				// Validate any 3-character subcodes contain all lower-case letters.
				char [] chars = languageCode.toCharArray();
				for (char c:chars) if (c<'a' || c>'z') return false;
			}
		}
		// A two-letter second subtag must be in Locale.getISOCountries and must not start with Q
		// or X; a 3 to 8 character one must be letters or digits, e.g. zh-Hant or es-419.
		if (st.hasMoreTokens()) {
			// Some variant syntax checks.
			String countryCode = st.nextToken().toUpperCase(Locale.ENGLISH);
			// Must be between 2 and 8 characters.
			if (countryCode.length() == 1 || countryCode.length() > 8 || 
					(countryCode.length() == 2 && 
					(countryCode == AA || countryCode == ZZ 
					|| countryCode.startsWith( Q )		// Q is the range of "private use" country codes
					|| countryCode.startsWith( CAP_X )
					)))
			{
				return false;
			}
			if (countryCode.length() == 2) {
				boolean foundMatch = false;
				for( String country: Locale.getISOCountries()) {
					if (country.equalsIgnoreCase(countryCode)) {
						foundMatch = true;
						break;
					}
				}
				// It wasn't a valid country/region code
				if (!foundMatch) return false;
			} else {
				// Validate any longer subcodes contain only upper-case letters or digits.
				char [] chars = countryCode.toCharArray();
				for (char c:chars) if ( !(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9') ) return false;
			}
		}

		// Analyse any following subtags
		while (st.hasMoreTokens()) {
			// Every later subtag may have up to eight letters or digits.
			String subtag = st.nextToken().toUpperCase(Locale.ENGLISH);
			// Must be 8 letters or less.
			if (subtag.length() > 8) return false;
			char [] chars = subtag.toCharArray();
			for (char c:chars) if ( !(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9') ) return false;
		}

		return true;
	}

	/**
	 * Allows only characters from space (0x20) to '~' (0x7e), and an empty value passes; 'a b'
	 * passes, but a tab or é fails.
	 */
	public static boolean validURICharset(String attrValue) {
		if (attrValue.length() == 0) return true;
		char [] chars = attrValue.toCharArray();
		for (char ch : chars) if (ch<' ' || ch>0x7e) return false;
		return true;
	}

	public static String validAbsUrl(String attrValue) {
		if (!validURICharset(attrValue)) return URI_CHARSET_ERROR;
		try {
			URI url = new URI(attrValue);
			return (url.getScheme() != null)?null:AURL_ERROR;
		} catch (URISyntaxException e) {
			return AURL_ERROR;
		}
	}

	/**
	 * Example: _blank and main pass, but _new fails because '_' is not a letter; outside XML,
	 * _BLANK is lower-cased and passes.
	 */
	private boolean validFrametarget( String attrValue, boolean xml ){
		if (attrValue.length() == 0) return false;
		
		// If it's not XML then the value is case-insensitive
		if (!xml) attrValue = attrValue.toLowerCase(Locale.ENGLISH);

		// If it's in the list of special TARGETS, or it's a reference to an element, then it's valid.
		return TARGETS.contains(attrValue) || GeneralUtils.isLatinLetter( attrValue.charAt(0) );
	}

	/**
	 * Allows at most one of copy, move or link, and every other token must start with string: or
	 * file:. Example: 'copy string:text/plain' passes, while 'copy link' fails. Keywords are
	 * lower-cased outside XML, and an empty value fails.
	 */
	private boolean validDropTargets(String attrValue, boolean xml) {
		if (!xml) attrValue = attrValue.toLowerCase(Locale.ENGLISH);
		boolean allOK = attrValue.length() > 0;
		int actionCount = 0;
		StringTokenizer st = new StringTokenizer(attrValue);
		while (st.hasMoreTokens()) {
			String item = st.nextToken();
			if (COPY.equals(item) || MOVE.equals(item) || LINK.equals(item)) {
				if (++actionCount > 1) {
					allOK = false;
					break;
				}
			} else {
				if (item.length() < 3 || (!item.startsWith(STRING) && !item.startsWith(FILE))) {
					allOK = false;
					break;
				}
			}
		}
		return allOK;
	}

	/**
	 * Accepts only letters, digits, '-', '_', ':' and '.' as judged by GeneralUtils; an empty
	 * value fails.
	 */
	private boolean validToken( String attrValue ){
		if (attrValue.length() == 0) return false;
		char [] chars = attrValue.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!GeneralUtils.isLatinLetter(chars[i]) && !GeneralUtils.isLatinDigit(chars[i]) && 
					chars[i] != '-' && chars[i] != '_' && chars[i] != ':' && chars[i] != '.') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Validate the specified ID/name attribute.
	 * @param attrValue The attribute value.
	 * @param isXml Whether the doc is XML.
	 * @return -1 if valid, 1 if the first char is not allowed, i+1 for an invalid character at zero-relative pos i.
	 */
	public static int validID( String attrValue, boolean isXml ){
		if (attrValue.length() == 0) return 1;
		char [] chars = attrValue.toCharArray();
		// charVal is the offset from 'A' or 'a', and it falls in 0-25 only for ASCII letters.
		// Example: 'b' gives 1 and passes; '1' gives a negative offset, so the method returns 1.
		int charVal = (chars[0] - (Character.isUpperCase( chars[0] )?'A':'a'));
		if ( !(charVal >= 0 && charVal <= 25) && !(isXml && (chars[0] == '_' || chars[0] == ':'))) return 1;
		for (int i = 1; i < chars.length; i++) {
			if (!GeneralUtils.isLatinLetter(chars[i]) && !GeneralUtils.isLatinDigit(chars[i]) && 
					chars[i] != '-' && chars[i] != '_' && chars[i] != ':' && chars[i] != '.') {
				// Example: 'ab c' has a space at index 2, so the method returns 3.
				return i+1;
			}
		}
		return -1;
	}
	
	/**
	 * The value must be non-empty with no whitespace, so '1a' and '#x' pass while 'a b' fails.
	 */
	private static boolean validID5( String attrValue ){
		if (attrValue.length() == 0) return false;
		char [] chars = attrValue.toCharArray();
		for (char c:chars) if (Character.isWhitespace( c )) return false;
		return true;
	}
	
	/**
	 * Surrounding whitespace is trimmed first; then '#top' passes, while '#' and 'top' fail.
	 */
	private static boolean validHashRef( String attrValue ){
		attrValue = attrValue.trim();
		if (attrValue.length() < 2) return false;
		if (attrValue.charAt(0) != '#') return false;
		return validID5(attrValue.substring(1));
	}

	/**
	 * Check if the specified attribute's value may be empty.
	 * @param attrName
	 * @return True if the attribute's value may be empty.
	 */
	public boolean allowsEmpty(String attrName) {
		// Undeclared names return false; a declared name allows an empty value only through the
		// empty_string marker or the ocdata type.
		List<String> realValues = attributes.get(attrName);
		return realValues != null && (realValues.contains(EMPTY_STRING) || 
				realValues.contains(OCDATA));
	}

}
