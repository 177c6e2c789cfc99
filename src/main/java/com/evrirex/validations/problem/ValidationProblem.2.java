package com.evrirex.validations.problem;

import com.evrirex.validations.problem.wai.WaiA2Error;
import com.evrirex.validations.problem.wai.WaiAA508Error;

import java.util.HashMap;
import java.util.Map;

/**
 * A validation problem: a short message paired with the core problem that describes it.
 */
public class ValidationProblem {

    /**
     * Static initializers run in textual order, so this instance and the next two are built while
     * linkMessages and both caches are still null.
     */
    public final static ValidationProblem BAD_ANCHOR = new ValidationProblem("No matching anchor name:",
            new LinkError(
                    "E049",
                    "A link was found to an anchor in the same page, but that anchor could could not be found. You need to either remove the link or add a matching anchor name."
            )
    );

    /**
     * The short message is identical to BAD_ANCHOR's. Only the core problem code (E050 against
     * E049) tells them apart, so lookups keyed on the message alone would merge the two.
     */
    public final static ValidationProblem BAD_REDIRECT_ANCHOR = new ValidationProblem("No matching anchor name:",
            new LinkError(
                    "E050",
                    "A link was found in a redirect that points to an anchor in the same page, but that anchor could could not be found. You need to amend the redirect or add a matching anchor name."
            )
    );

    /**
     * This one is built from LinkPError with a "P" code rather than LinkError with an "E" code,
     * unlike the two anchor problems above.
     */
    public final static ValidationProblem REDIRECTS_TO_ITSELF = new ValidationProblem("Link cannot be tested as it redirects to itself:",
            new LinkPError(
                    "P051",
                    "This error is caused when a page redirects to itself in an infinite loop."
            )
    );


    private final static String DEFAULT_LINK_MESSAGE = "Check your web server logs to determine the cause.";


    /**
     * The reference is final but the HashMap is mutable and unsynchronized. Writes made after
     * class initialization, concurrent with reads from other threads, need outside locking.
     */
    private final static Map<Integer, String> linkMessages = new HashMap<>();


    // Error cache
    private static Map<String, ValidationProblem> linkWarningCache;
    /**
     * Neither cache is final or initialized in its declaration, so both stay null until assigned
     * and may be replaced later, unlike the blank finals below.
     */
    private static Map<String, ValidationProblem> linkErrorCache;


    /**
     * Undefined problem
     */
    public final static ValidationProblem NO_SUCH_ELEMENT;
    /**
     * These are blank finals. The compiler requires each to be assigned exactly once during class
     * initialization, and a static initializer that reads one before its assignment runs sees
     * null.
     */
    public final static ValidationProblem TOP_LEVEL_ELEMENT;
    public final static ValidationProblem NOT_FIRST_TAG;
    public final static ValidationProblem NO_END_TAG_ALLOWED;
    public final static ValidationProblem MISSING_END_TAG;
    public final static ValidationProblem NOT_TOP_LEVEL_ELEMENT_OLD;
    public final static ValidationProblem NOT_TOP_LEVEL_ELEMENT;
    public final static ValidationProblem MISSING_DOCTYPE;
    /**
     * Text used for incorrect element problem.
     */
    public final static String INCORRECT_ELEMENT_TEXT = "This tag or content is not allowed here. One of the following was expected: ";
    /**
     * Typed as CoreProblem, not ValidationProblem, and paired with the public text constant above
     * it. The caller supplies the short message, for example that text followed by the list of
     * expected tags.
     */
    public final static CoreProblem INCORRECT_ELEMENT;

    /**
     * Text used for missing element problem.
     */
    public final static String MISSING_ELEMENT_TEXT = "One or more of the following tags are missing from within the enclosing tag: ";
    public final static CoreProblem MISSING_ELEMENT;
    public final static ValidationProblem ONLY_ONE_ALLOWED;
    public final static ValidationProblem INCORRECT_ELEMENT2;
    public final static ValidationProblem WRONG_DOCTYPE_ERROR;
    /**
     * This text starts with a closing quote, so the caller prefixes a quote and the name: "'href"
     * followed by this text gives "'href' attribute is not valid for this tag in this context:".
     * Public static final String literals are compile-time constants and are copied into other
     * classes at compile time, so a change here only reaches classes that are recompiled.
     */
    public final static String NO_SUCH_ATTRIBUTE_TEXT = "' attribute is not valid for this tag in this context:";
    public final static CoreProblem NO_SUCH_ATTRIBUTE;
    public final static String MISSING_ATTRIBUTE_TEXT = "' attribute for this tag is missing:";
    public final static CoreProblem MISSING_ATTRIBUTE;
    public final static String INVALID_ATTR_VALUE_TEXT = "' attribute does not have a valid value: ";
    public final static CoreProblem INVALID_ATTR_VALUE;
    public final static ValidationProblem MISSING_QUOTES;
    /**
     * Private and containing raw HTML markup, so the link only renders where the message is output
     * without HTML escaping.
     */
    private final static String MEDIA_TYPES = "See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml-media-types/#summary\">http://www.w3.org/TR/xhtml-media-types/#summary</a> (displayed in new window).";
    public final static ValidationProblem BAD_XML_CONTENT_TYPE;
    public final static ValidationProblem BAD_HTML_CONTENT_TYPE;
    public final static ValidationProblem WRONG_CASE_ELEMENT;
    public final static ValidationProblem WRONG_CASE_ATTRIBUTE;
    public final static ValidationProblem BAD_SINGLETON;
    public final static ValidationProblem DIFFERENT_ID_AND_NAME;
    public final static String NON_UNIQUE_ID_TEXT = "Anchor 'name' and 'id' attributes must be unique in the same document:";
    public final static CoreProblem NON_UNIQUE_ID;
    public final static ValidationProblem BAD_XML_CONTENT_TYPE_HEADER;
    public final static ValidationProblem BAD_HTML_CONTENT_TYPE_HEADER;
    public final static ValidationProblem XML_DEC_NOT_FIRST;
    public final static ValidationProblem XML_DEC_DUPLICATE;
    public final static ValidationProblem MISSING_XML_VERSION;
    public final static ValidationProblem BAD_XML_VERSION;
    public final static ValidationProblem BAD_XML_ENCODING;
    public final static ValidationProblem BAD_XML_STANDALONE;
    public final static ValidationProblem UNKNOWN_XML_ATTRIBUTE;
    public final static ValidationProblem MISSING_ROOT_ELEMENT;
    public final static ValidationProblem MISSING_PUBLIC_KEYWORD;
    public final static ValidationProblem XML_DOCTYPE_MIXED_CASE;
    public final static ValidationProblem PUBLIC_MIXED_CASE;
    public final static ValidationProblem ROOT_MIXED_CASE;
    public final static ValidationProblem BAD_CHARSET;
    public final static ValidationProblem TOO_MANY_CONTROLS;
    public final static ValidationProblem DEFAULT_SCRIPTING_LANGUAGE;
    public final static ValidationProblem DEFAULT_STYLE_LANGUAGE;
    public final static ValidationProblem NO_MATCHING_CONTROL;
    public final static ValidationProblem NO_MATCHING_CELL;
    public final static ValidationProblem NO_MATCHING_MAP;
    public final static ValidationProblem MISSING_SYSTEM_KEYWORD;
    public final static ValidationProblem SYSTEM_MIXED_CASE;
    /**
     * The caller appends a position: "'a b" followed by this text and "1" reads "'a b' attribute
     * name has an invalid character at position: 1".
     */
    public final static String INVALID_ATTR_NAME_TEXT = "' attribute name has an invalid character at position: ";
    public final static CoreProblem INVALID_ATTR_NAME;
    public final static ValidationProblem DIFFERENT_LANGS;
    public final static ValidationProblem MISSING_LANG;
    public final static ValidationProblem NO_MATCHING_ID;
    public final static ValidationProblem NO_MATCHING_DATALIST;
    public final static ValidationProblem NO_MATCHING_MENU;
    public final static ValidationProblem NO_MATCHING_FORM;
    public final static ValidationProblem NO_MATCHING_REFID;
    public final static String SIBLING_NOT_ALLOWED_TEXT = "' attribute is not allowed for this input 'type':";
    public final static CoreProblem SIBLING_NOT_ALLOWED;
    public final static ValidationProblem META_EXACTLY_ONE;
    public final static ValidationProblem ONLY_ONE_CHARSET;
    public final static ValidationProblem UTF8_ONLY;
    public final static ValidationProblem BLANK_CONTENT;
    public final static String ATTRIBUTE_NOT_ALLOWED_TEXT = "' attribute is not allowed in this context:";
    public final static CoreProblem ATTRIBUTE_NOT_ALLOWED;
    public final static ValidationProblem SCRIPT_TYPE;
    public final static ValidationProblem MISSING_META_CHARSET;
    public final static ValidationProblem CONTENT_LANG;
    public final static ValidationProblem TABLE_SUMMARY;
    public final static ValidationProblem UTF8_NOT_SET;
    /**
     * The caller appends the charset found, giving for example "The character encoding must be
     * UTF-8 and not: ISO-8859-1".
     */
    public final static String NOT_UTF8_TEXT = "The character encoding must be UTF-8 and not: ";
    public final static CoreProblem NOT_UTF8;
    public final static ValidationProblem NO_PIS;
    public final static ValidationProblem NON_EMPTY_SINGLETON;
    public final static ValidationProblem NON_SINGLETON;
    public final static ValidationProblem NO_MATCHING_MENU2;
    public final static ValidationProblem INVALID_ARIA;
    public final static ValidationProblem INVALID_ROLE;
    public final static String MISSING_ARIA_ATTRIBUTE_TEXT = "' attribute for this ARIA role is missing:";
    public final static CoreProblem MISSING_ARIA_ATTRIBUTE;
    public final static CoreProblem INVALID_ARIA_ATTRIBUTE;
    /**
     * The two parts wrap a role name and are followed by the owning roles. "tab" placed between
     * them, then "tablist", reads "Elements with the 'tab' role must be owned by an element with
     * one of these roles: tablist".
     */
    public final static String MISSING_ARIA_ROLE_TEXT1 = "Elements with the '";
    public final static String MISSING_ARIA_ROLE_TEXT2 = "' role must be owned by an element with one of these roles: ";
    public final static CoreProblem MISSING_ARIA_ROLE;
    public final static String XML_ATTRIBUTE_TEXT = "' attribute has a boolean value, and this may be ignored or cause errors in older browsers/robots:";
    public final static CoreProblem XML_ATTRIBUTE;
    public final static ValidationProblem WRONG_DOCTYPE_WARNING;
    public final static ValidationProblem MISSING_SYSTEM_ID;
    public final static ValidationProblem POOR_XML_CONTENT_TYPE;
    public final static ValidationProblem POOR_XML_CONTENT_TYPE_HEADER;
    /**
     * This is an unfinished sentence with no colon. The caller completes it with the header's
     * character set and the rest of the comparison.
     */
    public final static String MISMATCH_TEXT = "The 'content-type' HTTP header specifies a character set of ";
    public final static CoreProblem CHARSET_MISMATCH;
    /**
     * Completed by the caller in the same way as MISMATCH_TEXT, but naming the character set taken
     * from the BOM.
     */
    public final static String BOM_TEXT = "The BOM specifies character set of ";
    public final static CoreProblem CHARSET_MISMATCH_BOM;
    public final static ValidationProblem MISSING_CHARSET;
    public final static ValidationProblem IMG_BORDER;
    public final static ValidationProblem A_NAME;
    public final static ValidationProblem SCRIPT_LANGUAGE;
    public final static ValidationProblem CHARSET_NOT_ALLOWED;
    public final static ValidationProblem INVALID_META_NAME;
    public final static ValidationProblem DONT_USE_DEFAULT_ROLE;
    public final static ValidationProblem DONT_USE_DEFAULT_ARIA;
    public final static ValidationProblem BAD_CSS_COMMENT_ERROR;
    public final static ValidationProblem MISSING_CSS_QUOTE;
    public final static ValidationProblem MISSING_BLOCK_END;
    public final static ValidationProblem MISMATCHED_PAIR;
    public final static ValidationProblem MISSING_RULE;
    public final static ValidationProblem MISSING_BLOCK;
    public final static ValidationProblem MISSING_SELECTOR;
    public final static ValidationProblem BLOCK_NOT_LAST;
    public final static ValidationProblem NO_PROPERTY;
    public final static ValidationProblem INCOMPLETE_DECLARATION;
    public final static ValidationProblem MISSING_SEMI;
    public final static ValidationProblem BAD_IDENT;
    public final static ValidationProblem UNKNOWN_AT_RULE;
    public final static ValidationProblem CS_NOT_ALLOWED_HERE;
    public final static ValidationProblem CS_MUST_BE_FIRST;
    public final static ValidationProblem CS_BAD_CHARSET;
    public final static ValidationProblem IMP_MUST_BE_FIRST;
    public final static ValidationProblem INVALID_AT_RULE;
    public final static ValidationProblem INVALID_URI_CHARSET;
    public final static ValidationProblem NOT_ALLOWED_HERE;
    public final static ValidationProblem INVALID_PAGE_SELECTOR;
    public final static ValidationProblem MISSING_FONT_FAMILY;
    public final static ValidationProblem INVALID_FONT_FAMILY;
    public final static ValidationProblem MISSING_FEATURE_VALUE_LIST;
    public final static ValidationProblem INVALID_FEATURE_VALUE_LIST;
    public final static ValidationProblem MISSING_FONT_DESCRIPTOR;
    public final static ValidationProblem NAMESPACE_MUST_BE_FIRST;
    public final static CoreProblem UNKNOWN_NAMESPACE;
    public final static ValidationProblem MISSING_TYPE_DESCRIPTOR;
    public final static ValidationProblem INVALID_STYLE_NAME;
    public final static ValidationProblem PSEUDO_ELEMENT;
    public final static ValidationProblem UNKNOWN_PSEUDO;
    public final static ValidationProblem MISSING_MEDIA;
    public final static CoreProblem INVALID_MEDIA;
    public final static ValidationProblem MEDIA_QUERY_PARSING_ERROR;
    /**
     * The caller appends the feature name, for example "Unknown media feature: foo".
     * UNKNOWN_PROP_TEXT and VENDOR_EXT_TEXT below follow the same pattern.
     */
    public final static String UNKNOWN_FEATURE_TEXT = "Unknown media feature: ";
    public final static CoreProblem UNKNOWN_MEDIA_FEATURE;
    public final static CoreProblem BAD_MEDIA_VALUE;
    public final static ValidationProblem KEYFRAME_DUPLICATE;
    public final static ValidationProblem NOT_VALID_PERCENT;
    public final static String UNKNOWN_PROP_TEXT = "Unknown property: ";
    public final static CoreProblem UNKNOWN_PROPERTY;
    public final static CoreProblem BAD_VALUE;
    public final static CoreProblem BAD_DESCRIPTOR_VALUE;
    public final static ValidationProblem IMPORTANT_NOT_ALLOWED;
    public final static String VENDOR_EXT_TEXT = "A vendor extension has been used: ";
    public final static CoreProblem VENDOR_PREFIXED;

    /**
     * This text starts with "and " and holds HTML markup, so it only reads correctly when appended
     * after another reference and output unescaped.
     */
    private final static String SECTION_508 = "and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window).";
    public final static ValidationProblem A11;
    public final static ValidationProblem A63a;
    public final static ValidationProblem A11b;
    public final static ValidationProblem A11c;
    public final static ValidationProblem A62;
    public final static ValidationProblem A121;
    public final static ValidationProblem A11d;
    public final static ValidationProblem A11e;
    public final static ValidationProblem A11f;
    /**
     * The leading space lets this sentence be appended directly after another message without a
     * separator.
     */
    private final static String HTML5_LAYOUT_TABLE = " If this is not a data table and it is an HTML5 page then this is an HTML5 error as <a target=\"help\" href=\"http://www.w3.org/TR/html5/tabular-data.html#the-table-element\">layout tables should not be used in HTML5</a>.";
    public final static ValidationProblem A51;
    public final static ValidationProblem A52;
    public final static ValidationProblem A11i;
    public final static ValidationProblem A11j;
    public final static ValidationProblem A11k;
    public final static ValidationProblem A11m;
    public final static ValidationProblem A121a;
    public final static ValidationProblem AA32;
    public final static ValidationProblem AA33;
    public final static ValidationProblem AA34;
    public final static ValidationProblem AA35;
    public final static ValidationProblem AA36;
    public final static ValidationProblem AA65;
    public final static ValidationProblem AA72;
    public final static ValidationProblem AA73;
    public final static ValidationProblem AA74;
    public final static ValidationProblem AA93;
    public final static ValidationProblem AA101;
    /**
     * Private and typed as the core error class, not a ValidationProblem, so other classes cannot
     * reach it through this class.
     */
    private final static WaiAA508Error E831;
    public final static ValidationProblem AA124;
    public final static ValidationProblem AA124a;
    public final static ValidationProblem AA124b;
    public final static ValidationProblem AA124c;
    public final static ValidationProblem AA124d;
    /**
     * Private and holds an HTML link, so it only renders as a link where output is not escaped.
     */
    private final static String LINK_TEXT = "See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text</a> (displayed in new window).";
    public final static ValidationProblem AA131a;
    public final static ValidationProblem AA131b;
    /**
     * After the bracketed prefix, AA131d_TEXT matches WCAG2_244B_TEXT word for word. They are
     * separate constants, so editing one leaves the other unchanged.
     */
    public final static String AA131c_TEXT = "[WCAG1 13.1 (AA)] Use the 'title' attribute to distinguish between different links that use the same link text:";
    public final static CoreProblem AA131c;
    public final static String AA131d_TEXT = "[WCAG1 13.1 (AA)] Use different values for 'title' attributes with links that use the same link text:";
    public final static CoreProblem AA131d;
    public final static ValidationProblem AA132;
    public final static ValidationProblem AA112;
    public final static ValidationProblem AA112a;
    public final static ValidationProblem AA33a;
    public final static ValidationProblem AA75;
    public final static ValidationProblem AA132a;
    public final static ValidationProblem AA35b;
    public final static ValidationProblem AAA43;
    public final static ValidationProblem AAA42;
    public final static ValidationProblem AAA55;
    public final static ValidationProblem AAA55a;
    public final static ValidationProblem AAA56;
    public final static ValidationProblem AAA136;
    public final static ValidationProblem A63;
    public final static ValidationProblem A91;
    public final static ValidationProblem A11g;
    public final static ValidationProblem US508d;
    public final static ValidationProblem A11h;
    public final static ValidationProblem AA35a;
    public final static ValidationProblem AA123;
    public final static ValidationProblem AA123a;
    public final static ValidationProblem AAA136a;
    public final static ValidationProblem AAA136b;
    public final static ValidationProblem AAA136c;
    public final static ValidationProblem AAA95;
    public final static ValidationProblem WCAG2_F65;
    public final static ValidationProblem WCAG2_F65A;
    public final static ValidationProblem WCAG2_F30;
    public final static ValidationProblem WCAG2_H67;
    public final static ValidationProblem WCAG2_H35;
    public final static ValidationProblem WCAG2_H53;
    public final static ValidationProblem WCAG2_H65;
    /**
     * The caller appends the duplicated description text to this message.
     */
    public final static String WCAG2_H2_TEXT = "[WCAG2 2.4.4/2.4.9 (A/AAA)] Unnecessary duplication of link description:";
    public final static CoreProblem WCAG2_H2;
    public final static CoreProblem WCAG2_H2A;
    public final static ValidationProblem WCAG2_F25;
    public final static ValidationProblem WCAG2_F25A;
    public final static ValidationProblem WCAG2_H30;
    public final static ValidationProblem WCAG2_H32;
    public final static ValidationProblem WCAG2_H39;
    /**
     * Private core error like E831. Only this class can use it directly.
     */
    private final static WaiA2Error E874;
    public final static ValidationProblem WCAG2_H44A;
    public final static ValidationProblem WCAG2_H44B;
    public final static ValidationProblem WCAG2_F72;
    public final static ValidationProblem WCAG2_H73;
    public final static ValidationProblem WCAG2_H63;
    public final static ValidationProblem WCAG2_H64;
    public final static ValidationProblem WCAG2_131;
    public final static ValidationProblem WCAG2_131A;
    public final static ValidationProblem WCAG2_H71;
    public final static ValidationProblem WCAG2_F41;
    public final static ValidationProblem WCAG2_F43;
    public final static ValidationProblem WCAG2_F47;
    /**
     * Private core error like E831 and E874.
     */
    private final static WaiA2Error E885;
    public final static ValidationProblem WCAG2_F68;
    public final static ValidationProblem WCAG2_F68B;
    public final static ValidationProblem WCAG2_F68C;
    public final static ValidationProblem WCAG2_F68D;
    public final static ValidationProblem WCAG2_H36;
    public final static ValidationProblem WCAG2_F55;
    public final static ValidationProblem WCAG2_H45;
    public final static ValidationProblem WCAG2_H45A;
    public final static ValidationProblem WCAG2_F16;
    public final static ValidationProblem WCAG2_F54;
    public final static ValidationProblem WCAG2_G140;
    public final static ValidationProblem WCAG2_F20;
    /**
     * The caller appends the duplicated value, for example "[WCAG2 4.1.1 (A)] Duplicate 'id' value
     * found: main".
     */
    public final static String WCAG2_F77_TEXT = "[WCAG2 4.1.1 (A)] Duplicate 'id' value found:";
    public final static CoreProblem WCAG2_F77;
    public final static ValidationProblem WCAG2_F62;
    /**
     * The caller appends the key that is repeated, in the same way as WCAG2_F77_TEXT.
     */
    public final static String WCAG2_F17_TEXT = "[WCAG2 1.3.1/4.1.1 (A)] Duplicate 'accesskey' value:";
    public final static CoreProblem WCAG2_F17;
    public final static ValidationProblem WCAG2_F17A;
    public final static ValidationProblem WCAG2_241;
    public final static String WCAG2_244B_TEXT = "[WCAG2 2.4.4 (A)] Use different values for 'title' attributes with links that use the same link text:";
    public final static CoreProblem WCAG2_244B;
    public final static ValidationProblem WCAG2_F40;
    public final static ValidationProblem WCAG2_ONKEY;
    public final static ValidationProblem WCAG2_EMBED;
    public final static ValidationProblem WCAG2_144;
    public final static ValidationProblem WCAG2_F88;
    public final static ValidationProblem WCAG2_F84;
    public final static ValidationProblem WCAG2_H67W;
    public final static ValidationProblem WCAG2_H33W;
    public final static ValidationProblem WCAG2_F65W;
    public final static ValidationProblem WCAG2_H71W;
    public final static ValidationProblem WCAG2_H57W;
    public final static ValidationProblem WCAG2_H71AW;
    public final static ValidationProblem WCAG2_H45W;
    public final static ValidationProblem WCAG2_H45WA;
    /**
     * This shares its prefix with WCAG2_244B_TEXT, but it describes different links with the same
     * text, whereas that one asks for different titles.
     */
    public final static String WCAG2_244A_TEXT = "[WCAG2 2.4.4 (A)] Different links that use the same link text may be confusing:";
    public final static CoreProblem WCAG2_244A;
    public final static ValidationProblem WCAG2_H69;
    public final static ValidationProblem WCAG2_241a;
    public final static ValidationProblem WCAG2_241b;
    public final static ValidationProblem F36;
    public final static ValidationProblem WCAG2_H46;
    public final static ValidationProblem WCAG2_G131;
    public final static ValidationProblem WCAG2_H28;
}
