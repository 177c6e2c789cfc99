/*
 * Holds the catalogue of problems a web page checker can report, each pairing a short HTML
 * headline with a CoreProblem that carries a code such as E604 and a longer HTML explanation. Most
 * entries are shared public constants built once during class initialization. Those declared as
 * blank finals get their values in the second static block. Several headlines share one
 * CoreProblem, and bare CoreProblem constants sit beside text fragments so a caller can build a
 * headline around a tag or attribute name. Link problems keyed by a number are built on demand by
 * newLinkWarning and newLinkError, which take their long text from a table filled by the first
 * static block and cache each result by number and headline.
 */
package com.evrirex.validations.problem;

import com.evrirex.validations.problem.wai.WaiA2Error;
import com.evrirex.validations.problem.wai.WaiA2PError;
import com.evrirex.validations.problem.wai.WaiA2Warning;
import com.evrirex.validations.problem.wai.WaiA508Error;
import com.evrirex.validations.problem.wai.WaiA508PError;
import com.evrirex.validations.problem.wai.WaiA508Warning;
import com.evrirex.validations.problem.wai.WaiAA2Error;
import com.evrirex.validations.problem.wai.WaiAA2Warning;
import com.evrirex.validations.problem.wai.WaiAA508Error;
import com.evrirex.validations.problem.wai.WaiAAA2Error;
import com.evrirex.validations.problem.wai.WaiAAA2Warning;
import com.evrirex.validations.problem.wai.WaiAAA508Warning;
import com.evrirex.validations.problem.wai.WaiAAAError;
import com.evrirex.validations.problem.wai.WaiAAAPError;
import com.evrirex.validations.problem.wai.WaiAAAWarning;
import com.evrirex.validations.problem.wai.WaiAAError;
import com.evrirex.validations.problem.wai.WaiAAPError;
import com.evrirex.validations.problem.wai.WaiAAWarning;
import com.evrirex.validations.problem.wai.WaiAError;
import com.evrirex.validations.problem.wai.WaiAPError;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances are plain holders: the constructor stores both parts, the two getters return them, and
 * this class has no setters, so a ValidationProblem keeps its pair for its whole life. The class
 * has no equals or hashCode of its own, so equality is identity. Two instances built with equal
 * text are still distinct objects, and two constants that share one CoreProblem, such as the five
 * label headlines around E831, differ only in their headline.
 */
public class ValidationProblem {

    /**
     * Each public ValidationProblem constant below is one shared instance, handed out wherever
     * that problem is reported. Its short message and core problem should be treated as fixed once
     * built. The core problem is set only by the constructor and never reassigned in this class;
     * the instance may be shared with other ValidationProblem objects built around the same
     * CoreProblem.
     */
    private CoreProblem coreProblem;
    /**
     * The headline shown ahead of the detail. Headlines and long messages are HTML fragments:
     * literal angle brackets are written as &lt; and &gt; so tag names display as text, while
     * links are real anchor tags aimed at the "help" target. Keep that escaping when editing any
     * message.
     */
    private String shortMessage;

    /**
     * A fragment ending in a colon and a space, ready for one or more line numbers: SEE + "12, 40"
     * gives " See matching tag(s) on line(s): 12, 40". The leading space lets it be appended
     * straight after a sentence that ends in a full stop.
     */
    public static final String SEE = " See matching tag(s) on line(s): ";
    /**
     * Starts with a comma and no space, so it attaches directly to the phrase before it. It ends
     * with a colon, so the conflicting value can follow on the same line.
     */
    public static final String WHICH_IS_DIFFERENT = ", which is different to the value given here:";
    /**
     * Opens a single quote that the fragments beginning "' attribute" close. For example, THE +
     * "href" + MISSING_ATTR_VALUE_TEXT gives "The 'href' attribute's value is missing:", and THE +
     * "class" + DUPLICATE_ATTR_TEXT gives "The 'class' attribute is duplicated:".
     */
    public static final String THE = "The '";
    /**
     * Prefix newLinkWarning joins directly to the number with no padding, so 302 becomes "W302"
     * and 42 becomes "W42".
     */
    private static final String W="W";
    /**
     * Prefix newLinkError uses when the number is 100 or more, so 404 becomes "E404".
     */
    private static final String E="E";
    /**
     * Prefix newLinkError uses below 100. It adds exactly one zero, so 42 becomes "E042", matching
     * the three digits of the fixed codes, while a single digit such as 7 becomes "E07".
     */
    private static final String E0="E0";
    /**
     * A compile-time constant. Its value is folded into the BROKEN_LINKS text when this class is
     * compiled, and copied into any other class that reads it, so changing it means recompiling
     * those classes too. The BROKEN_LINKS text reads it as a count of links.
     */
    public static final int LINK_PIECE_LIMIT = 8000;
    /**
     * Folded into the MAX_TAGS text as a count of tags, on the same compile-time terms as
     * LINK_PIECE_LIMIT. The number shown to users and the number seen by any class compiled
     * against it both come from this one literal.
     */
    public static final int MAX_PIECE_LIMIT = 15000;

    /**
     * All four of these carry the code "EXXX", so the code cannot tell them apart. Only their
     * CoreProblem class (HtmlError, AccessibilityError, LinkError or CssError) and their text
     * differ. They are bare cores with no headline, and each text names one class attribute.
     */
    public static final CoreProblem HTML_VALIDATION = new HtmlError("EXXX", "This is a dummy used with the '-tv-ignore-html' class attribute");
    /**
     * This one is an AccessibilityError, while the accessibility problems further down use the
     * Wai... classes. Grouping by class therefore keeps this entry apart from them.
     */
    public static final CoreProblem WAI_VALIDATION = new AccessibilityError("EXXX", "This is a dummy used with the '-tv-ignore-access' class attribute");
    /**
     * Shares the LinkError class with FILE_NOT_FOUND and the fixed link errors, so class alone
     * does not single it out. Its "EXXX" code does.
     */
    public static final CoreProblem LINK_VALIDATION = new LinkError("EXXX", "This is a dummy used with the '-tv-ignore-links' class attribute");
    /**
     * Built here, during field initialization, well ahead of the CssError constants from E700 up,
     * which are only assigned in the second static block.
     */
    public static final CoreProblem CSS_VALIDATION = new CssError("EXXX", "This is a dummy used with the '-tv-ignore-css' class attribute");

    /**
     * BINARY_FILE, MAX_TAGS, BROKEN_LINKS and NO_TAGS all use "E000" with a ParsingError, so that
     * code groups them. Each headline says what was not checked. The codes from E001 up instead
     * describe a fault found inside the page.
     */
    public static final ValidationProblem BINARY_FILE = new ValidationProblem("This page was not checked as it appeared to contain a binary file:",
    		new ParsingError("E000", "One or more characters were discovered which appear to mean that the file is a binary file and not a web page."));

    /**
     * The long text is a constant expression, string literals joined to the int constant
     * MAX_PIECE_LIMIT, so with the current value it reads "no more than 15000 tags". That wording
     * is fixed when this class is compiled.
     */
    public static final ValidationProblem MAX_TAGS = new ValidationProblem("This page was not checked as it contains too many tags:",
    		new ParsingError("E000", "Due to the online service being subjected to DoS attacks in the past we've had to limit pages to no more than " + MAX_PIECE_LIMIT + " tags. This restriction does not apply to the desktop tools."));

    /**
     * Per its headline, only broken-link checking is skipped here. Its text embeds
     * LINK_PIECE_LIMIT, which reads "no more than 8000 links" with the current value.
     */
    public static final ValidationProblem BROKEN_LINKS = new ValidationProblem("Broken links were not checked for on this page as it contains too many links:",
    		new ParsingError("E000", "Due to the online service being subjected to DoS attacks in the past we've had to limit pages to no more than " + LINK_PIECE_LIMIT + " links. This restriction does not apply to the desktop tools."));

    /**
     * For a page with no tags at all. It uses the shared "E000" code and ParsingError class, so it
     * sorts with the checks that did not run, not with the E6xx HTML errors.
     */
    public static final ValidationProblem NO_TAGS = new ValidationProblem("Page didn't contain any HTML tags to validate:",
    		new ParsingError("E000", "The page appeared to be empty or didn't contain any HTML tags."));

    /**
     * These six ints run from 0 to 5 and are plain codes. Nothing in this class maps them to the
     * ValidationProblem constants with similar names, so any such mapping is kept by the code that
     * uses them.
     */
    public static final int WELL_FORMED=0;
    public static final int MALFORMED=1;
    /**
     * MISSING_END through EXTRA_END are declared in the same order as the E001 to E004 problems
     * below: a missing &gt;, a missing &lt;, an extra &lt; and an extra &gt;. Renumbering these
     * ints changes nothing in this class.
     */
    public static final int MISSING_END=2;
    public static final int MISSING_START=3;
    public static final int EXTRA_START=4;
    public static final int EXTRA_END=5;
    /**
     * Private, and joined onto the end of each of the E001 to E004 texts. Because it is a literal,
     * it is a compile-time constant and those four texts fold whole at compile time. It holds a
     * real anchor tag, so unlike the tag names in the text around it, it must stay unescaped.
     */
    private static final String SEE_CHARSET = "See <a target=\"help\" href=\"http://www.w3.org/TR/html4/charset.html#h-5.3.2\">http://www.w3.org/TR/html4/charset.html#h-5.3.2</a> (displayed in new window).";

    /**
     * The texts are HTML fragments, not plain text. A literal '<' is written as &lt;, and advice
     * to type &lt; in a page is written as &amp;lt;, which a browser shows as "&lt;".
     */
    public static final ValidationProblem MISSING_END_ERROR = new ValidationProblem("There is either a &gt; missing or you may have used &lt; instead of &amp;lt; in the content:",
    		new ParsingError("E001", "A &gt; character was expected but was not found. Sometimes this error appears when you have mismatched quotes, but more often it is caused by using a &lt; character in the text. The &lt; character should only be used to start a new tag. Within text you should use the character reference &amp;lt; instead. " + SEE_CHARSET));

    /**
     * The mirror of MISSING_END_ERROR with the two brackets swapped: here a &lt; was expected, and
     * the advice is to write &amp;gt; for a literal &gt; in text. The headline uses the same
     * double escaping, so a browser shows the character reference itself rather than the bracket.
     */
    public static final ValidationProblem MISSING_START_ERROR = new ValidationProblem("There is either a &lt; missing or you may have used &gt; instead of &amp;gt; in the content:",
    		new ParsingError("E002", "A &lt; character was expected but was not found. Sometimes this error appears when you have mismatched quotes, but more often it is caused by using a &gt; character in the text. The &gt; character should only be used to end a tag. Within text you should use the character reference &amp;gt; instead. " + SEE_CHARSET));

    /**
     * E001 and E002 report a character that was expected and not found. E003 and E004 report one
     * found where it was not expected. The advice about character references is the same in all
     * four.
     */
    public static final ValidationProblem EXTRA_START_ERROR = new ValidationProblem("There is either an extra &lt; or you may have used &lt; instead of &amp;lt; in the content:",
    		new ParsingError("E003", "A &lt; character was found in an unexpected place. This is often caused by using a &lt; character in the text. The &lt; character should only be used to start a new tag. Within text you should use the character reference &amp;lt; instead. " + SEE_CHARSET));

    /**
     * E004 closes the run of four bracket problems that end with SEE_CHARSET. A change to that one
     * link fragment reaches all four texts at once.
     */
    public static final ValidationProblem EXTRA_END_ERROR = new ValidationProblem("There is either an extra &gt; or you may have used &gt; instead of &amp;gt; in the content:",
    		new ParsingError("E004", "A &gt; character was found in an unexpected place. This is often caused by using a &gt; character in the text. The &gt; character should only be used to end a tag. Within text you should use the character reference &amp;gt; instead. " + SEE_CHARSET));

    /**
     * The example in the text shows raw double quotes, escaped for Java as \". The suggested
     * replacement is written as &amp;#34;, which a browser displays as the reference &#34; rather
     * than as a quote mark, so the reader sees exactly what to type.
     */
    public static final ValidationProblem MISMATCHED_QUOTES = new ValidationProblem("Extra quote character found or quote character missing:",
    		new ParsingError("E005", "There is either an unnecessary extra single or double quote character or there is a missing quote. This may be caused by putting single or double quote characters within quoted text eg \"Mary said \"hello\" to her friends\". In this case you should replace the quote character with the character reference equivalent e.g. \"Mary said &amp;#34;hello&amp;#34; to her friends\". Note that this error may cause several others to appear that can all be fixed by correcting this issue. See <a target=\"help\" href=\"http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.2\">http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.2</a> (displayed in new window)."));

    /**
     * A complete headline for when no attribute name is to hand. MISSING_ATTR_VALUE_TEXT below is
     * the fragment for when one is, as in THE + name + MISSING_ATTR_VALUE_TEXT. Both match the
     * wording of the E006 text.
     */
    public static final String MISSING_ATTR_PLAIN = "The attribute's value is missing:";
    /**
     * Starts with a closing quote and has no space before "attribute", so it must follow a name
     * that itself follows an opening quote.
     */
    public static final String MISSING_ATTR_VALUE_TEXT = "' attribute's value is missing:";
    /**
     * A bare CoreProblem rather than a ValidationProblem, so the headline can depend on whether
     * the attribute name is known. Each ValidationProblem built around it refers to this one E006
     * instance.
     */
    public static final CoreProblem MISSING_ATTR_VALUE = new ParsingError("E006", "It appears that you have specified an attribute name but not supplied the attribute's value. If the value does appear to be present then this error may have been be caused by a badly formatted tag possibly with single or double quotes in the wrong place or even mismatched.");

    /**
     * Joined around the attribute name, so NOT_ENTITY_ATTR_0 + "href" + NOT_ENTITY_ATTR_1 gives
     * "Found '&amp;' within 'href'. You should use '&amp;amp;' instead:".
     */
    public static final String NOT_ENTITY_ATTR_0 = "Found '&amp;' within '";
    public static final String NOT_ENTITY_ATTR_1 = "'. You should use '&amp;amp;' instead:";
    /**
     * A bare E007 core that goes with the NOT_ENTITY_ATTR_0 and NOT_ENTITY_ATTR_1 fragments. Its
     * text says only the first problem in an attribute is marked, so the text describes one
     * headline per attribute.
     */
    public static final CoreProblem NOT_ENTITY_ATTR = new ParsingError("E007", "You should not use the &amp; character within attribute values as this may be confused with the start of character references. This error may also appear if you used a character reference but did not terminate it with a semicolon. Only the first problem in the attribute will be marked, so look out for others.");

    /**
     * BAD_ENTITY_0 opens a quote after '&amp;' for the reference name. BAD_ENTITY_1 closes it and
     * opens another for the attribute name.
     */
    public static final String BAD_ENTITY_0 = "Found invalid character reference '&amp;";
    /**
     * No fragment in this class closes the second quote. BAD_ENTITY_0 + "nbps" + BAD_ENTITY_1 +
     * "title" reads "Found invalid character reference '&amp;nbps' within 'title" until something
     * more is appended.
     */
    public static final String BAD_ENTITY_1 = "' within '";
    /**
     * E008 covers entity references inside attribute values. INVALID_ENTITY (E012) below is the
     * counterpart for references in content.
     */
    public static final CoreProblem BAD_ENTITY = new ParsingError("E008", "A character entity reference was found in an attribute that is not defined as part of the HTML specification being validated against. This error may be caused by using an &amp; character when no character reference was intended, in which case use '&amp;amp;' instead.It may also be caused by specifying an invalid numeric reference containing non-numeric characters.");

    /**
     * A second, separate instance with the same code "E008" and the same text as BAD_ENTITY.
     * Compared by identity the two differ, so code that checks which constant it holds can tell
     * them apart, while anything keyed on the code string sees one problem.
     */
    public static final CoreProblem BAD_ENTITY5 = new ParsingError("E008", "A character entity reference was found in an attribute that is not defined as part of the HTML specification being validated against. This error may be caused by using an &amp; character when no character reference was intended, in which case use '&amp;amp;' instead.It may also be caused by specifying an invalid numeric reference containing non-numeric characters.");

    /**
     * Unlike the quote-led fragments, this one ends with no trailing space or quote, so whatever
     * is appended supplies its own leading space. INVALID_ATTR_CHARS_0 + " 'width'" +
     * INVALID_ATTR_CHARS_1 + "3" gives "Invalid characters found in 'width' attribute's value
     * starting at character: 3".
     */
    public static final String INVALID_ATTR_CHARS_0 = "Invalid characters found in";
    public static final String INVALID_ATTR_CHARS_1 = " attribute's value starting at character: ";
    /**
     * E009 is a bare core. Its text covers only values written without quotes and lists the
     * characters such a value may hold, so it fits the unquoted case. E623 further down is the
     * stricter XHTML rule, under which every value needs quotes.
     */
    public static final CoreProblem INVALID_ATTR_CHARS = new ParsingError("E009", "It is good practice to always put quotes around an attribute's value. But if you do not use quotes then you are only allowed to use the characters (a-z and A-Z), digits (0-9), hyphen (ASCII decimal 45), period (ASCII decimal 46), underscore (ASCII decimal 95), and colon (ASCII decimal 58). See <a target=\"help\" href=\"http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.2\">http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.2</a> (displayed in new window).");

    /**
     * A private fragment that starts with a space and holds a real anchor. It is joined onto the
     * end of the E010 text, which ends with "recognises", so the anchor completes that sentence.
     * The E6xx doctype texts further down spell out their own anchor instead of using this one.
     */
    private static final String SEE_DOCTYPE = " <a target=\"help\" href=\"https://www.validator-vendor.example/support/doctypes.html\">here</a> (displayed in new window).";

    /**
     * E010 is a ParsingError for a doctype that is present but unrecognised or malformed.
     * MISSING_DOCTYPE (E608) is the HtmlError for one that is absent. Both headlines carry the
     * same note that a best-fit doctype may be used when auto-detecting.
     */
    public static final ValidationProblem UNRECOGNISED_DTD = new ValidationProblem("Unrecognised or malformed &lt;!DOCTYPE&gt; tag (if \"auto-detecting\" then a best-fit &lt;!DOCTYPE&gt; will be used):",
    		new ParsingError("E010", "Common reasons for this error are a misspelt declaration, the wrong case used (the declaration is case-sensitive), or an incomplete declaration. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises" + SEE_DOCTYPE));

    /**
     * Has the same headline as INCOMPLETE_HTML_ENTITY (E014) but a different code and text. E011
     * advises writing &amp;amp; for a bare ampersand, while E014 points at a reference that lacks
     * its semicolon. A report that shows only headlines cannot tell the two apart.
     */
    public static final ValidationProblem INCOMPLETE_ENTITY = new ValidationProblem("Found '&amp;' within content without a terminating ';':",
    		new ParsingError("E011", "You should not use the &amp; character within content as this may be confused with the start of character references. You should use '&amp;amp;' instead."));

    /**
     * Private, and declared above the two constants that use it. A static initializer that names,
     * by simple name, a static field declared further down is an illegal forward reference, so
     * moving this below INVALID_ENTITY would not compile.
     */
    private static final CoreProblem E012 = new ParsingError("E012", "A character entity reference was found that is not defined as part of the HTML specification being validated against. This error may be caused by using an &amp; character when no character reference was intended, in which case use '&amp;amp;' instead. It may also be caused by specifying an invalid numeric reference containing non-numeric characters. Also note that HTML Polyglot only allows the five basic XML entity references.");
    /**
     * INVALID_ENTITY and INVALID_ENTITY5 are distinct objects with the same headline around the
     * one E012 core. They report identically but stay separable by identity, and editing E012
     * changes both.
     */
    public static final ValidationProblem INVALID_ENTITY = new ValidationProblem("Found invalid character reference:", E012);
    public static final ValidationProblem INVALID_ENTITY5 = new ValidationProblem("Found invalid character reference:", E012);

    /**
     * The E013 text tells the user that extra whitespace has been removed from the report, so the
     * source shown may differ from the page. The headline alone does not say so.
     */
    public static final ValidationProblem BADLY_DEFINED_SINGLETON = new ValidationProblem("Badly defined self-closing tag:",
    		new ParsingError("E013", "A self closing tag should end with '/>'. There should be no whitespace between the '/' and the '>' characters. Note that in the report above this extra whitespace will have been removed for you, so you need to consult the original source."));

    /**
     * Only the code and text set this apart from INCOMPLETE_ENTITY. If either headline changes,
     * keep the two texts distinct enough to show which case applies.
     */
    public static final ValidationProblem INCOMPLETE_HTML_ENTITY = new ValidationProblem("Found '&amp;' within content without a terminating ';':",
    		new ParsingError("E014", "This error typically appears if you used a character reference but did not terminate it with a semicolon."));

    /**
     * For a capital X in a hexadecimal reference. The text ties the rule to XHTML, and the E622
     * text further down repeats the point about the lowercase x.
     */
    public static final ValidationProblem BAD_HEX_REPRESENTATION = new ValidationProblem("Found 'X' within character entity reference:",
    		new ParsingError("E015", "This error appears if you used a hexadecimal entity reference with a capital 'X'. In XHTML you must use a lowercase 'x'. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml1/#h-4.12\">http://www.w3.org/TR/xhtml1/#h-4.12</a> (displayed in new window)."));

    /**
     * Example: THE + "class" + DUPLICATE_ATTR_TEXT gives "The 'class' attribute is duplicated:".
     */
    public static final String DUPLICATE_ATTR_TEXT = "' attribute is duplicated:";
    /**
     * The text says names are compared case-insensitively, so 'ID' and 'id' on one tag count as
     * duplicates under this description.
     */
    public static final CoreProblem DUPLICATE_ATTR = new ParsingError("E016", "It appears that you have specified two attributes with the same case-insensitive name. The second attribute will normally be ignored but this cannot be guaranteed.");

    /**
     * Comment problems come at two severities. E017 and E019 are ParsingErrors, and W002 and W003
     * are ParsingWarnings. E017 and W002 both say the comment could not be displayed, but E017's
     * text cites both the HTML5 and the older comment rules, while W002 cites only the older one.
     */
    public static final ValidationProblem BAD_COMMENT_ERROR = new ValidationProblem("There appears to be a badly formed comment here (comment could not be displayed):",
    		new ParsingError("E017", "Most browsers can cope with badly formed comments but some robots may not. So it pays to define comments correctly to ensure your site is indexed properly. The definition of a valid comment in HTML5 may be found at <a target=\"help\" href=\"http://www.w3.org/TR/html5/syntax.html#comments\">http://www.w3.org/TR/html5/syntax.html#comments</a> (displayed in new window). For other versions of HTML see<a target=\"help\" href=\"http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4\">http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4</a> (displayed in new window)."));

    /**
     * The headline says only the start of the section is shown, because no end was found to bound
     * it.
     */
    public static final ValidationProblem BAD_CDATA = new ValidationProblem("There appears to be a badly formed CDATA section on this line (only start of section shown):",
    		new ParsingError("E018", "The end of the CDATA section could not be found."));

    /**
     * The same rule as BAD_HTML_COMMENT (W003) at error severity: this headline says "must not"
     * where W003 says "should not". Only the CoreProblem class and code show which one applies.
     */
    public static final ValidationProblem BAD_HTML5_COMMENT = new ValidationProblem("Comments must not contain two or more '-' characters (comment could not be displayed):",
    		new ParsingError("E019", "Most browsers can cope with badly formed comments but some robots may not. So it pays to define comments correctly to ensure your site is indexed properly. The definition of a valid comment in HTML may be found at <a target=\"help\" href=\"http://www.w3.org/TR/html5/syntax.html#comments\">http://www.w3.org/TR/html5/syntax.html#comments</a> (displayed in new window)."));

    /**
     * The first ParsingWarning and the first W code in this class. Its text calls the problem
     * minor.
     */
    public static final ValidationProblem EXTRA_WHITESPACE = new ValidationProblem("There should not be any white space at the start or end of an attribute's value:",
    		new ParsingWarning("W001", "There should not be any white space at the start or end of an attribute's value. This is a minor issue and can probably be ignored. See <a target=\"help\" href=\"http://www.w3.org/TR/html4/types.html#type-id\">http://www.w3.org/TR/html4/types.html#type-id</a> (displayed in new window) for more info."));

    public static final ValidationProblem BAD_COMMENT = new ValidationProblem("There appears to be a badly formed comment on this line (comment could not be displayed). Comments must start with \"&lt;!--\" :",
    		new ParsingWarning("W002", "Most browsers can cope with badly formed comments but some robots may not. So it pays to define comments correctly to ensure your site is indexed properly. The definition of a valid comment in HTML may be found at <a target=\"help\" href=\"http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4\">http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4</a> (displayed in new window)."));

    public static final ValidationProblem BAD_HTML_COMMENT = new ValidationProblem("Comments should not contain two or more '-' characters (comment could not be displayed):",
    		new ParsingWarning("W003", "Most browsers can cope with badly formed comments but some robots may not. So it pays to define comments correctly to ensure your site is indexed properly. The definition of a valid comment in HTML may be found at <a target=\"help\" href=\"http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4\">http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4</a> (displayed in new window)."));

    /**
     * E020 reports an end tag with no start tag. Its text gives a badly nested example in which
     * every bracket is escaped, so a browser shows the tags as text instead of treating them as
     * markup.
     */
    public static final ValidationProblem MISSING_TAG = new ValidationProblem("No matching start tag found:",
    		new ParsingError("E020", "There are two common causes of this error. Either you have forgotten the start tag, or you may have tags that are improperly nested e.g. &lt;b&gt;&lt;i&gt;&lt;/b&gt;&lt;/i&gt;"));

    /**
     * Per the text, an empty tag here means a &lt; directly followed by &gt;, and E021 puts it
     * down to using both characters in text.
     */
    public static final ValidationProblem EMPTY_TAG = new ValidationProblem("Empty tag:",
    		new ParsingError("E021", "This error may be caused by inadvertently using &lt; and &gt; characters together in the text rather than representing these characters using &amp;lt; and &amp;gt; instead"));

    public static final ValidationProblem END_WITH_ATTRIBUTES = new ValidationProblem("Attributes are not allowed in end tags:",
    		new ParsingError("E022", "End tags cannot have attributes. You may have inadvertently added a '/' character at the beginning of a tag by mistake."));

    public static final ValidationProblem MISSING_ATTR_NAME = new ValidationProblem("An attribute name is missing",
    		new ParsingError("E023", "It appears that you have specified an attribute value but not supplied the attribute's name. This tends to indicate a badly formatted tag possibly with single or double quotes in the wrong place or mismatched. Check that there are no extra or missing quote characters."));

    /**
     * E024 covers a tag with a '/' at both ends, which clashes an end tag with a self-closing one.
     * E022 covers an end tag that has attributes.
     */
    public static final ValidationProblem ENDTAG_AND_SINGLETON = new ValidationProblem("Extra '/' character found within tag:",
    		new ParsingError("E024", "A '/' character was found at the start of a tag and at the end of a tag. One of the two '/' characters should be removed."));

    /**
     * Ends with a colon and a space, ready for the offending character. The E027 text warns that
     * the character shown may not match the page, since it was read through a character set that
     * lacks it.
     */
    public static final String BAD_CHARACTER_TEXT = "Found character that is not allowed in the character set: ";
    public static final CoreProblem BAD_CHARACTER = new ParsingError("E027", "The character set being used to read the page does not support the character you are trying to use. Either replace the character with one that is valid, or change the character set to one that supports it. Note that the character shown in the results may not be the original.");

    public static final ValidationProblem CONDITIONAL_COMMENT = new ValidationProblem("Unrecognised reserved name - possibly an invalid conditional comment:",
    		new ParsingError("E028", "Most browsers can cope with invalid tags but some robots may not. So it pays to use valid tags to ensure your site is indexed properly. In this case you may be using a Microsoft 'downlevel-revealed conditional comment'. If so, try converting this to a 'downlevel-hidden conditional comment' by hiding it within a &lt;!-- comment --&gt;"));

    /**
     * Ends mid-sentence with a trailing space, so the header's character set name follows it, as
     * in BOM_MISMATCH_TEXT + "ISO-8859-1".
     */
    public static final String BOM_MISMATCH_TEXT = "The BOM specifies a character set of UTF16, but the 'content-type' HTTP header specifies ";
    /**
     * The E029 text says the HTTP header takes precedence over the BOM. CHARSET_MISMATCH_BOM
     * (W610) says the BOM beats a &lt;meta&gt; tag. Taken together, the texts describe the order
     * header, then BOM, then tag.
     */
    public static final CoreProblem BOM_MISMATCH = new ParsingError("E029", "The page starts with a Byte Order Mark (BOM) that is different to the character encoding specified in the 'content-type' HTTP header. The HTTP header information always takes precedence and this may cause the entire document to be full of errors.");

    /**
     * Ends with ": " so a list of words can follow. SPELLING below is built from this string and
     * from SPELL_CHECK, and both must stay declared above it, since a static initializer may not
     * name a field declared further down.
     */
    public static final String SPELL_MESSAGE = "Spelling mistakes: ";
    public static final CoreProblem SPELL_CHECK = new SpellingError("E031", "Words that are not found in the dictionary are highlighted followed by a list of suggested replacements in brackets. To correct this warning replace the word with one of the suggestions or an alternative word. If you believe the word to be correct then with Total Validator Pro you can add the word to a corrections dictionary by clicking on it as described in the documentation.");
    /**
     * A single shared instance that always carries the same headline. Any words listed after
     * SPELL_MESSAGE are not part of it.
     */
    public static final ValidationProblem SPELLING = new ValidationProblem(SPELL_MESSAGE, SPELL_CHECK);

    /**
     * Ends with a colon and a space, so a link can follow, as in LINK_MESSAGE + "page.html".
     */
    public static final String LINK_MESSAGE = "Problem with link: ";
    /**
     * P040 and P041 are LinkPErrors, a third kind beside errors and warnings, and both texts ask
     * the user to test the link by hand.
     */
    public static final ValidationProblem INVALID_URL = new ValidationProblem("URL appears invalid:",
    		new LinkPError("P040", "The link being tested was not recognised as a valid URL. You should test this link manually."));

    /**
     * Ends with ": ", so the failure detail can follow. It goes with the bare P041 core below,
     * which has no headline of its own.
     */
    public static final String CONNECTION_FAILURE_TEXT = "Connection failure: ";

    public static final CoreProblem CONNECTION_FAILURE = new LinkPError("P041", "The link could not be tested due to a connection failure. You should test this link manually.");
    /**
     * Used as a key in linkMessages, so newLinkError(BAD_CHAR_NUM, BAD_CHAR2) builds code "E042"
     * with the bad-character text rather than DEFAULT_LINK_MESSAGE. BAD_CHAR and BAD_CHAR2 are its
     * two headlines: the first waits for an attribute name and a closing quote, and the second is
     * complete.
     */
    public static final int BAD_CHAR_NUM = 42;
    /**
     * Ends in an opening quote, so an attribute name and a closing quote must follow it: BAD_CHAR
     * + "href':" gives "Bad character(s) found in link in attribute 'href':".
     */
    public static final String BAD_CHAR = "Bad character(s) found in link in attribute '";
    public static final String BAD_CHAR2 = "Bad character(s) found in link:";
    /**
     * The same arrangement for a redirect target. newLinkError(BAD_REDIRECTED_CHAR_NUM,
     * BAD_REDIRECTED_CHAR2) gives "E043" with the redirect text, which leaves out the &lt;base&gt;
     * sentence found in the entry for 42.
     */
    public static final int BAD_REDIRECTED_CHAR_NUM = 43;
    public static final String BAD_REDIRECTED_CHAR = "Bad character(s) found in redirected link in attribute '";
    public static final String BAD_REDIRECTED_CHAR2= "Bad character(s) found in redirected link:";

    /**
     * Ends with a space, so a path can follow it. It goes with FILE_NOT_FOUND, which has no
     * headline here.
     */
    public static final String FILE_NOT_FOUND_TEXT = "File not found: ";
    /**
     * Declared as LinkError rather than CoreProblem, so the field keeps its concrete class for
     * anyone reading it. Its code, E044, sits just after E042 and E043, which newLinkError builds
     * on demand.
     */
    public static final LinkError FILE_NOT_FOUND = new LinkError("E044", "The page links to a file that could not be found. Check that the page referred to exists and is in the correct folder, and it, and its parent folders, have sufficient permissions.");
    /**
     * E045 and E046 are complete ValidationProblems. Both headlines are fixed and leave no room
     * for a file name.
     */
    public static final ValidationProblem FILE_NOT_READABLE = new ValidationProblem("File could not be read:",
    		new LinkError("E045", "A link referred to a file that was found but there were insufficient permissions to allow this file to be read."));
    public static final ValidationProblem NOT_FILE = new ValidationProblem("Not a recognisable file:",
    		new LinkError("E046", "This error is normally caused when a link refers to a folder and not to a file."));
    /**
     * The limit of 7 redirects is prose inside this string. Nothing in this class counts redirects
     * or reads that number.
     */
    public static final ValidationProblem TOO_MANY_REDIRECTS = new ValidationProblem("Link cannot be tested as it redirects more than 7 times:",
    		new LinkPError("P047", "This error is often caused by pages that redirect to each other in an infinite loop."));
    /**
     * The only fixed link constant built as a LinkWarning. Its code, W048, keeps the zero-padded
     * form, whereas newLinkWarning adds no padding.
     */
    public static final ValidationProblem UNSUPPORTED_PROTOCOL = new ValidationProblem("Link cannot be tested as it uses an unsupported protocol:",
    		new LinkWarning("W048", "Java only supports a subset of all Internet protocols and this link uses one of the unsupported ones and so cannot be tested. You should test this link manually."));

    /**
     * Three labels in a fixed order. The array position is the only number tied to each label
     * here, so anything holding an index depends on this order, and inserting a label shifts every
     * label after it.
     */
    public static final String[] VALIDATION_LEVELS = {"Report all problems","Ignore warnings","Only report errors"};
    /**
     * Read from the array length during class initialization, so it is 3 now and follows the array
     * if labels are added. Unlike the int literals above, it is not a compile-time constant, so
     * other classes read it at run time instead of having it copied in.
     */
    public static final int VALIDATION_LEVELS_LEN = VALIDATION_LEVELS.length;


    /**
     * BAD_ANCHOR (E049) and BAD_REDIRECT_ANCHOR (E050) share one headline. Only the code and text
     * say whether the missing anchor came from a link or from a redirect.
     */
    public final static ValidationProblem BAD_ANCHOR = new ValidationProblem("No matching anchor name:",
            new LinkError(
                    "E049",
                    "A link was found to an anchor in the same page, but that anchor could could not be found. You need to either remove the link or add a matching anchor name."
            )
    );

    public final static ValidationProblem BAD_REDIRECT_ANCHOR = new ValidationProblem("No matching anchor name:",
            new LinkError(
                    "E050",
                    "A link was found in a redirect that points to an anchor in the same page, but that anchor could could not be found. You need to amend the redirect or add a matching anchor name."
            )
    );

    /**
     * P051 covers a page that redirects to itself, the one-step form of the loop that
     * TOO_MANY_REDIRECTS (P047) describes. Both are LinkPErrors.
     */
    public final static ValidationProblem REDIRECTS_TO_ITSELF = new ValidationProblem("Link cannot be tested as it redirects to itself:",
            new LinkPError(
                    "P051",
                    "This error is caused when a page redirects to itself in an infinite loop."
            )
    );

    /**
     * The long message of a link problem whose number has no text in linkMessages.
     */
    private final static String DEFAULT_LINK_MESSAGE = "Check your web server logs to determine the cause.";

    /**
     * Undefined problem
     */
    public static final ValidationProblem NO_SUCH_ELEMENT = new ValidationProblem(
            "This element is not recognised:", new HtmlError("E600",
            "This error is often raised when a browser-specific tag has been used such as &lt;embed&gt;. Alternatively you may have misspelled the name or tried to use a tag that is not valid with the HTML specification you are validating against."));

    /**
     * E601's text spells out its own anchor to the doctype list rather than joining SEE_DOCTYPE,
     * so that link has to be edited here and in each E6xx text that repeats it.
     */
    public static final ValidationProblem TOP_LEVEL_ELEMENT = new ValidationProblem(
            "This tag should not be nested within any other tags:", new HtmlError(
            "E601", "This error is normally due to other errors within the page, such as using a frame set with the wrong &lt;!DOCTYPE&gt; tag. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));

    /**
     * E602 is for a doctype that is present but not first, and MISSING_DOCTYPE (E608) for one that
     * is not found at the top. E602's text allows an XML declaration ahead of it in XHTML, which
     * fits XML_DEC_NOT_FIRST (E635) requiring the declaration to come first.
     */
    public static final ValidationProblem NOT_FIRST_TAG = new ValidationProblem(
            "This should be the first HTML tag or content in the file:",
            new HtmlError("E602",
                    "The &lt;!DOCTYPE&gt; tag should appear before all other HTML tags or non-whitespace content (with XHTML it may appear after the XML declaration)."));

    /**
     * E603 is for an end tag on an element that takes none, and E604 next covers the reverse.
     */
    public static final ValidationProblem NO_END_TAG_ALLOWED = new ValidationProblem(
            "An end tag is not allowed for this element:", new HtmlError(
            "E603", "This error occurs when you use an end tag where no end tag is allowed according to the HTML specification being validated against. Correcting this error is normally a matter of deleting the end tag indicated."));

    /**
     * The text notes that an end tag may exist yet fail to match because of bad nesting. That
     * overlaps MISSING_TAG (E020), which sees the same nesting from the end-tag side.
     */
    public static final ValidationProblem MISSING_END_TAG = new ValidationProblem(
            "The matching end tag appears to be missing:", new HtmlError(
            "E604", "According to the HTML specification being validated against, the tag must have an end tag. Sometimes this error is caused by improperly nested tags where the end tag exists but cannot be matched with the corresponding start tag."));

    /**
     * NOT_TOP_LEVEL_ELEMENT_OLD (E606) and NOT_TOP_LEVEL_ELEMENT (E607) have identical headlines
     * and texts and differ only in code and identity. A report therefore shows the same words
     * under two numbers.
     */
    public static final ValidationProblem NOT_TOP_LEVEL_ELEMENT_OLD = new ValidationProblem(
            "This tag or content must be nested within another tag:", new HtmlError(
            "E606", "The tag or content appears at the top level, but it must be nested inside another tag. This error is typically caused by missing or misplaced &lt;html&gt;, &lt;head&gt; and &lt;body&gt; start and end tags. Although these three tags are actually optional in HTML, it is poor practice to miss them off and often causes problems for search engine robots."));

    public static final ValidationProblem NOT_TOP_LEVEL_ELEMENT = new ValidationProblem(
            "This tag or content must be nested within another tag:", new HtmlError(
            "E607", "The tag or content appears at the top level, but it must be nested inside another tag. This error is typically caused by missing or misplaced &lt;html&gt;, &lt;head&gt; and &lt;body&gt; start and end tags. Although these three tags are actually optional in HTML, it is poor practice to miss them off and often causes problems for search engine robots."));

    /**
     * The auto-detect note in this headline matches UNRECOGNISED_DTD's, so the user sees the same
     * best-fit note whether the doctype is absent or unrecognised.
     */
    public static final ValidationProblem MISSING_DOCTYPE = new ValidationProblem(
            "There must be a &lt;!DOCTYPE&gt; tag at the top of the page (if 'auto-detecting' then a best-fit &lt;!DOCTYPE&gt; will be used):",
            new HtmlError("E608",
                    "A &lt;!DOCTYPE&gt; tag should be placed before any other HTML tag or non-whitespace characters on the page. Sometimes the &lt;!DOCTYPE&gt; tag is in the wrong place, but is usually missing altogether in these cases. A correct &lt;!DOCTYPE&gt; tag is needed to ensure that the browser interprets the HTML correctly. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));

    /**
     * Text used for incorrect element problem.
     */
    public final static String INCORRECT_ELEMENT_TEXT = "This tag or content is not allowed here. One of the following was expected: ";
    /**
     * Typed as CoreProblem, not ValidationProblem, and paired with the public text constant above
     * it. The caller supplies the short message, for example that text followed by the list of
     * expected tags. No headline for E609 is bound anywhere in this class. Its text refers to
     * E604, which is MISSING_END_TAG above, so a change to either code should keep that reference
     * in step.
     */
    public static final CoreProblem INCORRECT_ELEMENT = new HtmlError("E609",
            "If this error is preceded by an E604 error (missing end tag) then correcting the earlier E604 error may correct this one. Otherwise note that there are strict rules as to what tags may be nested within others, as well as the order and number of tags allowed. Try removing the item marked with this error or nesting it within one of the tags listed. Note that in rare cases it is possible that a tag in the list provided also may not be allowed, but a simple test should quickly resolve this.");


    /**
     * Text used for missing element problem.
     */
    public final static String MISSING_ELEMENT_TEXT = "One or more of the following tags are missing from within the enclosing tag: ";

    /**
     * A bare E610 core for use with MISSING_ELEMENT_TEXT. That fragment ends in ": ", so a list of
     * tag names follows it, as in MISSING_ELEMENT_TEXT + "&lt;title&gt;", which a browser shows as
     * the tag name in brackets.
     */
    public static final CoreProblem MISSING_ELEMENT = new HtmlError("E610",
            "The HTML specification being tested against defines that the tag identified must have one or more specific tags nested within it. You should add one or more of the missing tag(s) as appropriate.");

    /**
     * E611 has a fixed headline that names no tag.
     */
    public static final ValidationProblem ONLY_ONE_ALLOWED = new ValidationProblem(
            "Only one of this type of tag should be used within the enclosing tag:",
            new HtmlError("E611",
                    "This error occurs when the specification only allows one of a certain tag to be nested within the enclosing tag, and more than one tag was found."));

    /**
     * The complete-headline form of the 'not allowed here' case, with its own code, E612. The bare
     * E609 core goes with INCORRECT_ELEMENT_TEXT when a list of expected tags is to hand.
     */
    public static final ValidationProblem INCORRECT_ELEMENT2 = new ValidationProblem(
            "This tag or content is not allowed here:", new HtmlError(
            "E612", "Each tag is defined by the HTML specification as only being allowed to contain certain other items nested within it, and sometimes these nested items may only appear once or only in a certain order. A common problem is to use a tag where it may not be obvious that it is not allowed, and may be accepted by many browsers. Try removing the offending item or nesting it within one of the other tags listed."));

    /**
     * Shares its headline with WRONG_DOCTYPE_WARNING (W602). The headline alone does not show the
     * severity; only the CoreProblem class and code do.
     */
    public static final ValidationProblem WRONG_DOCTYPE_ERROR = new ValidationProblem(
            "The &lt;!DOCTYPE&gt; tag does not match the HTML specification being checked against:",
            new HtmlError("E614",
                    "The &lt;!DOCTYPE&gt; tag should exactly match the one that uniquely identifies the specification being tested.  You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));

    /**
     * Example: THE + "leftmargin" + NO_SUCH_ATTRIBUTE_TEXT gives "The 'leftmargin' attribute is
     * not valid for this tag in this context:".
     */
    public final static String NO_SUCH_ATTRIBUTE_TEXT = "' attribute is not valid for this tag in this context:";

    public static final CoreProblem NO_SUCH_ATTRIBUTE = new HtmlError("E620",
            "The most common reason for this error is the use of a browser-specific attribute (such as 'leftmargin' in the &lt;body&gt; tag), which is not part of the official HTML specification being tested against. If the attribute is for purely for layout then consider using CSS instead.");

    /**
     * Example: THE + "src" + MISSING_ATTRIBUTE_TEXT gives "The 'src' attribute for this tag is
     * missing:", to go with the bare E621 core.
     */
    public final static String MISSING_ATTRIBUTE_TEXT = "' attribute for this tag is missing:";

    public static final CoreProblem MISSING_ATTRIBUTE = new HtmlError("E621",
            "The HTML specification being validated against requires that the attribute indicated should be used.");

    /**
     * Unlike its neighbours, this fragment ends with ": ", so the bad value can follow: THE +
     * "dir" + INVALID_ATTR_VALUE_TEXT + "up" gives "The 'dir' attribute does not have a valid
     * value: up".
     */
    public final static String INVALID_ATTR_VALUE_TEXT = "' attribute does not have a valid value: ";

    public static final CoreProblem INVALID_ATTR_VALUE = new HtmlError("E622",
            "The HTML specification being validated against defines certain valid values for each attribute. Usually a list of valid values will be displayed when you see this message. Note that many values must be in lower case in XHTML, including the 'x' in numeric hex entity references. Note also that what values are allowed varies from standard to standard.");

    /**
     * E623 applies the XHTML rule that every value is quoted. It is stricter than E009, under
     * which an unquoted value passes if it uses only the listed characters.
     */
    public static final ValidationProblem MISSING_QUOTES = new ValidationProblem(
            "The values of all attributes must be enclosed by quotes:",
            new HtmlError(
                    "E623",
                    "In XHTML all attribute values must be enclosed by quotes. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml1/#h-4.4\">http://www.w3.org/TR/xhtml1/#h-4.4</a> (displayed in new window). This error is sometimes caused by a badly formatted tag possibly with single or double quotes in the wrong place or mismatched. Check that there are no extra or missing quote characters."));

    /**
     * Holds the same 'See' sentence that the E624, E625, E633, E634, W607 and W608 texts carry
     * inline. Editing this constant does not change any of those texts.
     */
    private final static String MEDIA_TYPES = "See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml-media-types/#summary\">http://www.w3.org/TR/xhtml-media-types/#summary</a> (displayed in new window).";

    /**
     * This is the &lt;meta&gt; form (E624), and BAD_XML_CONTENT_TYPE_HEADER (E633) is the HTTP
     * header form. The warning versions POOR_XML_CONTENT_TYPE (W607) and
     * POOR_XML_CONTENT_TYPE_HEADER (W608) keep the same headlines. Only this error text says the
     * content type "was not recognised", which is what separates it from the warning.
     */
    public static final ValidationProblem BAD_XML_CONTENT_TYPE = new ValidationProblem(
            "The 'content' attribute should have a value of 'application/xhtml+xml' for XHTML:",
            new HtmlError(
                    "E624",
                    "Note that &lt;meta&gt; tags override HTTP headers and XHTML should be served with a content type of 'application/xhtml+xml', but the content type used was not recognised. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml-media-types/#summary\">http://www.w3.org/TR/xhtml-media-types/#summary</a> (displayed in new window)."));

    /**
     * The &lt;meta&gt; form for HTML (E625); BAD_HTML_CONTENT_TYPE_HEADER (E634) is the header
     * form. Neither one has a warning counterpart in this class.
     */
    public static final ValidationProblem BAD_HTML_CONTENT_TYPE = new ValidationProblem(
            "The 'content' attribute should have a value of 'text/html' for HTML:",
            new HtmlError(
                    "E625",
                    "Note that &lt;meta&gt; tags override HTTP headers and HTML should be served with a content type of 'text/html'. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml-media-types/#summary\">http://www.w3.org/TR/xhtml-media-types/#summary</a> (displayed in new window)."));

    /**
     * E626 and E627 cover letter case in element and attribute names for XHTML. E644, E645, E646
     * and E655 below apply the case rule inside the &lt;!DOCTYPE&gt;.
     */
    public static final ValidationProblem WRONG_CASE_ELEMENT = new ValidationProblem(
            "All element names must be in lower case:",
            new HtmlError(
                    "E626",
                    "XML is case-sensitive and in XHTML all element names are defined as being in lower case. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml1/#h-4.2\">http://www.w3.org/TR/xhtml1/#h-4.2</a> (displayed in new window)."));

    public static final ValidationProblem WRONG_CASE_ATTRIBUTE = new ValidationProblem(
            "All attribute names must be in lower case:",
            new HtmlError(
                    "E627",
                    "XML is case-sensitive and in XHTML all attribute names are defined as being in lower case. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml1/#h-4.2\">http://www.w3.org/TR/xhtml1/#h-4.2</a> (displayed in new window)."));

    /**
     * The headline limits E628 to HTML 1 to 4. NON_EMPTY_SINGLETON (E677) covers self-closing tags
     * on non-void elements in later HTML.
     */
    public static final ValidationProblem BAD_SINGLETON = new ValidationProblem(
            "Self-closing tags are not allowed in HTML 1-4:",
            new HtmlError(
                    "E628", "In older versions of HTML you are not allowed to end a tag with the '/' character. This is only valid with HTML5 and XHTML documents."));

    /**
     * E630 compares 'name' and 'id' on one element. NON_UNIQUE_ID (E631) checks them across the
     * whole document.
     */
    public static final ValidationProblem DIFFERENT_ID_AND_NAME = new ValidationProblem(
            "The 'name' and 'id' attributes must have the same value:",
            new HtmlError(
                    "E630",
                    "When 'id' and 'name' attributes appear in the same element they must have the same value. See <a target=\"help\" href=\"http://www.w3.org/TR/html401/struct/links.html#h-12.2.3\">http://www.w3.org/TR/html401/struct/links.html#h-12.2.3</a> (displayed in new window)."));

    /**
     * A complete headline rather than a fragment, so it can be used as is with the bare E631 core.
     * WCAG2_F77 (E894) with WCAG2_F77_TEXT is the accessibility report of duplicate ids.
     */
    public final static String NON_UNIQUE_ID_TEXT = "Anchor 'name' and 'id' attributes must be unique in the same document:";

    public static final CoreProblem NON_UNIQUE_ID = new HtmlError("E631",
            "All 'id' and anchor 'name' attributes in the same document must have unique values. See <a target=\"help\" href=\"http://www.w3.org/TR/html401/struct/links.html#h-12.2.3\">http://www.w3.org/TR/html401/struct/links.html#h-12.2.3</a> (displayed in new window).");

    public static final ValidationProblem BAD_XML_CONTENT_TYPE_HEADER = new ValidationProblem(
            "The 'content-type' HTTP header should have a value of 'application/xhtml+xml' for XHTML:",
            new HtmlError(
                    "E633",
                    "XHTML should be served with a content type of 'application/xhtml+xml', but the content type used was not recognised. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml-media-types/#summary\">http://www.w3.org/TR/xhtml-media-types/#summary</a> (displayed in new window)."));

    public static final ValidationProblem BAD_HTML_CONTENT_TYPE_HEADER = new ValidationProblem(
            "The 'content-type' HTTP header should have a value of 'text/html' for HTML:",
            new HtmlError(
                    "E634",
                    "HTML should be served with a content type of 'text/html'. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml-media-types/#summary\">http://www.w3.org/TR/xhtml-media-types/#summary</a> (displayed in new window)."));

    /**
     * E635 to E641 all concern the XML declaration. E635 and E636 cover its place and count, E637
     * and E638 the version, E639 the encoding, E640 standalone, and E641 any other attribute.
     */
    public static final ValidationProblem XML_DEC_NOT_FIRST = new ValidationProblem(
            "The XML declaration must appear before any other content or tags:",
            new HtmlError(
                    "E635", "The XML declaration (if supplied) must be the first thing in the file, before any other content or tags."));

    public static final ValidationProblem XML_DEC_DUPLICATE = new ValidationProblem(
            "Only one XML declaration is allowed:",
            new HtmlError(
                    "E636", "Only one XML declaration may be supplied and this must be the first thing in the file, before any other content or tags."));

    public static final ValidationProblem MISSING_XML_VERSION = new ValidationProblem(
            "The XML declaration must contain a 'version' attribute:",
            new HtmlError(
                    "E637", "The XML declaration must contain a 'version' attribute. Check the spelling of any attributes supplied."));

    /**
     * The text fixes the only accepted version as the string '1.0'.
     */
    public static final ValidationProblem BAD_XML_VERSION = new ValidationProblem(
            "Invalid value for the 'version' attribute:",
            new HtmlError(
                    "E638", "The 'version' attribute must be set to the string '1.0'."));

    /**
     * The text gives the naming pattern for encodings: a letter first, then letters, digits,
     * hyphens, underscores or periods. 'UTF-8' fits; '8BIT' does not, because it starts with a
     * digit.
     */
    public static final ValidationProblem BAD_XML_ENCODING = new ValidationProblem(
            "Invalid value for the 'encoding' attribute:",
            new HtmlError(
                    "E639",
                    "The 'encoding' attribute must begin with a letter [a-zA-Z] and may be followed by any number of letters, digits [0-9], hyphens, underscores, and periods."));

    public static final ValidationProblem BAD_XML_STANDALONE = new ValidationProblem(
            "Invalid value for the 'standalone' attribute:",
            new HtmlError(
                    "E640", "The 'standalone' attribute must be set to either 'yes' or 'no'."));

    /**
     * E641 is for an attribute in the XML declaration that none of E637 to E640 name, and its text
     * points to spelling as the usual cause.
     */
    public static final ValidationProblem UNKNOWN_XML_ATTRIBUTE = new ValidationProblem(
            "Unknown or invalid attribute:",
            new HtmlError(
                    "E641", "The XML declaration contains an unrecognised or invalid attribute. Check for spelling mistakes."));

    /**
     * E642, E643 and E654 cover missing parts of the &lt;!DOCTYPE&gt;: the root name 'html', the
     * PUBLIC keyword and the SYSTEM keyword. E644 to E646 and E655 cover their letter case for
     * XHTML.
     */
    public static final ValidationProblem MISSING_ROOT_ELEMENT = new ValidationProblem(
            "The root element name 'html' is missing from the &lt;!DOCTYPE&gt; tag:",
            new HtmlError(
                    "E642",
                    "The root element name 'html' is either missing from the &lt;!DOCTYPE&gt; tag, misspelt, or the wrong root element name has been used. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));

    public static final ValidationProblem MISSING_PUBLIC_KEYWORD = new ValidationProblem(
            "The keyword 'PUBLIC' is missing from the &lt;!DOCTYPE&gt; tag:",
            new HtmlError(
                    "E643",
                    "The keyword 'PUBLIC' is either missing from the &lt;!DOCTYPE&gt; tag, or misspelt. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));

    public static final ValidationProblem XML_DOCTYPE_MIXED_CASE = new ValidationProblem(
            "The word '!DOCTYPE' must be in uppercase for XHTML documents:",
            new HtmlError(
                    "E644",
                    "The name '!DOCTYPE' must be all in uppercase for XHTML documents. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));

    public static final ValidationProblem PUBLIC_MIXED_CASE = new ValidationProblem(
            "The keyword 'PUBLIC' must be in uppercase for XHTML documents:", new HtmlError(
            "E645", "The keyword 'PUBLIC' must be all in uppercase for XHTML documents. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));

    public static final ValidationProblem ROOT_MIXED_CASE = new ValidationProblem(
            "The root element name 'html' must be in lowercase for XHTML documents:",
            new HtmlError(
                    "E646",
                    "The root element name 'html' must be all in in lowercase for XHTML documents. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));

    /**
     * BAD_CHARSET (E647) and CS_BAD_CHARSET (E724) share a headline. E647 is an HtmlError and E724
     * a CssError, so the class tells HTML from CSS.
     */
    public static final ValidationProblem BAD_CHARSET = new ValidationProblem(
            "The character set is not recognised:",
            new HtmlError(
                    "E647", "The character set specified is not recognised. This may be because it is mispelled."));

    /**
     * E648's text covers two ways to exceed one control: several labelable elements inside the
     * &lt;label&gt;, or a 'for' pointing to a control elsewhere in addition to one inside it.
     */
    public static final ValidationProblem TOO_MANY_CONTROLS = new ValidationProblem(
            "There can be only one labelable element associated with a &lt;label&gt;:",
            new HtmlError(
                    "E648",
                    "The &lt;label&gt; tag can only refer to one labelable element. In this case there is either more than one labelable element within the &lt;label&gt; tag, and/or the &lt;label&gt; tag has a 'for' attribute which refers to a form control that is found elsewhere."));

    /**
     * E649 and E650 ask for a default language, set by a Content-Script-Type or Content-Style-Type
     * header or &lt;meta&gt;, when event handlers or style attributes appear.
     */
    public static final ValidationProblem DEFAULT_SCRIPTING_LANGUAGE = new ValidationProblem(
            "The default scripting language must be specified for an intrinsic event:",
            new HtmlError(
                    "E649",
                    "When intrinsic events (onclick, onmouseover etc) are specified the default scripting language should be specified using a Content-Script-Type HTTP header or &lt;meta&gt; tag. See <a target=\"help\" href=\"http://www.w3.org/TR/html401/interact/scripts.html#h-18.2.2.1\">http://www.w3.org/TR/html401/interact/scripts.html#h-18.2.2.1</a> (displayed in new window)."));

    public static final ValidationProblem DEFAULT_STYLE_LANGUAGE = new ValidationProblem(
            "The default style sheet language must be specified when style attributes are used:",
            new HtmlError(
                    "E650",
                    "When style attributes are used the default style sheet language should be specified using a Content-Style-Type HTTP header or &lt;meta&gt; tag. See <a target=\"help\" href=\"http://www.w3.org/TR/html401/present/styles.html#h-14.2.1\">http://www.w3.org/TR/html401/present/styles.html#h-14.2.1</a> (displayed in new window)."));

    /**
     * E651 to E653, E659 to E663 and E680 each report an attribute whose value names something
     * that is not there: 'for', 'headers', 'usemap', 'list', 'contextmenu', 'form', 'refid' and
     * 'menu'. WCAG2_F62 (E895) is the accessibility form of a missing reference.
     */
    public static final ValidationProblem NO_MATCHING_CONTROL = new ValidationProblem(
            "The value of the 'for' attribute must match the 'id' of a control element in the same form:",
            new HtmlError(
                    "E651",
                    "When you include a 'for' attribute to associate a label with a control you must provide a control with a matching 'id' value in the same form. Referencing controls in different forms, or outside of forms produces an inaccessible page.See <a target=\"help\" href=\"http://www.w3.org/TR/html401/interact/forms.html#h-17.9.1\">http://www.w3.org/TR/html401/interact/forms.html#h-17.9.1</a> (displayed in new window)."));

    public static final ValidationProblem NO_MATCHING_CELL = new ValidationProblem(
            "The values in the 'headers' attribute must have matching table cell ids:",
            new HtmlError(
                    "E652",
                    "When you include a 'headers' attribute to associate one cell with another you must provide matching ids in cells in the same table. See <a target=\"help\" href=\"http://www.w3.org/TR/html401/struct/tables.html#edef-TD\">http://www.w3.org/TR/html401/struct/tables.html#edef-TD</a> (displayed in new window)."));

    /**
     * Per the headline, 'usemap' may match either the 'id' or the 'name' of the &lt;map&gt;. Most
     * of the other lookups in this group name only 'id'.
     */
    public static final ValidationProblem NO_MATCHING_MAP = new ValidationProblem(
            "The value of the 'usemap' attribute must match the 'id' or 'name' of the &lt;map&gt; it refers to:",
            new HtmlError(
                    "E653",
                    "When you include a 'usemap' attribute for a client-side map you must provide a &lt;map&gt; with a matching 'id' or 'name'."));

    public static final ValidationProblem MISSING_SYSTEM_KEYWORD = new ValidationProblem(
            "The keyword 'SYSTEM' is missing from the &lt;!DOCTYPE&gt; tag:",
            new HtmlError(
                    "E654",
                    "The keyword 'SYSTEM' is either missing from the &lt;!DOCTYPE&gt; tag, or misspelt. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));

    public static final ValidationProblem SYSTEM_MIXED_CASE = new ValidationProblem(
            "The keyword 'SYSTEM' must be in uppercase for XHTML documents:", new HtmlError(
            "E655", "The keyword 'SYSTEM' must be all in uppercase for XHTML documents. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));

    /**
     * Ends with ": ", ready for a position: THE + "x@y" + INVALID_ATTR_NAME_TEXT + "2" gives "The
     * 'x@y' attribute name has an invalid character at position: 2".
     */
    public final static String INVALID_ATTR_NAME_TEXT = "' attribute name has an invalid character at position: ";

    public static final CoreProblem INVALID_ATTR_NAME = new HtmlError("E656",
            "The specification being validated against does not allow attribute names with certain characters in them, this restriction may include namespace prefixes.");

    /**
     * DIFFERENT_LANGS (E657) and MISSING_LANG (E658) carry the same headline. Only their codes and
     * texts say whether 'lang' differs from 'xml:lang' or is absent.
     */
    public static final ValidationProblem DIFFERENT_LANGS = new ValidationProblem(
            "The 'xml:lang' and 'lang' attributes must have the same value:",
            new HtmlError(
                    "E657",
                    "When 'xml:lang' and 'lang' attributes appear in the same element they must have the same value."));

    public static final ValidationProblem MISSING_LANG = new ValidationProblem(
            "The 'xml:lang' and 'lang' attributes must have the same value:",
            new HtmlError(
                    "E658",
                    "When the 'xml:lang' attribute is used you must also add a 'lang' attribute to the same element. See <a target=\"help\" href=\"http://www.w3.org/TR/html5/\">http://www.w3.org/TR/html5/</a> (displayed in new window)."));

    public static final ValidationProblem NO_MATCHING_ID = new ValidationProblem(
            "The values in the 'for' attribute must have matching ids:",
            new HtmlError(
                    "E659", "When you include a 'for' attribute each of the ids listed must match elements elsewhere in the document."));

    public static final ValidationProblem NO_MATCHING_DATALIST = new ValidationProblem(
            "The value of the 'list' attribute must match the 'id' of the &lt;datalist&gt; it refers to:",
            new HtmlError(
                    "E660",
                    "When you include a 'list' attribute you must provide a &lt;datalist&gt; with a matching 'id'."));

    public static final ValidationProblem NO_MATCHING_MENU = new ValidationProblem(
            "The value of the 'contextmenu' attribute must match the 'id' of the &lt;menu&gt; it refers to:",
            new HtmlError(
                    "E661",
                    "When you include a 'contextmenu' attribute you must provide a &lt;menu&gt; with a matching 'id'."));

    public static final ValidationProblem NO_MATCHING_FORM = new ValidationProblem(
            "The value of the 'form' attribute must match the 'name' or 'id (HTML5) of the &lt;form&gt; it refers to:",
            new HtmlError(
                    "E662",
                    "When you include a 'form' attribute you must provide a &lt;form&gt; with a matching 'name' or 'id (HTML5)."));

    public static final ValidationProblem NO_MATCHING_REFID = new ValidationProblem(
            "The value of the 'refid' attribute must match the 'id' of the element it refers to:",
            new HtmlError(
                    "E663", "When you include a 'refid' attribute you must provide an element with a matching 'id'."));

    /**
     * Example: THE + "maxlength" + SIBLING_NOT_ALLOWED_TEXT gives "The 'maxlength' attribute is
     * not allowed for this input 'type':".
     */
    public final static String SIBLING_NOT_ALLOWED_TEXT = "' attribute is not allowed for this input 'type':";

    public static final CoreProblem SIBLING_NOT_ALLOWED = new HtmlError("E664",
            "For each 'type' attribute only a limited set of other attributes are allowed. See the relevant HTML standard for details.");

    /**
     * The text names five attributes, exactly one of which must be present on the &lt;meta&gt;, so
     * this headline covers both having none and having two or more.
     */
    public static final ValidationProblem META_EXACTLY_ONE = new ValidationProblem(
            "Attribute missing, or conflicting ones specified:",
            new HtmlError(
                    "E665", "Exactly one of the 'name', 'http-equiv', 'charset', 'property', and 'itemprop' attributes must be specified."));

    /**
     * The text counts a 'charset' attribute and an http-equiv content-type alike, so one of each
     * in the same document makes two charsets by this rule.
     */
    public static final ValidationProblem ONLY_ONE_CHARSET = new ValidationProblem(
            "Only one charset may be specified per document:", new HtmlError(
            "E666", "You can only use one &lt;meta&gt; tag with a 'charset' or 'http-equiv=content-type' attribute."));

    /**
     * Per the text, the match is case-insensitive, so 'utf-8' passes as well as 'UTF-8'.
     */
    public static final ValidationProblem UTF8_ONLY = new ValidationProblem(
            "For XHTML documents the value must be 'UTF-8':",
            new HtmlError(
                    "E667", "For XHTML documents the 'charset' attribute must be a case-insensitive match for 'UTF-8'."));

    /**
     * E668 lists four attributes that require a 'content' value, one fewer than E665: 'charset' is
     * not among them.
     */
    public static final ValidationProblem BLANK_CONTENT = new ValidationProblem(
            "Missing value for 'content' attribute:",
            new HtmlError(
                    "E668",
                    "If either 'name', 'http-equiv', 'property' or 'itemprop' is specified, then the 'content' attribute must have a value."));

    /**
     * Example: THE + "async" + ATTRIBUTE_NOT_ALLOWED_TEXT gives "The 'async' attribute is not
     * allowed in this context:", to go with the bare E669 core.
     */
    public final static String ATTRIBUTE_NOT_ALLOWED_TEXT = "' attribute is not allowed in this context:";

    public static final CoreProblem ATTRIBUTE_NOT_ALLOWED = new HtmlError("E669",
            "The HTML specification being validated against specifies that the attribute is not allowed due to other restrictions.");

    /**
     * E670 ties 'type' to 'language' on &lt;script&gt;: when 'language' is present, 'type' must be
     * absent or 'text/javascript'. SCRIPT_LANGUAGE (W616) warns about the 'language' attribute
     * itself.
     */
    public static final ValidationProblem SCRIPT_TYPE = new ValidationProblem(
            "Invalid value for 'type' attribute:",
            new HtmlError(
                    "E670",
                    "If the 'language' attribute is specified on the &lt;script&gt; tag then the 'type' attribute must be omitted or be equal to 'text/javascript'."));

    public static final ValidationProblem MISSING_META_CHARSET = new ValidationProblem(
            "The charset part of the 'content' attribute is missing:",
            new HtmlError("E671", "The 'content' attribute must contain a 'charset' value."));

    public static final ValidationProblem CONTENT_LANG = new ValidationProblem(
            "Obsolete value for 'http-equiv':",
            new HtmlError(
                    "E672",
                    "Using the &lt;meta&gt; element to specify the document-wide default language is obsolete. Consider specifying the language on the &lt;html&gt; element instead."));

    /**
     * E673 is the HtmlError for 'summary'. IMG_BORDER (W613), A_NAME (W614) and SCRIPT_LANGUAGE
     * (W616) report other obsolete attributes as HtmlWarnings.
     */
    public static final ValidationProblem TABLE_SUMMARY = new ValidationProblem(
            "The 'summary' attribute is obsolete:",
            new HtmlError(
                    "E673",
                    "Authors are encouraged to consider whether the explanatory text in the 'summary' attribute is likely to be useful to the visually impaired, and also whether it would be more useful to the visually unimpaired to put this before the table or in a &lt;caption&gt;."));

    /**
     * The text lists three ways to set UTF-8 (a BOM, the HTTP Content-Type header, or a
     * &lt;meta&gt; tag) for Polyglot markup; the bare NOT_UTF8 (E675) repeats the same text.
     */
    public static final ValidationProblem UTF8_NOT_SET = new ValidationProblem(
            "The character set must be explicitly set to UTF-8:",
            new HtmlError("E674",
                    "You must set the character set to UTF-8 using a BOM, HTTP Content-Type header or &lt;meta&gt; tag with Polyglot markup. See <a target=\"help\" href=\"http://www.w3.org/TR/html-polyglot/#character-encoding\">http://www.w3.org/TR/html-polyglot/#character-encoding</a> (displayed in new window)."));

    /**
     * Ends with a space, so the encoding in use can follow, as in NOT_UTF8_TEXT + "ISO-8859-1". It
     * goes with the bare E675 core.
     */
    public final static String NOT_UTF8_TEXT = "The character encoding must be UTF-8 and not: ";

    public static final CoreProblem NOT_UTF8 = new HtmlError("E675",
            "You must set the character set to UTF-8 using a BOM, HTTP Content-Type header or &lt;meta&gt; tag with Polyglot markup. See <a target=\"help\" href=\"http://www.w3.org/TR/html-polyglot/#character-encoding\">http://www.w3.org/TR/html-polyglot/#character-encoding</a> (displayed in new window).");

    /**
     * E676 belongs with E674, E675 and E678 to the Polyglot rules. It bars processing
     * instructions, so an XML declaration that would be accepted in XHTML is reported here.
     */
    public static final ValidationProblem NO_PIS = new ValidationProblem(
            "Processing instructions cannot be used with Polyglot markup:",
            new HtmlError("E676",
                    "You must not use processing instructions like the XML declaration in Polyglot markup. See <a target=\"help\" href=\"http://www.w3.org/TR/html-polyglot/#PI-and-xml\">http://www.w3.org/TR/html-polyglot/#PI-and-xml</a> (displayed in new window)."));

    /**
     * E677 and E678 are opposite rules. E677 bars self-closing syntax on elements that are not
     * void, and E678 requires it on void ones in Polyglot markup.
     */
    public static final ValidationProblem NON_EMPTY_SINGLETON = new ValidationProblem(
            "Self-closing tags are not allowed for this element:",
            new HtmlError("E677",
                    "You can only use self-closing tags with 'void' elements whose content model is EMPTY. See <a target=\"help\" href=\"http://www.w3.org/TR/html5/syntax.html#start-tags\">http://www.w3.org/TR/html5/syntax.html#start-tags</a> (displayed in new window)."));

    public static final ValidationProblem NON_SINGLETON = new ValidationProblem(
            "Self-closing tags are required for void elements:",
            new HtmlError(
                    "E678", "With Polyglot markup you must use self-closing tags with elements whose content model is EMPTY. See <a target=\"help\" href=\"http://www.w3.org/TR/html-polyglot/#empty-elements\">http://www.w3.org/TR/html-polyglot/#empty-elements</a> (displayed in new window)."));

    /**
     * The 'menu' attribute counterpart of NO_MATCHING_MENU, which covers 'contextmenu'. Both
     * require a &lt;menu&gt; with a matching 'id'.
     */
    public static final ValidationProblem NO_MATCHING_MENU2 = new ValidationProblem(
            "The value of the 'menu' attribute must match the 'id' of the &lt;menu&gt; it refers to:",
            new HtmlError("E680",
                    "When you include a 'menu' attribute you must provide a &lt;menu&gt; with a matching 'id'."));

    /**
     * These are blank finals, assigned in the static block below the link tables. The compiler
     * requires each to be assigned exactly once during class initialization, and a static
     * initializer that reads one before its assignment runs sees null.
     */
    public final static ValidationProblem INVALID_ARIA;
    public final static ValidationProblem INVALID_ROLE;
    /**
     * A compile-time constant, set where it is declared, unlike the blank finals around it. THE +
     * "aria-checked" + MISSING_ARIA_ATTRIBUTE_TEXT gives "The 'aria-checked' attribute for this
     * ARIA role is missing:".
     */
    public final static String MISSING_ARIA_ATTRIBUTE_TEXT = "' attribute for this ARIA role is missing:";
    public final static CoreProblem MISSING_ARIA_ATTRIBUTE;
    public final static CoreProblem INVALID_ARIA_ATTRIBUTE;
    /**
     * Joined around two role names: MISSING_ARIA_ROLE_TEXT1 + "listitem" + MISSING_ARIA_ROLE_TEXT2
     * + "list" gives "Elements with the 'listitem' role must be owned by an element with one of
     * these roles: list".
     */
    public final static String MISSING_ARIA_ROLE_TEXT1 = "Elements with the '";
    public final static String MISSING_ARIA_ROLE_TEXT2 = "' role must be owned by an element with one of these roles: ";
    public final static CoreProblem MISSING_ARIA_ROLE;
    /**
     * THE + "selected" + XML_ATTRIBUTE_TEXT gives "The 'selected' attribute has a boolean value,
     * ...". It goes with the W600 core assigned in the second static block.
     */
    public final static String XML_ATTRIBUTE_TEXT = "' attribute has a boolean value, and this may be ignored or cause errors in older browsers/robots:";
    public final static CoreProblem XML_ATTRIBUTE;
    public final static ValidationProblem WRONG_DOCTYPE_WARNING;
    public final static ValidationProblem MISSING_SYSTEM_ID;
    public final static ValidationProblem POOR_XML_CONTENT_TYPE;
    public final static ValidationProblem POOR_XML_CONTENT_TYPE_HEADER;
    /**
     * Ends with a space, ready for the header's charset name. It goes with the W609 core, whose
     * text speaks of a different charset in the tag.
     */
    public final static String MISMATCH_TEXT = "The 'content-type' HTTP header specifies a character set of ";
    public final static CoreProblem CHARSET_MISMATCH;
    /**
     * The same shape as MISMATCH_TEXT for the BOM side, as in BOM_TEXT + "UTF-16". It goes with
     * the W610 core.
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
    /**
     * From here to VENDOR_PREFIXED the blank finals are CSS problems. Each one is a CssError,
     * apart from VENDOR_PREFIXED, which is a CssWarning.
     */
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
    /**
     * Typed CoreProblem, so this class binds no headline to E736.
     */
    public final static CoreProblem UNKNOWN_NAMESPACE;
    public final static ValidationProblem MISSING_TYPE_DESCRIPTOR;
    public final static ValidationProblem INVALID_STYLE_NAME;
    public final static ValidationProblem PSEUDO_ELEMENT;
    public final static ValidationProblem UNKNOWN_PSEUDO;
    public final static ValidationProblem MISSING_MEDIA;
    public final static CoreProblem INVALID_MEDIA;
    public final static ValidationProblem MEDIA_QUERY_PARSING_ERROR;
    /**
     * Ends with ": ", ready for the feature name, as in UNKNOWN_FEATURE_TEXT + "min-foo". It
     * matches the E760 core.
     */
    public final static String UNKNOWN_FEATURE_TEXT = "Unknown media feature: ";
    public final static CoreProblem UNKNOWN_MEDIA_FEATURE;
    public final static CoreProblem BAD_MEDIA_VALUE;
    public final static ValidationProblem KEYFRAME_DUPLICATE;
    public final static ValidationProblem NOT_VALID_PERCENT;
    /**
     * UNKNOWN_PROP_TEXT + "colour" gives "Unknown property: colour", to go with the E776 core.
     */
    public final static String UNKNOWN_PROP_TEXT = "Unknown property: ";
    public final static CoreProblem UNKNOWN_PROPERTY;
    /**
     * BAD_VALUE (E777) and BAD_DESCRIPTOR_VALUE (E778) have parallel texts, one for properties and
     * one for descriptors. Both say a list of valid rules will be shown; that list is not held in
     * either constant.
     */
    public final static CoreProblem BAD_VALUE;
    public final static CoreProblem BAD_DESCRIPTOR_VALUE;
    public final static ValidationProblem IMPORTANT_NOT_ALLOWED;
    /**
     * VENDOR_EXT_TEXT + "-webkit-box" gives "A vendor extension has been used: -webkit-box". It
     * goes with the W776 core.
     */
    public final static String VENDOR_EXT_TEXT = "A vendor extension has been used: ";
    public final static CoreProblem VENDOR_PREFIXED;

    /**
     * Starts with "and", so it is meant to follow a first link. The 508 texts below spell out the
     * same sentence inline, so editing this constant changes none of them.
     */
    private final static String SECTION_508 = "and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window).";
    /**
     * From here to AAA95, each headline starts with a bracket giving a WCAG1 checkpoint and level,
     * plus a US-508 item where one applies. The CoreProblem class repeats this: E800 has both (A)
     * and US-508-a in its headline and is a WaiA508Error.
     */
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
     * Starts with a space and holds a link. The E809, E810, P876, P879 and E880 texts contain the
     * same sentence inline instead of joining this constant, so the sentence has to be edited in
     * each of those texts.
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
     * A private core typed as WaiAA508Error and shared by the five AA124 headlines. It is assigned
     * before them in the static block, and reading it by simple name before that assignment would
     * not compile.
     */
    private final static WaiAA508Error E831;
    public final static ValidationProblem AA124;
    public final static ValidationProblem AA124a;
    public final static ValidationProblem AA124b;
    public final static ValidationProblem AA124c;
    public final static ValidationProblem AA124d;
    /**
     * Holds the same 'See' sentence that the E833 to E836 texts carry inline. Editing it changes
     * none of them.
     */
    private final static String LINK_TEXT = "See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text</a> (displayed in new window).";
    public final static ValidationProblem AA131a;
    public final static ValidationProblem AA131b;
    /**
     * A complete headline for the bare AA131c core (E835). AA131d_TEXT goes with E836 in the same
     * way, and both cores are assigned in the static block.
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
    /**
     * From here down, headlines begin [WCAG2 ...] and the cores use the Wai...2 classes. A WCAG1
     * and a WCAG2 report of one fault, such as A11 (E800) and WCAG2_F65 (E860) for a missing
     * 'alt', are therefore separate objects with separate codes.
     */
    public final static ValidationProblem WCAG2_F65;
    public final static ValidationProblem WCAG2_F65A;
    public final static ValidationProblem WCAG2_F30;
    public final static ValidationProblem WCAG2_H67;
    public final static ValidationProblem WCAG2_H35;
    public final static ValidationProblem WCAG2_H53;
    public final static ValidationProblem WCAG2_H65;
    /**
     * One headline for two cores: WCAG2_H2 (E867) for adjacent links with the same text, and
     * WCAG2_H2A (E868) for link text equal to the 'alt' of an image inside the link.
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
     * A private core shared by WCAG2_H44A and WCAG2_H44B. Its one text serves both headlines,
     * which place the label before or after the control.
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
     * A private core shared by the four WCAG2_F68 headlines. Editing its text changes all four
     * reports at once.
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
    public final static String WCAG2_F77_TEXT = "[WCAG2 4.1.1 (A)] Duplicate 'id' value found:";
    public final static CoreProblem WCAG2_F77;
    public final static ValidationProblem WCAG2_F62;
    /**
     * A complete headline for duplicate accesskeys, to go with the E896 core. WCAG2_F17A, beside
     * it, is a complete ValidationProblem about 'axis', with code E897.
     */
    public final static String WCAG2_F17_TEXT = "[WCAG2 1.3.1/4.1.1 (A)] Duplicate 'accesskey' value:";
    public final static CoreProblem WCAG2_F17;
    public final static ValidationProblem WCAG2_F17A;
    public final static ValidationProblem WCAG2_241;
    /**
     * WCAG2_244A (W868) and WCAG2_244B (E899) split the case of identical link text: the warning
     * covers the same text, and the error covers the same text and the same 'title'. AA131c and
     * AA131d are the WCAG1 pair.
     */
    public final static String WCAG2_244B_TEXT = "[WCAG2 2.4.4 (A)] Use different values for 'title' attributes with links that use the same link text:";
    public final static CoreProblem WCAG2_244B;
    public final static ValidationProblem WCAG2_F40;
    public final static ValidationProblem WCAG2_ONKEY;
    public final static ValidationProblem WCAG2_EMBED;
    public final static ValidationProblem WCAG2_144;
    public final static ValidationProblem WCAG2_F88;
    public final static ValidationProblem WCAG2_F84;
    /**
     * Each field from here to WCAG2_H28 is assigned a warning core, W860 up to W920.
     */
    public final static ValidationProblem WCAG2_H67W;
    public final static ValidationProblem WCAG2_H33W;
    public final static ValidationProblem WCAG2_F65W;
    public final static ValidationProblem WCAG2_H71W;
    public final static ValidationProblem WCAG2_H57W;
    public final static ValidationProblem WCAG2_H71AW;
    public final static ValidationProblem WCAG2_H45W;
    public final static ValidationProblem WCAG2_H45WA;
    public final static String WCAG2_244A_TEXT = "[WCAG2 2.4.4 (A)] Different links that use the same link text may be confusing:";
    public final static CoreProblem WCAG2_244A;
    public final static ValidationProblem WCAG2_H69;
    public final static ValidationProblem WCAG2_241a;
    public final static ValidationProblem WCAG2_241b;
    public final static ValidationProblem F36;
    public final static ValidationProblem WCAG2_H46;
    public final static ValidationProblem WCAG2_G131;
    public final static ValidationProblem WCAG2_H28;

    
    /**
     * Filled only by the first static block and read only by the two factory methods. It must stay
     * declared above that block, since calling put on a field declared further down is an illegal
     * forward reference. Class initialization completes before any other thread can use the class,
     * so the unsynchronized reads see every entry.
     */
    private static final Map<Integer, String> linkMessages = new HashMap<Integer, String>();
    /**
     * Keyed by the number and the headline joined as text, so 404 and "Problem with link: x" give
     * "404Problem with link: x". Each map is also the lock its factory method holds. Entries are
     * never removed in this class, so each distinct pair stays for the life of the class and
     * repeat calls return the same object.
     */
    private static Map<String, ValidationProblem> linkWarningCache = new HashMap<String, ValidationProblem>();
    /**
     * Kept apart from linkWarningCache, so one number and headline can exist as both a warning and
     * an error without one replacing the other. newLinkWarning(404, h) and newLinkError(404, h)
     * build the same key string but store it in different maps.
     */
    private static Map<String, ValidationProblem> linkErrorCache = new HashMap<String, ValidationProblem>();
    
    static {
        // The entries for 42 and 43 use the named constants as keys, so these numbers always match
        // BAD_CHAR_NUM and BAD_REDIRECTED_CHAR_NUM. The int key is boxed to Integer, and get with
        // an int in the factories boxes the same way, so lookups match by value.
        linkMessages.put(BAD_CHAR_NUM, "One or more characters were found in the link that are invalid according to <a target=\"help\" href=\"http://www.ietf.org/rfc/rfc2396.txt\">rfc2396</a> (displayed in new window). A common mistake is to include spaces. An invalid &lt;base&gt; tag, will also cause this error."); 
        linkMessages.put(BAD_REDIRECTED_CHAR_NUM, "One or more characters were found in the redirect link that are invalid according to <a target=\"help\" href=\"http://www.ietf.org/rfc/rfc2396.txt\">rfc2396</a> (displayed in new window). A common mistake is to include spaces."); 
        // The remaining keys are HTTP status codes from the 3xx, 4xx and 5xx ranges, as each
        // text's opening words show. Codes not listed, such as 402 or 502, get
        // DEFAULT_LINK_MESSAGE.
        linkMessages.put(300, "Multiple choices: The server has responded that there is more than one item that matches the link. You should manually view this link and if necessary change it to point directly to the required item."); 
        linkMessages.put(301, "Item moved permanently: The item has been moved elsewhere, and you should change your link to point to the new location as your existing link may become invalid without your knowledge."); 
        linkMessages.put(302, "Item moved temporarily: The item has been moved elsewhere, but there should be no reason to change your link."); 
        linkMessages.put(303, "See other location: The item resides at a different location, and you should change your link to point to the new location."); 
        linkMessages.put(400, "Bad Request: The remote server reported a syntax error in the URL. You should check the link manually to determine the error."); 
        linkMessages.put(401, "Unauthorized: The remote server requires authorisation in order to access this document. You may be able to set the user/password for this link on the Advanced Form."); 
        linkMessages.put(403, "Forbidden: The remote server denied access to the document for an unknown reason."); 
        // The 404 text points the user at the link target itself. newLinkError(404, h) pairs it
        // with code "E404", and newLinkWarning(404, h) with "W404".
        linkMessages.put(404, "Not Found: The remote server could not find a document at the URL provided. The link may refer to a document that no longer exists, or is pointing to the wrong place."); 
        linkMessages.put(410, "Gone: The document no longer exists and has been permanently removed from the remote server."); 
        linkMessages.put(500, "Internal Server Error: This appears when a link to a document caused part of the remote server to fail (e.g. a CGI program) or encounter a configuration error."); 
        linkMessages.put(503, "Service Unavailable: The document referred to in the link is temporarily unavailable."); 
    }

    // Assigns the blank finals declared above
    static {
        // E681 to E685 are the ARIA group. E681 and E682 are complete problems, while E683, E684
        // and E685 are bare cores; of those, E683 and E685 match the MISSING_ARIA fragments
        // declared above, and E684 has no fragment here.
        INVALID_ARIA = new ValidationProblem("ARIA attributes such as 'role' and 'aria-...' are not valid here",
                new HtmlError("E681",
                "Some elements (sometimes combined with certain attributes) can not have ARIA attributes specified. See <a target=\"help\" href=\"http://www.w3.org/TR/html-aria/#document-conformance-requirements-for-use-of-aria-attributes-in-html\">http://www.w3.org/TR/html-aria/#document-conformance-requirements-for-use-of-aria-attributes-in-html</a> (displayed in new window)."));
        INVALID_ROLE = new ValidationProblem("The value of the 'role' attribute is not valid for this element",
                new HtmlError("E682",
                "Elements can only have specific roles as defined by the ARIA specification. So you may be better off using a more appropriate element for this role. See <a target=\"help\" href=\"http://www.w3.org/TR/html-aria/#document-conformance-requirements-for-use-of-aria-attributes-in-html\">http://www.w3.org/TR/html-aria/#document-conformance-requirements-for-use-of-aria-attributes-in-html</a> (displayed in new window)."));
        // Bare core for the missing-attribute case. Its text says the attribute is required
        // together with the named role, which the MISSING_ARIA_ATTRIBUTE_TEXT fragment leaves to
        // the headline.
        MISSING_ARIA_ATTRIBUTE = new HtmlError("E683",
                "The ARIA specification requires that the attribute indicated should be used with the specified role(s). See <a target=\"help\" href=\"http://www.w3.org/TR/wai-aria/\">http://www.w3.org/TR/wai-aria/</a> (displayed in new window).");
        INVALID_ARIA_ATTRIBUTE = new HtmlError("E684",
                "The ARIA specification only allows certain 'aria-...' attributes to be used with certain roles. See <a target=\"help\" href=\"http://www.w3.org/TR/wai-aria/\">http://www.w3.org/TR/wai-aria/</a> (displayed in new window).");
        MISSING_ARIA_ROLE = new HtmlError("E685",
                "The ARIA specification requires that elements with certain roles must be contained within or owned by elements with other roles. So you need to add one of the roles listed to an owning element. See <a target=\"help\" href=\"http://www.w3.org/TR/wai-aria/\">http://www.w3.org/TR/wai-aria/</a> (displayed in new window).");
        // The first HtmlWarning, W600: a bare core that goes with XML_ATTRIBUTE_TEXT.
        XML_ATTRIBUTE = new HtmlWarning("W600",
                "Some older browsers and search engine robots do not recognise XHTML style boolean attributes such as selected=\"selected\". For backwards compatibility just use the attribute without any value, e.g. 'selected'");
        // Only the HtmlWarning class and the W602 code set this apart from WRONG_DOCTYPE_ERROR
        // (E614), which has the same headline.
        WRONG_DOCTYPE_WARNING = new ValidationProblem("The &lt;!DOCTYPE&gt; tag does not match the HTML specification being checked against:",
                new HtmlWarning("W602",
                "The &lt;!DOCTYPE&gt; tag should exactly match the one that uniquely identifies the specification being tested. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));
        // W603 is for a doctype that lacks its system ID. Its text calls the problem not serious,
        // in line with its warning class.
        MISSING_SYSTEM_ID = new ValidationProblem("The 'system ID' is missing from the &lt;!DOCTYPE&gt; tag:",
                new HtmlWarning("W603",
                "Although not a serious problem, the &lt;!DOCTYPE&gt; tag should exactly match the one that uniquely identifies the specification that the page follows. In this case the 'system ID' is missing and should be added for completeness. This is a URL pointing to the DTD used to validate the page. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises <a target=\"help\" href=\"https://www.evrirex.com/support/doctypes.html\">here</a> (displayed in new window)."));
        POOR_XML_CONTENT_TYPE = new ValidationProblem("The 'content' attribute should have a value of 'application/xhtml+xml' for XHTML:",
                new HtmlWarning("W607",
                "Note that &lt;meta&gt; tags override HTTP headers and XHTML should be served with a content type of 'application/xhtml+xml'. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml-media-types/#summary\">http://www.w3.org/TR/xhtml-media-types/#summary</a> (displayed in new window)."));
        POOR_XML_CONTENT_TYPE_HEADER = new ValidationProblem("The 'content-type' HTTP header should have a value of 'application/xhtml+xml' for XHTML:",
                new HtmlWarning("W608",
                "XHTML should be served with a content type of 'application/xhtml+xml'. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml-media-types/#summary\">http://www.w3.org/TR/xhtml-media-types/#summary</a> (displayed in new window)."));
        // A bare warning for MISMATCH_TEXT: MISMATCH_TEXT + "UTF-8" begins a headline about a
        // header that disagrees with the tag.
        CHARSET_MISMATCH = new HtmlWarning("W609",
                "The 'content-type' HTTP header specifies a different character set to that specified in the tag. In this case the HTTP header takes precedence.");
        // A bare warning. Its text states that the BOM takes precedence over the tag; together
        // with W609, that gives BOM and header both priority over a &lt;meta&gt; charset.
        CHARSET_MISMATCH_BOM = new HtmlWarning("W610",
                "The BOM (Byte Order Mark) of the document specifies a different character set to that specified in the tag. In this case the BOM takes precedence.");
        // The text names three possible sources for the character set: the HTTP header, a
        // &lt;meta&gt; tag, or the XML declaration, the last only for XHTML.
        MISSING_CHARSET = new ValidationProblem("No character set is specified in either the 'content-type' HTTP header, &lt;meta&gt; tag, or XML declaration:",
                new HtmlWarning("W611",
                "The character set (character encoding) should be specified in either a HTTP header or &lt;meta&gt; tag, (and/or XML declaration for XHTML documents). If it isn't then the user agent may select an incorrect character set by mistake. See <a target=\"help\" href=\"http://www.w3.org/TR/html401/charset.html#h-5.2.2\">http://www.w3.org/TR/html401/charset.html#h-5.2.2</a> (displayed in new window)."));
        // W613, W614 and W616 report obsolete attributes on &lt;img&gt;, &lt;a&gt; and
        // &lt;script&gt;, each as an HtmlWarning with its own headline.
        IMG_BORDER = new ValidationProblem("The 'border' attribute is obsolete:",
                new HtmlWarning("W613",
                "Authors should not specify a 'border' attribute on an &lt;img&gt; element. CSS should be used instead."));
        A_NAME = new ValidationProblem("The 'name' attribute is obsolete:",
                new HtmlWarning("W614",
                "The 'name' attribute on the &lt;a&gt; element is obsolete. Consider putting an 'id' attribute on the nearest container instead."));
        SCRIPT_LANGUAGE = new ValidationProblem("The 'language' attribute is obsolete:",
                new HtmlWarning("W616",
                "Authors should not specify the 'language' attribute on the &lt;script&gt; element. The 'type' attribute should be used instead."));
        // W617 warns against setting the content type or charset through 'content' in XHTML. Its
        // text names the XML declaration or HTTP header instead, the same sources MISSING_CHARSET
        // lists for XHTML.
        CHARSET_NOT_ALLOWED = new ValidationProblem("With XHTML you should not use the 'content' attribute to set the content type or character set:",
                new HtmlWarning("W617",
                "With XHTML the character set should be set by an xml declaration or HTTP header."));
        // The text says newer meta names are only recognised after a later release or a user edit.
        // The list of names itself is not held in this class.
        INVALID_META_NAME = new ValidationProblem("Unrecognised value for the 'name' attribute:",
                new HtmlWarning("W619",
                "The 'name' attribute in the &lt;meta&gt; element is restricted to values documented in the HTML5 specification with extensions in the WHATWG Wiki. Note that Total Validator will not recognise changes to the wiki after its release date. So you will have to wait until the next release of Total Validator before new names are recognised, or (Pro Tool only) use the 'Edit meta names' option to add them yourself. See <a target=\"help\" href=\"http://wiki.whatwg.org/wiki/MetaExtensions\">http://wiki.whatwg.org/wiki/MetaExtensions</a> (displayed in new window)."));
        // W620 and W621 share one sentence in their texts and differ in headline and link. W620
        // covers a role that equals the element's default, and W621 an ARIA attribute implied by
        // another attribute.
        DONT_USE_DEFAULT_ROLE = new ValidationProblem("You should not use ARIA roles, that are the default for the element:",
                new HtmlWarning("W620",
                "Web developers should not set the ARIA role and aria-* attributes to values that match the default implicit ARIA semantics. See <a target=\"help\" href=\"http://www.w3.org/TR/html-aria\">http://www.w3.org/TR/html-aria</a> (displayed in new window)."));
        DONT_USE_DEFAULT_ARIA = new ValidationProblem("You should not use ARIA attributes that are implicitly defined by other attributes:",
                new HtmlWarning("W621",
                "Web developers should not set the ARIA role and aria-* attributes to values that match the default implicit ARIA semantics. See <a target=\"help\" href=\"http://www.w3.org/TR/html-aria/#document-conformance-requirements-for-use-of-aria-attributes-in-html\">http://www.w3.org/TR/html-aria/#document-conformance-requirements-for-use-of-aria-attributes-in-html</a> (displayed in new window)."));
        // The CSS codes fall into ranges: E700 to E711 cover syntax (comments, quotes, braces,
        // pairs, selectors, declarations), E721 to E738 at-rules, E755 to E763 selectors, media
        // and keyframes, and E776 to E779 properties and values.
        BAD_CSS_COMMENT_ERROR = new ValidationProblem("Missing end of comment:",
                new CssError("E700", "A CSS comment was found, but the end of the comment was missing."));
        MISSING_CSS_QUOTE = new ValidationProblem("Closing quote is missing:",
                new CssError("E701",
                "An opening quote was found, but the matching end quote was missing. Outside of strings, quotes must always appears in matching pairs, and any single quotes must be escaped using ''."));
        MISSING_BLOCK_END = new ValidationProblem("Closing brace '}' is missing:",
                new CssError("E702", "The start of a block '{' was found, but the matching end brace '}' was missing."));
        MISMATCHED_PAIR = new ValidationProblem("Mismatched pairs of '()', or '[]' found:",
                new CssError("E703",
                "Outside of strings, you must have matching pairs of parentheses '()' and square brackets '[]'. This error is normally displayed when there is a missing parenthesis or bracket, or an additional one has been entered by mistake, or an extra one has been deliberately added but hasn't been properly escaped using ''."));
        MISSING_RULE = new ValidationProblem("An incomplete at-rule has been detected:",
                new CssError("E704",
                "The start of an at-rule was found, but the rest of the rule appears to be missing."));
        MISSING_BLOCK = new ValidationProblem("A block was expected but was not found:",
                new CssError("E705",
                "A block was expected but the opening brace '{' at the start of a block could not be found."));
        MISSING_SELECTOR = new ValidationProblem("A selector was expected but could not be found:",
                new CssError("E706",
                "A selector appears to be missing. This may be caused by the complete absence of any selector, or in a complex selector one of the simple selectors is missing. This may be due to a simple error such as having an extra comma."));
        BLOCK_NOT_LAST = new ValidationProblem("The block appears to have ended prematurely:",
                new CssError("E707", "The closing brace '}' of a block appears before the end of the declaration."));
        NO_PROPERTY = new ValidationProblem("The property name is missing:",
                new CssError("E708", "A property name was expected but could not be found."));
        INCOMPLETE_DECLARATION = new ValidationProblem("Incomplete declaration:",
                new CssError("E709",
                "The declaration appears to be incomplete. Either no property name or no values were found."));
        MISSING_SEMI = new ValidationProblem("The semi-colon is missing from the end of the at-rule:",
                new CssError("E710",
                "at-rules should either have a block or a statement ending with a semi-colon, and in this case neither could be found."));
        BAD_IDENT = new ValidationProblem("The identifier includes a character which is not allowed:",
                new CssError("E711",
                "Identifiers are restricted in the characters that are allowed. Note that there are normally greater restrictions on the first character of the identifier compared to the rest of it. See <a target=\"help\" href=\"http://www.w3.org/TR/CSS2/syndata.html#characters\">http://www.w3.org/TR/CSS2/syndata.html#characters</a> (displayed in new window)."));
        // E721's text ties the rule to the CSS Level chosen for the run. E756, E758, E760 and E776
        // use the same level-dependent wording.
        UNKNOWN_AT_RULE = new ValidationProblem("Unknown at-rule:",
                new CssError("E721",
                "The at-rule is not recognised as valid for the CSS Level used for the validation."));
        // E722 bars @charset inside HTML, E723 requires it first in a CSS file, and E724 rejects
        // its value. E725 and E735 then place @import and @namespace after it, giving the order
        // @charset, @import, @namespace, then everything else.
        CS_NOT_ALLOWED_HERE = new ValidationProblem("The @charset rule is not allowed here:",
                new CssError("E722",
                "The @charset rule can only be used in a separate CSS document and not in HTML documents."));
        // The text counts '@charset "' as exactly 10 characters: the at sign, seven letters, a
        // space and a double quote, 1 + 7 + 1 + 1.
        CS_MUST_BE_FIRST = new ValidationProblem("The @charset rule must be the first line in the document:",
                new CssError("E723",
                "The exact 10 characters '@charset \"' must be the first thing in the document. Anything, even white space, prior to this will trigger this error. See <a target=\"help\" href=\"http://www.w3.org/TR/CSS2/syndata.html#charset\">http://www.w3.org/TR/CSS2/syndata.html#charset</a> (displayed in new window)."));
        CS_BAD_CHARSET = new ValidationProblem("The character set is not recognised:",
                new CssError("E724",
                "The character set specified is not recognised. This may be because it is misspelled."));
        IMP_MUST_BE_FIRST = new ValidationProblem("The @import rule does not precede all other rules:",
                new CssError("E725",
                "Any @import rules must precede all other rules, except the @charset rule. See <a target=\"help\" href=\"http://www.w3.org/TR/CSS2/cascade.html#at-import\">http://www.w3.org/TR/CSS2/cascade.html#at-import</a> (displayed in new window)."));
        INVALID_AT_RULE = new ValidationProblem("The at-rule used is not formatted correctly:",
                new CssError("E726",
                "The at-rule used does not follow the accepted format for this rule. Please consult the relevant documentation for details."));
        INVALID_URI_CHARSET = new ValidationProblem("Invalid characters found in URI:",
                new CssError("E727",
                "URIs can only contain a limited set of US-ASCII characters. See <a target=\"help\" href=\"http://www.ietf.org/rfc/rfc2396.txt\">http://www.ietf.org/rfc/rfc2396.txt</a> (displayed in new window)."));
        NOT_ALLOWED_HERE = new ValidationProblem("An item is not allowed here:",
                new CssError("E728",
                "An at-rule, property or other item was used which is not allowed in this context."));
        INVALID_PAGE_SELECTOR = new ValidationProblem("Invalid @page selector used:",
                new CssError("E729",
                "The @page rule can only be used with a restricted number of selectors. In this case the selector used was not recognised as valid for the @page rule."));
        MISSING_FONT_FAMILY = new ValidationProblem("Missing font family:",
                new CssError("E730",
                "With the @font-feature-values rule, one or more font family names should be provided."));
        INVALID_FONT_FAMILY = new ValidationProblem("One or more of the listed font families is badly formatted:",
                new CssError("E731",
                "One or more of the font family names listed do not meet the requirements of the specification."));
        MISSING_FEATURE_VALUE_LIST = new ValidationProblem("Missing feature value list:",
                new CssError("E732", "With font variant value definitions, a list of feature values must be provided."));
        INVALID_FEATURE_VALUE_LIST = new ValidationProblem("Invalid feature value list:",
                new CssError("E733", "The list of feature values does not meet the requirements of the specification."));
        MISSING_FONT_DESCRIPTOR = new ValidationProblem("One or more required font descriptors are missing:",
                new CssError("E734", "The @font-face at-rule must have both a 'font-family' and a 'src' descriptor."));
        NAMESPACE_MUST_BE_FIRST = new ValidationProblem("The @namespace rule does not precede all other rules:",
                new CssError("E735",
                "Any @namespace rules must precede all other rules, except the @charset and @import rules. See <a target=\"help\" href=\"http://www.w3.org/TR/css3-namespace/#syntax\">http://www.w3.org/TR/css3-namespace/#syntax</a> (displayed in new window)."));
        // A bare core, so this class gives E736 no headline. The text names the missing @namespace
        // rule for the selector's namespace.
        UNKNOWN_NAMESPACE = new CssError("E736",
                "A @namespace rule declaring the namespace used in the selector was not found.");
        MISSING_TYPE_DESCRIPTOR = new ValidationProblem("A counter-style type descriptor is required:",
                new CssError("E737", "The @counter-style at-rule must have a 'type' descriptor."));
        // The text lists nine reserved names that a counter style may not use.
        INVALID_STYLE_NAME = new ValidationProblem("The counter-style name has an invalid name:",
                new CssError("E738",
                "The @counter-style at-rule cannot have any of these names: 'decimal', 'default', 'hanging', 'inherit', 'initial', 'inline', 'inside', 'none', or 'outside'."));
        PSEUDO_ELEMENT = new ValidationProblem("Pseudo-elements can only appear at the end of a selector:",
                new CssError("E755",
                "Pseudo-elements may only be appended after the last simple selector of the selector. See <a target=\"help\" href=\"http://www.w3.org/TR/CSS2/selector.html#pseudo-elements\">http://www.w3.org/TR/CSS2/selector.html#pseudo-elements</a> (displayed in new window)."));
        UNKNOWN_PSEUDO = new ValidationProblem("The pseudo-element/pseudo-class used was not recognised:",
                new CssError("E756",
                "Each CSS standard allows different pseudo-elements and pseudo-classes to be used, and one used here does not match the list of allowed pseudo-classes/pseudo-elements for this CSS Level."));
        MISSING_MEDIA = new ValidationProblem("A media type is missing:",
                new CssError("E757",
                "A media type was expected but appears to be missing. This can be caused by an extra comma in a list of media types."));
        INVALID_MEDIA = new CssError("E758",
                "Each CSS standard allows different media types to be used, and the type used here does not match the list of allowed types for this CSS Level.");
        MEDIA_QUERY_PARSING_ERROR = new ValidationProblem("A media query contains a parsing error:",
                new CssError("E759", "The media query contains a colon (:) in the wrong place."));
        UNKNOWN_MEDIA_FEATURE = new CssError("E760",
                "The media feature name is not recognised as valid for the CSS Level used for the validation.");
        BAD_MEDIA_VALUE = new CssError("E761",
                "The media feature value used is invalid for this media feature, because the value does not follow the allowed rules for this feature. A list of valid rules will be displayed for the feature.");
        // The text allows 'to' and 'from' once each in one keyframe selector, so a selector such
        // as 'from, from' breaks the rule.
        KEYFRAME_DUPLICATE = new ValidationProblem("The 'to' and 'from' keywords must appear only once:",
                new CssError("E762",
                "The 'to' and 'from' keywords must appear only once in a keyframe selector. See <a target=\"help\" href=\"http://www.w3.org/TR/css3-animations/#keyframes\">http://www.w3.org/TR/css3-animations/#keyframes</a> (displayed in new window)."));
        // Per the text, a percentage needs the '%' sign and a value between 0% and 100%. '50%'
        // fits, '50' lacks the sign, and '120%' is above 100%.
        NOT_VALID_PERCENT = new ValidationProblem("Invalid percentage found in keyframe selector:",
                new CssError("E763",
                "Percentages must contain the '%' character and the value must be between 0% and 100%. See <a target=\"help\" href=\"http://www.w3.org/TR/css3-animations/#keyframes\">http://www.w3.org/TR/css3-animations/#keyframes</a> (displayed in new window)."));
        // E776 is a bare core for UNKNOWN_PROP_TEXT. Like E721, its text ties validity to the
        // chosen CSS Level.
        UNKNOWN_PROPERTY = new CssError("E776",
                "The property name is not recognised as a valid name for the CSS Level used for the validation.");
        BAD_VALUE = new CssError("E777",
                "The value used is invalid for this property, because the value does not follow the allowed rules for this property. A list of valid rules will be displayed for the property using the format used in the chosen standard.");
        BAD_DESCRIPTOR_VALUE = new CssError("E778",
                "The value used is invalid for this descriptor, because the value does not follow the allowed rules for this descriptor. A list of valid rules will be displayed for the descriptor using the format used in the chosen standard.");
        // E779 limits '!important' to property values, with its own complete headline.
        IMPORTANT_NOT_ALLOWED = new ValidationProblem("The '!important' keyword is not allowed here:",
                new CssError("E779",
                "The '!important' keyword is only allowed in property values and not in declaration values."));
        // The only CssWarning. Its code, W776, shares its number with the E776 unknown-property
        // error, and only the letter prefix keeps the two code strings distinct.
        VENDOR_PREFIXED = new CssWarning("W776",
                "Authors should avoid using vendor extensions where possible. See <a target=\"help\" href=\"http://www.w3.org/TR/CSS2/syndata.html#vendor-keywords\">http://www.w3.org/TR/CSS2/syndata.html#vendor-keywords</a> (displayed in new window).");
        // Several numbers recur with different prefixes: E800 and P800 (A11, A63), E801 and P801
        // (A63a, A91), P802 and W802 (A11b, A11g), P803 and W803, E804 and W804. Code strings stay
        // distinct only because of the letter.
        A11 = new ValidationProblem("[WCAG1 1.1 (A), US-508-a] Provide a text equivalent for non-text items using 'alt':",
                new WaiA508Error("E800",
                "When using &lt;img&gt;, specify a short text equivalent with the 'alt' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#image-text-equivalent\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#image-text-equivalent</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        A63a = new ValidationProblem("[WCAG1 6.3 (A)] Put some content between the start and end tag to provide a text equivalent for non-text items:",
                new WaiAError("E801",
                "When using &lt;object&gt; or &lt;applet&gt; you should put some content between the start and end tag to a provide a text alternative. With the &lt;applet&gt; tag this is in addition to any 'alt' text you may have defined. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#applet-text-equivalent\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#applet-text-equivalent</a> (displayed in new window)."));
        // P802 and P803 share a headline start and the 150-character figure, and P803's text
        // covers the case where 'longdesc' is not supported. The WCAG2 forms of the same wording
        // use 100 (P888, P889) and 75 (W866, W867).
        A11b = new ValidationProblem("[WCAG1 1.1 (A)] The 'alt' attribute is for short descriptions. Use 'longdesc' for long ones:",
                new WaiAPError("P802",
                "The 'alt' text you specified was at least 150 characters long. For long descriptions you should use the 'longdesc' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#long-descriptions\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#long-descriptions</a> (displayed in new window)."));
        A11c = new ValidationProblem("[WCAG1 1.1 (A)] The 'alt' attribute is for short descriptions. Use a descriptive link for long ones:",
                new WaiAPError("P803",
                "The 'alt' text you specified was at least 150 characters long. For long descriptions (when 'longdesc' is not supported) you should use a separate description link. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#long-descriptions\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#long-descriptions</a> (displayed in new window)."));
        A62 = new ValidationProblem("[WCAG1 6.2 (A)] Do not use images as frame targets, always point to web pages:",
                new WaiAError("E804",
                "Rather than point directly to an image, embed the image in a web page. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#frame-has-html-src\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#frame-has-html-src</a> (displayed in new window)."));
        A121 = new ValidationProblem("[WCAG1 12.1 (A), US-508-i] Add a 'title' attribute to facilitate identification and navigation:",
                new WaiA508Error("E805",
                "Title each frame and frameset to facilitate frame identification and navigation. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#frame-names\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#frame-names</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        A11d = new ValidationProblem("[WCAG1 1.1 (A), US-508-a] Image buttons should have 'alt' text that describes them:",
                new WaiA508Error("E806",
                "When using image buttons, specify a short text equivalent with the 'alt' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#forms-graphical-buttons\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#forms-graphical-buttons</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        A11e = new ValidationProblem("[WCAG1 1.1 (A), US-508-a] Provide a text equivalent for non-text items using 'alt':",
                new WaiA508Error("E807",
                "When using &lt;applet&gt;, specify a short text equivalent with the 'alt' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#applet-text-equivalent\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#applet-text-equivalent</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        A11f = new ValidationProblem("[WCAG1 1.1 (A), US-508-a] Provide a text equivalent for non-text items using 'alt':",
                new WaiA508Error("E808",
                "When using &lt;area&gt;, specify a short text equivalent with the 'alt' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#client-side-text-equivs\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#client-side-text-equivs</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        // E809's text ends by naming a WCAG1 5.4 (AA) case. Bracket tags inside a long text are
        // prose only and do not change the core's class, which stays WaiA508Error.
        A51 = new ValidationProblem("[WCAG1 5.1 (A), US-508-g] For data tables identify row and column headers:",
                new WaiA508Error("E809",
                "No &lt;th&gt; tags where found in a table or they contain no text, suggesting that you have not clearly identified any row and column headers. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#identifying-table-rows-columns\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#identifying-table-rows-columns</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window). If this is not a data table and it is an HTML5 page then this is an HTML5 error as <a target=\"help\" href=\"http://www.w3.org/TR/html5/tabular-data.html#the-table-element\">layout tables should not be used in HTML5</a>. Or this is a [WCAG1 5.4 (AA)] error as there is a &lt;caption&gt; or 'summary' present."));
        A52 = new ValidationProblem("[WCAG1 5.2 (A), US-508-h] Use markup to associate data cells and header cells:",
                new WaiA508Error("E810",
                "For data tables you should use markup to associate data cells and header cells, and no such markup was found. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#identifying-table-rows-columns\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#identifying-table-rows-columns</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window). If this is not a data table and it is an HTML5 page then this is an HTML5 error as <a target=\"help\" href=\"http://www.w3.org/TR/html5/tabular-data.html#the-table-element\">layout tables should not be used in HTML5</a>. Or this may be a [WCAG1 5.4 (AA)] error as there is structural markup present."));
        A11i = new ValidationProblem("[WCAG1 1.1 (A), US-508-a] Provide a text equivalent for non-text items using 'alt':",
                new WaiA508Error("E812",
                "When using &lt;embed&gt;, specify a short text equivalent with the 'alt' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10/#gl-provide-equivalents\">http://www.w3.org/TR/WCAG10/#gl-provide-equivalents</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        A11j = new ValidationProblem("[WCAG1 1.1 (A), US-508-a] Provide a text equivalent by placing some text in this tag:",
                new WaiA508Error("E813",
                "When using &lt;iframe&gt;, specify a short text equivalent by placing some text within it. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10/#gl-provide-equivalents\">http://www.w3.org/TR/WCAG10/#gl-provide-equivalents</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        A11k = new ValidationProblem("[WCAG1 1.1 (A), US-508-a] When using a text alternative it must be meaningful:",
                new WaiA508Error("E814",
                "If the text in the 'text alternative' cannot be used in place of the non-text content without losing information or function then it fails because it is not, in fact, an alternative to the non-text content. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10/#gl-provide-equivalents\">http://www.w3.org/TR/WCAG10/#gl-provide-equivalents</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        // P815 is the possible-error form for ASCII art in a text alternative. WCAG2_F72 (P900) is
        // the WCAG2 form, with the same opening sentence.
        A11m = new ValidationProblem("[WCAG1 1.1 (A), US-508-a] When using a text alternative it must not include ASCII art or smileys:",
                new WaiA508PError("P815",
                "If the text in the 'text alternative' when read aloud does not sound meaningful then it fails because it is not, in fact, an alternative to the non-text content. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10/#gl-provide-equivalents\">http://www.w3.org/TR/WCAG10/#gl-provide-equivalents</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        A121a = new ValidationProblem("[WCAG1 12.1 (A), US-508-i] Add a meaningful 'title' attribute to facilitate identification and navigation:",
                new WaiA508Error("E816",
                "Title each frame and frameset to facilitate frame identification and navigation. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#frame-names\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#frame-names</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        // The AA entries start here, using the WaiAA classes, with codes E820 to E844 and warnings
        // W820 to W822.
        AA32 = new ValidationProblem("[WCAG1 3.2 (AA)] Add a &lt;!DOCTYPE&gt; tag to the page:",
                new WaiAAError("E820",
                "Validating to a published formal grammar and declaring that validation at the beginning of a document lets the user know that the structure of the document is sound. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#doctype\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#doctype</a> (displayed in new window)."));
        AA33 = new ValidationProblem("[WCAG1 3.3 (AA)] Use CSS for presentation effects, use &lt;em&gt; or &lt;strong&gt; for emphasis:",
                new WaiAAError("E821",
                "Tags that create a visual presentation effect should not be used. You should use style sheets to control layout and presentation. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#text-emphasis\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#text-emphasis</a> (displayed in new window)."));
        AA34 = new ValidationProblem("[WCAG1 3.4 (AA)] Use relative, rather than absolute units:",
                new WaiAAError("E822",
                "Using relative units helps the page to be rendered correctly at different resolutions and people with sight difficulties often 'zoom in' to pages to read them. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10/#tech-relative-units\">http://www.w3.org/TR/WCAG10/#tech-relative-units</a> (displayed in new window)."));
        // The text's rule: H1, H2, H2, H3 is in order, while H1 directly followed by H3 skips a
        // level and raises P823.
        AA35 = new ValidationProblem("[WCAG1 3.5 (AA)] Nest headings properly (H1 &gt; H2 &gt; H3):",
                new WaiAAPError("P823",
                "Heading elements must be ordered properly. For example, in HTML H2 elements should follow H1 elements, H3 elements should follow H2 elements, etc. Developers should not skip levels (e.g., H1 directly to H3). Do not use headings to create font effects. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#document-headers\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#document-headers</a> (displayed in new window)."));
        // P824's text says it appears for a &lt;ul&gt;, &lt;ol&gt; or &lt;dl&gt; with no items,
        // which it takes as a list used for layout.
        AA36 = new ValidationProblem("[WCAG1 3.6 (AA)] Do not use this tag for layout:",
                new WaiAAPError("P824",
                "This warning appears if you have defined a &lt;ul&gt;, &lt;ol&gt;, or &lt;dl&gt; tag, without any list items within it. The assumption is that you are using these tags purely for layout purposes. If so see the following for help: <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#identify-primary-lang\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#identify-primary-lang</a> (displayed in new window)."));
        AA65 = new ValidationProblem("[WCAG1 6.5 (AA)] Provide a &lt;noframes&gt; tag for user agents that do not support frames:",
                new WaiAAError("E825",
                "A page which uses a &lt;frameset&gt; and which does not have a &lt;noframes&gt; alternative may be entirely unusable for some people. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#noframes\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#noframes</a> (displayed in new window)."));
        AA72 = new ValidationProblem("[WCAG1 7.2 (AA), US-508-j] Do not use this tag. Consider &lt;em&gt; or using CSS instead:",
                new WaiAA508Error("E826",
                "Until user agents allow users to control blinking, avoid causing content to blink. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#scripts-movement-blinking\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#scripts-movement-blinking</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        AA73 = new ValidationProblem("[WCAG1 7.3 (AA), US-508-j] Do not use this tag. Consider &lt;em&gt; or using CSS instead:",
                new WaiAA508Error("E827",
                "Until user agents allow users to freeze moving content, avoid movement in pages. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-CSS-TECHS/#style-text\">http://www.w3.org/TR/WCAG10-CSS-TECHS/#style-text</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        AA74 = new ValidationProblem("[WCAG1 7.4 (AA), US-508-p] Do not create pages that refresh:",
                new WaiAA508Error("E828",
                "Until user agents provide the ability to stop the refresh, do not create periodically auto-refreshing pages. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-CORE-TECHS/#auto-page-refresh\">http://www.w3.org/TR/WCAG10-CORE-TECHS/#auto-page-refresh</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        AA93 = new ValidationProblem("[WCAG1 9.3 (AA)] Do not use 'ondblclick' or 'onmousemove' as these do not have keyboard equivalents:",
                new WaiAAError("E829",
                "For scripts, specify logical event handlers rather than device-dependent event handlers. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#directly-accessible-scripts\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#directly-accessible-scripts</a> (displayed in new window)."));
        AA101 = new ValidationProblem("[WCAG1 10.1 (AA)] Do not use '_blank' targets:",
                new WaiAAError("E830",
                "Until user agents allow users to turn off spawned windows, do not cause pop-ups or other windows to appear. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#no-new-windows\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#no-new-windows</a> (displayed in new window)."));
        // Assigned before the five AA124 entries that read it. They store only the reference, so
        // all five report the same E831 text, and changing it here changes each of them.
        E831 = new WaiAA508Error("E831",
                "Associate labels explicitly with their controls. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#forms-labels\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#forms-labels</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window).");
        AA124 = new ValidationProblem("[WCAG1 12.4 (AA), US-508-n] Associate form controls with &lt;label&gt; tags using the 'id' attribute:",
                E831);
        AA124a = new ValidationProblem("[WCAG1 12.4 (AA), US-508-n] No matching &lt;label&gt; tag could be found, or label is empty:",
                E831);
        AA124b = new ValidationProblem("[WCAG1 12.4 (AA), US-508-n] Associate &lt;label&gt; tags with form controls using the 'for' attribute:",
                E831);
        AA124c = new ValidationProblem("[WCAG1 12.4 (AA), US-508-n] Label text is missing:", E831);
        AA124d = new ValidationProblem("[WCAG1 12.4 (AA), US-508-n] Associate labels with just one form control:", E831);
        AA131a = new ValidationProblem("[WCAG1 13.1 (AA)] Clearly identify the target of each link with some text:",
                new WaiAAError("E833",
                "Use text or an image to identify the target of links. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text</a> (displayed in new window)."));
        AA131b = new ValidationProblem("[WCAG1 13.1 (AA)] Link text should make sense when read out of context:",
                new WaiAAError("E834",
                "Don't use link text such as 'click here'. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text</a> (displayed in new window)."));
        // Bare cores for the AA131c_TEXT and AA131d_TEXT headlines declared with the fields: E835
        // when no 'title' separates links with the same text, and E836 when their titles match
        // too.
        AA131c = new WaiAAError("E835",
                "This error appears when you have not used the 'title' attribute and have different links with the same link text. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text</a> (displayed in new window).");
        AA131d = new WaiAAError("E836",
                "This error appears when you have used the same 'title' attribute for different links with the same link text. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#link-text</a> (displayed in new window).");
        AA132 = new ValidationProblem("[WCAG1 13.2 (AA)] Add a &lt;title&gt; tag to the page to describe it:",
                new WaiAAError("E837",
                "You should provide metadata, such as the &lt;title&gt; tag, to add semantic information to pages and sites. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#doc-title\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#doc-title</a> (displayed in new window)."));
        AA112 = new ValidationProblem("[WCAG1 11.2 (AA)] Avoid deprecated elements:",
                new WaiAAError("E838",
                "Elements that are deprecated should be avoided. In many cases CSS may be used instead. See <a target=\"help\" href=\"http://www.w3.org/TR/WAI-WEBCONTENT-TECHS/#tech-avoid-deprecated\">http://www.w3.org/TR/WAI-WEBCONTENT-TECHS/#tech-avoid-deprecated</a> (displayed in new window)."));
        AA112a = new ValidationProblem("[WCAG1 11.2 (AA)] Avoid deprecated attributes:",
                new WaiAAError("E839",
                "Attributes that are deprecated should be avoided. In many cases CSS may be used instead. See <a target=\"help\" href=\"http://www.w3.org/TR/WAI-WEBCONTENT-TECHS/#tech-avoid-deprecated\">http://www.w3.org/TR/WAI-WEBCONTENT-TECHS/#tech-avoid-deprecated</a> (displayed in new window)."));
        AA33a = new ValidationProblem("[WCAG1 3.3 (AA), US-508-n] The &lt;fieldset&gt; element should only be used within a form:",
                new WaiAA508Error("E841",
                "Using a &lt;fieldset&gt; outside of a form usually indicates it is being used for presentation effects. Tags that create a visual presentation effect should not be used. You should use style sheets to control layout and presentation. See <a target=\"help\" href=\"http://www.w3.org/TR/WAI-WEBCONTENT-TECHS/#tech-style-sheets\">http://www.w3.org/TR/WAI-WEBCONTENT-TECHS/#tech-style-sheets</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        // E842 is for a non-zero redirect delay, and AA74 (E828) for a page refresh. WCAG2_F40
        // (E901) and WCAG2_F41 (E882) are the WCAG2 forms of the same two cases.
        AA75 = new ValidationProblem("[WCAG1 7.5 (AA), US-508-p] You should not use a non-zero page redirect:",
                new WaiAA508Error("E842",
                "Until user agents provide the ability to stop auto-redirect, do not use markup to redirect pages automatically. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#meta-element\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#meta-element</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        // The text sets the &lt;title&gt; limit at under 150 characters. WCAG2_F25A (E870) repeats
        // the same limit for the WCAG2 tag.
        AA132a = new ValidationProblem("[WCAG1 13.2 (AA)] Add a concise, meaningful &lt;title&gt; tag to the page to describe it:",
                new WaiAAError("E843",
                "The &lt;title&gt; should contain a concise, meaningful description, less than 150 characters long. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#document-meta\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#document-meta</a> (displayed in new window)"));
        AA35b = new ValidationProblem("[WCAG1 3.5 (AA)] Heading with no content:",
                new WaiAAError("E844",
                "Ensure that all headings contain informative content. This is necessary because users may navigate or search by headings.See <a target=\"help\" href=\"http://www.w3.org/TR/WAI-WEBCONTENT-TECHS/#tech-logical-headings\">http://www.w3.org/TR/WAI-WEBCONTENT-TECHS/#tech-logical-headings</a> (displayed in new window)."));
        // The AAA entries use the WaiAAA classes, E854 to E859 plus P857. WCAG2_H57W (W864) is the
        // WCAG2 form of this language check, as a warning.
        AAA43 = new ValidationProblem("[WCAG1 4.3 (AAA)] Use the 'lang' or 'xml:lang' attribute to denote the primary language of the document:",
                new WaiAAAError("E854",
                "You should always identify the primary natural language of a document. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#identify-primary-lang\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#identify-primary-lang</a> (displayed in new window)."));
        AAA42 = new ValidationProblem("[WCAG1 4.2 (AAA)] Use a 'title' attribute to indicate what the abbreviation or acronym means:",
                new WaiAAAError("E855",
                "Mark up abbreviations and acronyms with &lt;abbr&gt; and &lt;acronym&gt; using the 'title' attribute to indicate what they mean. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#text-abbr\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#text-abbr</a> (displayed in new window)."));
        AAA55 = new ValidationProblem("[WCAG1 5.5 (AAA)] Provide a description for data tables:",
                new WaiAAAError("E856",
                "Provide either a &lt;caption&gt;, 'title' or 'summary' attributes to describe the table. This must be a proper description and not a terse one. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#table-summary-info\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#table-summary-info</a> (displayed in new window). If this is not a data table then this is a [WCAG1 5.4 (AA)] error as there is a &lt;th&gt; or 'summary' present."));
        AAA55a = new ValidationProblem("[WCAG1 5.5 (AAA)] Provide a descriptive summary for complex data tables:",
                new WaiAAAPError("P857",
                "Provide a descriptive 'summary' attribute for complex data tables. This must be a proper description and not a terse one. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#table-summary-info\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#table-summary-info</a> (displayed in new window). If this is not a data table then this is a [WCAG1 5.4 (AA)] error as there is structural markup present."));
        AAA56 = new ValidationProblem("[WCAG1 5.6 (AAA)] Provide abbreviations for long header labels in data tables:",
                new WaiAAAError("E858",
                "Provide terse substitutes for header labels with the 'abbr' attribute on &lt;th&gt;. These will be particularly useful for future speaking technologies that can read row and column labels for each cell. Abbreviations cut down on repetition and reading time. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#table-summary-info\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#table-summary-info</a> (displayed in new window). If this is not a data table then this is a [WCAG1 5.4 (AA)] error as there is a &lt;caption&gt; or 'summary' present."));
        AAA136 = new ValidationProblem("[WCAG1 13.6 (AAA)] Add 'title' attribute to facilitate navigation:",
                new WaiAAAError("E859",
                "Ensure there is a title attribute with &lt;map&gt;. This allows users using screen readers to decide if they wish to bypass the links. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#group-bypass\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#group-bypass</a> (displayed in new window)."));
        // A63 and A91 are assigned after the AAA entries even though their codes, P800 and P801,
        // are lower. Order in this block sets only the order of assignment, not the order of
        // codes.
        A63 = new ValidationProblem("[WCAG1 6.3 (A), US-508-l] Consider providing a &lt;noscript&gt; alternative after each &lt;script&gt; tag:",
                new WaiA508PError("P800",
                "This problem appears if you have defined a &lt;script&gt; and there is no &lt;noscript&gt; alternative following it. You should ensure that pages are usable when scripts are turned off or not supported. Using &lt;noscript&gt; is a common way of doing this, but if you have used an alternative mechanism you can ignore this problem. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10/#tech-scripts\">http://www.w3.org/TR/WCAG10/#tech-scripts</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        A91 = new ValidationProblem("[WCAG1 9.1 (A), US-508-f] If possible use a client-side instead of a server-side image map:",
                new WaiA508PError("P801",
                "Unless you are using regions that cannot be defined with an available geometric shape, you should use a client-side instead of a server-side image map. If you have to use a server-side map ensure that there is an accessible alternative available. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10/#tech-client-side-maps\">http://www.w3.org/TR/WCAG10/#tech-client-side-maps</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        // W802 to W804 are the level A warnings. W802's text names the bracket tag of the error it
        // would be, the one E800 carries, if the empty 'alt' were a mistake.
        A11g = new ValidationProblem("[WCAG1 1.1 (A), US-508-a] Is the 'alt' text deliberately empty?:",
                new WaiA508Warning("W802",
                "When using &lt;img&gt;, it is valid to have an empty 'alt' attribute for images that have no content; such as spacers and parts of larger images that have been broken up or used for other layout purposes. You may wish to check that in this case the alt-text has not simply been forgotten, in which case it would be a [WCAG1 1.1 (A), US-508-a] error."));
        // W803 is the only headline here whose bracket has a US-508 item and no WCAG checkpoint.
        US508d = new ValidationProblem("[US-508-d] Put all CSS styling into external style sheets:",
                new WaiA508Warning("W803",
                "You should place all CSS styling into external style sheets. By doing so, users may override styles or ignore them completely. This also simplifies processing for screen readers. See <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\">http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        A11h = new ValidationProblem("[WCAG1 1.1 (A), US-508-a] The corresponding &lt;noembed&gt; element is missing or misplaced:",
                new WaiA508Warning("W804",
                "For each &lt;embed&gt; element you should provide either a nested &lt;noembed&gt; element or a &lt;noembed&gt; element immediately following it. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10/#gl-provide-equivalents\">http://www.w3.org/TR/WCAG10/#gl-provide-equivalents</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        AA35a = new ValidationProblem("[WCAG1 3.5 (AA)] Use heading elements to convey structure:",
                new WaiAAWarning("W820",
                "Many assistive technologies provide navigation using headings, including skipping navigational links. If your document has any structure you should use heading markup to to convey the structure of the content. Even a single header will make it easier for users. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#document-headers\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#document-headers</a> (displayed in new window)."));
        AA123 = new ValidationProblem("[WCAG1 12.3 (AA)] The &lt;fieldset&gt; element should be used to group radio buttons and checkboxes:",
                new WaiAAWarning("W821",
                "Because groups of radio buttons and checkboxes are multiple controls, it is particularly important that they are grouped semantically so they can be more easily treated as a single control. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10/#gl-complex-elements\">http://www.w3.org/TR/WCAG10/#gl-complex-elements</a> (displayed in new window)"));
        AA123a = new ValidationProblem("[WCAG1 12.3 (AA)] Each &lt;fieldset&gt; should have a &lt;legend&gt; element that includes a description of that group:",
                new WaiAAWarning("W822",
                "The first element inside the &lt;fieldset&gt; should be a &lt;legend&gt;, which provides a label or instructions for the group. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10/#gl-complex-elements\">http://www.w3.org/TR/WCAG10/#gl-complex-elements</a> (displayed in new window)"));
        // W850 to W852 combine AAA with 508 in WaiAAA508Warning: a missing skip link, one that is
        // not first, and one that is hidden. WCAG2_241a (W870) and WCAG2_241b (W871) are the WCAG2
        // forms of the last two.
        AAA136a = new ValidationProblem("[WCAG1 13.6 (AAA), US-508-o] Add a skip navigation link as the first link on the page:",
                new WaiAAA508Warning("W850",
                "If your document has structure then you should add header elements and/or a skip navigation link to make it easier for accessible users to get to the page's content. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#group-bypass\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#group-bypass</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window)."));
        AAA136b = new ValidationProblem("[WCAG1 13.6 (AAA), US-508-o] Skip navigation links should be the first link on a page:",
                new WaiAAA508Warning("W851",
                "A skip navigation link was detected but it was not the first link on the page. Unless it is the first link then it may defeat the point for users. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#group-bypass\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#group-bypass</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window). Also <a target=\"help\" href=\"http://webaim.org/techniques/skipnav/\"> http://webaim.org/techniques/skipnav/</a> (displayed in new window)."));
        AAA136c = new ValidationProblem("[WCAG1 13.6 (AAA), US-508-o] Skip navigation links should not be hidden:",
                new WaiAAA508Warning("W852",
                "Hidden skip navigation links are not accessible for keyboard users. You should consider replacing this with a visible link and using CSS to hide it until the tab key is used. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-HTML-TECHS/#group-bypass\">http://www.w3.org/TR/WCAG10-HTML-TECHS/#group-bypass</a> (displayed in new window), and <a target=\"help\" href=\"http://section508.gov/content/quick-reference-guide#1194.22\"> http://section508.gov/content/quick-reference-guide#1194.22</a> (displayed in new window). Also <a target=\"help\" href=\"http://webaim.org/techniques/skipnav/#focus\"> http://webaim.org/techniques/skipnav/#focus</a> (displayed in new window)."));
        AAA95 = new ValidationProblem("[WCAG1 9.5 (AAA)] Using 'onchange' with selections may prevent keyboard operation:",
                new WaiAAAWarning("W853",
                "Using 'onchange' with selections may prevent keyboard operation, because the handler fires as the selection is changed using the keyboard. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG10-TECHS/#tech-keyboard-shortcuts\">http://www.w3.org/TR/WCAG10-TECHS/#tech-keyboard-shortcuts</a> (displayed in new window)"));
        // WCAG2_F65W (W862) has the same headline as a warning. Its text says it is only a warning
        // because the 'generator-unable-to-provide-required-alt' attribute is present.
        WCAG2_F65 = new ValidationProblem("[WCAG2 1.1.1 (A)] When using images, specify a short text alternative with the 'alt' attribute:",
                new WaiA2Error("E860",
                "If there is no 'alt' attribute, then assistive technologies are not able to identify the image or to convey its purpose to the user. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F65.html\">http://www.w3.org/TR/WCAG20-TECHS/F65.html</a> (displayed in new window)"));
        WCAG2_F65A = new ValidationProblem("[WCAG2 1.1.1 (A)] When using the &lt;area&gt; element, specify a short text alternative with the 'alt' attribute:",
                new WaiA2PError("P861",
                "Ensure the &lt;area&gt; element 'alt' attribute value is displayed in response to attaining focus (including keyboard focus), and that this applies when images are loaded and not loaded. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H24.html\">http://www.w3.org/TR/WCAG20-TECHS/H24.html</a> (displayed in new window)"));
        WCAG2_F30 = new ValidationProblem("[WCAG2 1.1.1 (A)] When using a text alternative it must be meaningful:",
                new WaiA2Error("E862",
                "If the text in the 'text alternative' cannot be used in place of the non-text content without losing information or function then it fails because it is not, in fact, an alternative to the non-text content.See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F30.html\">http://www.w3.org/TR/WCAG20-TECHS/F30.html</a> (displayed in new window)"));
        // E863 is for an empty 'alt' with a non-empty 'title'. WCAG2_H67W (W860) asks whether an
        // empty 'alt' is deliberate at all.
        WCAG2_H67 = new ValidationProblem("[WCAG2 1.1.1 (A)] The 'title' attribute should be missing or empty when ignoring non-text content:",
                new WaiA2Error("E863",
                "When using &lt;img&gt;, it is valid to have an empty 'alt' attribute for images that have no content, but the 'title' attribute should be missing or empty as well. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H67.html\">http://www.w3.org/TR/WCAG20-TECHS/H67.html</a> (displayed in new window)"));
        WCAG2_H35 = new ValidationProblem("[WCAG2 1.1.1 (A)] Applets should have a text alternative in an 'alt' attribute and in the body text:",
                new WaiA2PError("P864",
                "When using &lt;applet&gt;, you should provide an 'alt' attribute with a non-blank value and provide a text alternative in the body text of the applet. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H35.html\">http://www.w3.org/TR/WCAG20-TECHS/H35.html</a> (displayed in new window)"));
        WCAG2_H53 = new ValidationProblem("[WCAG2 1.1.1 (A)] Objects should have a text alternative:",
                new WaiA2PError("P865",
                "When using &lt;object&gt;, you should provide a text alternative in the body text of the object.See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H53.html\">http://www.w3.org/TR/WCAG20-TECHS/H53.html</a> (displayed in new window)"));
        WCAG2_H65 = new ValidationProblem("[WCAG2 1.1.1/1.3.1/3.3.2 (A)] Form controls without a label should have a 'title' attribute:",
                new WaiA2Error("E866",
                "Use the 'title' attribute to label form controls when the visual design cannot accommodate the label (for example, if there is no text on the screen that can be identified as a label) or where it might be confusing to display a label. User agents, including assisting technology, can speak the 'title' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H65.html\">http://www.w3.org/TR/WCAG20-TECHS/H65.html</a> (displayed in new window)"));
        // Bare cores for the shared WCAG2_H2_TEXT headline. E867 and E868 point to the same linked
        // page and differ in the case they describe.
        WCAG2_H2 = new WaiA2Error("E867",
                "A 'stuttering' effect occurs when you have two adjacent links containing the same description. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H2.html\">http://www.w3.org/TR/WCAG20-TECHS/H2.html</a> (displayed in new window)");
        WCAG2_H2A = new WaiA2Error("E868",
                "A 'stuttering' effect occurs when you have the same link text as the 'alt' text of an image within the link. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H2.html\">http://www.w3.org/TR/WCAG20-TECHS/H2.html</a> (displayed in new window)");
        WCAG2_F25 = new ValidationProblem("[WCAG2 2.4.2 (A)] Add a &lt;title&gt; tag to the page to describe it:",
                new WaiA2Error("E869",
                "You should always provide a &lt;title&gt; element in the head section that defines in a simple phrase the purpose of the document. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F25.html\">http://www.w3.org/TR/WCAG20-TECHS/F25.html</a> (displayed in new window)"));
        WCAG2_F25A = new ValidationProblem("[WCAG2 2.4.2 (A)] Add a concise, meaningful &lt;title&gt; tag to the page to describe it:",
                new WaiA2Error("E870",
                "The &lt;title&gt; should contain a concise, meaningful description, less than 150 characters long. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F25.html\">http://www.w3.org/TR/WCAG20-TECHS/F25.html</a> (displayed in new window)"));
        WCAG2_H30 = new ValidationProblem("[WCAG2 1.1.1/2.4.4/2.4.9 (A/AAA)] Link text is missing:",
                new WaiA2PError("P871",
                "Describe the purpose of a link by providing descriptive text as the content of the &lt;a&gt; element. The description lets a user distinguish this link from other links in the Web page and helps the user determine whether to follow the link. The URI of the destination is generally not sufficiently descriptive. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H30.html\">http://www.w3.org/TR/WCAG20-TECHS/H30.html</a> (displayed in new window)"));
        WCAG2_H32 = new ValidationProblem("[WCAG2 3.2.2 (A)] The submit button is missing:",
                new WaiA2Error("E872",
                "You must provide a mechanism that allows users to explicitly request changes of context. The intended use of a submit button is to generate an HTTP request that submits data entered in a form, so it is an appropriate control to use for causing a change of context. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H32.html\">http://www.w3.org/TR/WCAG20-TECHS/H32.html</a> (displayed in new window)"));
        WCAG2_H39 = new ValidationProblem("[WCAG2 1.3.1 (A)] The 'summary' and 'caption' are the same:",
                new WaiA2Error("E873",
                "Making the 'caption' and 'summary' the same is unnecessarily confusing. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H39.html\">http://www.w3.org/TR/WCAG20-TECHS/H39.html</a> (displayed in new window)"));
        // Assigned before the two headlines that read it. Both store this one reference, so they
        // report the same E874 text.
        E874 = new WaiA2Error("E874",
                "Associate labels properly with their controls. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H44.html\">http://www.w3.org/TR/WCAG20-TECHS/H44.html</a> (displayed in new window)");
        WCAG2_H44A = new ValidationProblem("[WCAG2 3.3.2 (A)] The matching &lt;label&gt; tag must appear after the control:",
                E874);
        WCAG2_H44B = new ValidationProblem("[WCAG2 3.3.2 (A)] The matching &lt;label&gt; tag must appear before the control:",
                E874);
        // Codes are plain strings chosen for each constant. Nothing in this class checks them for
        // uniqueness or order, so two constants can share one, as BAD_ENTITY and BAD_ENTITY5 do.
        WCAG2_F72 = new ValidationProblem("[WCAG2 1.1.1 (A)] When using a text alternative it must not include ASCII art or smileys:",
                new WaiA2PError("P900",
                "If the text in the 'text alternative' when read aloud does not sound meaningful then it fails because it is not, in fact, an alternative to the non-text content. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F72.html\">http://www.w3.org/TR/WCAG20-TECHS/F72.html</a> (displayed in new window)"));
        WCAG2_H73 = new ValidationProblem("[WCAG2 1.3.1 (A)] Provide a descriptive summary for complex data tables:",
                new WaiA2PError("P876",
                "Provide a descriptive 'summary' attribute for complex data tables. This must be a proper description and not a terse one. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H73\">http://www.w3.org/TR/WCAG20-TECHS/H73</a> (displayed in new window).  If this is not a data table and it is an HTML5 page then this is an HTML5 error as <a target=\"help\" href=\"http://www.w3.org/TR/html5/tabular-data.html#the-table-element\">layout tables should not be used in HTML5</a>. Or this is an accessibility error as there is structural markup present. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F46\">http://www.w3.org/TR/WCAG20-TECHS/F46</a> (displayed in new window)."));
        WCAG2_H63 = new ValidationProblem("[WCAG2 1.3.1 (A)] Invalid value for 'scope' attribute:",
                new WaiA2Error("E877",
                "The 'scope' attribute must have one of the following values: row, col, rowgroup, or colgroup. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H63.html\">http://www.w3.org/TR/WCAG20-TECHS/H63.html</a> (displayed in new window)"));
        WCAG2_H64 = new ValidationProblem("[WCAG2 4.1.2 (A)] Add a 'title' attribute to facilitate identification and navigation:",
                new WaiA2Error("E878",
                "Title each &lt;frame&gt; and &lt;iframe&gt; to facilitate identification and navigation. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H64.html\">http://www.w3.org/TR/WCAG20-TECHS/H64.html</a> (displayed in new window)"));
        WCAG2_131 = new ValidationProblem("[WCAG2 1.3.1 (A)] Provide a description for data tables:",
                new WaiA2PError("P879",
                "Provide either a &lt;caption&gt;, 'title' or 'summary' attributes to describe the table. This must be a proper description and not a terse one. See <a target=\"help\" href=\"http://www.w3.org/TR/UNDERSTANDING-WCAG20/content-structure-separation-programmatic.html\">http://www.w3.org/TR/UNDERSTANDING-WCAG20/content-structure-separation-programmatic.html</a> (displayed in new window).  If this is not a data table and it is an HTML5 page then this is an HTML5 error as <a target=\"help\" href=\"http://www.w3.org/TR/html5/tabular-data.html#the-table-element\">layout tables should not be used in HTML5</a>. Or this is an accessibility error as there is structural markup present. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F46\">http://www.w3.org/TR/WCAG20-TECHS/F46</a> (displayed in new window)."));
        WCAG2_131A = new ValidationProblem("[WCAG2 1.3.1 (A)] For data tables use markup to associate data cells and header cells:",
                new WaiA2Error("E880",
                "For data tables you must use markup to associate data cells and header cells, and no such markup was found. See <a target=\"help\" href=\"http://www.w3.org/TR/UNDERSTANDING-WCAG20/content-structure-separation-programmatic.html\">http://www.w3.org/TR/UNDERSTANDING-WCAG20/content-structure-separation-programmatic.html</a> (displayed in new window). If this is not a data table and it is an HTML5 page then this is an HTML5 error as <a target=\"help\" href=\"http://www.w3.org/TR/html5/tabular-data.html#the-table-element\">layout tables should not be used in HTML5</a>. Or this is an accessibility error as there is structural markup present. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F91.html\">http://www.w3.org/TR/WCAG20-TECHS/F91.html</a> (displayed in new window)."));
        WCAG2_H71 = new ValidationProblem("[WCAG2 1.3.1/3.3.2 (A)] The &lt;fieldset&gt; element should only be used within a form:",
                new WaiA2Error("E881",
                "Using a &lt;fieldset&gt; outside of a form usually indicates it is being used for presentation effects.See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F43.html\">http://www.w3.org/TR/WCAG20-TECHS/F43.html</a> (displayed in new window)"));
        WCAG2_F41 = new ValidationProblem("[WCAG2 2.2.1/2.2.4/3.2.5 (A/AAA)] Do not create pages that refresh:",
                new WaiA2Error("E882",
                "Pages that periodically refresh can upset screen readers and disorient sighted users. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F41.html\">http://www.w3.org/TR/WCAG20-TECHS/F41.html</a> (displayed in new window)"));
        WCAG2_F43 = new ValidationProblem("[WCAG2 1.3.1 (A)] Nest headings properly (H1 &gt; H2 &gt; H3):",
                new WaiA2PError("P883",
                "Heading elements must be ordered properly. For example, H2 elements should follow H1 elements, H3 elements should follow H2 elements, etc. Developers should not skip levels or use headings for presentation effects. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F43.html\">http://www.w3.org/TR/WCAG20-TECHS/F43.html</a> (displayed in new window)"));
        WCAG2_F47 = new ValidationProblem("[WCAG2 2.2.2 (A)] Do not use this tag. Consider &lt;em&gt; or using CSS instead:",
                new WaiA2Error("E884",
                "Using blink causes any text inside the element to blink at a predetermined rate, which cannot be interrupted by the user or disabled. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F47.html\">http://www.w3.org/TR/WCAG20-TECHS/F47.html</a> (displayed in new window)"));
        // Assigned before the four WCAG2_F68 headlines that read it, and shared by all of them.
        // The same pattern as E831 and E874.
        E885 = new WaiA2Error("E885",
                "Associate labels properly with their controls. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F68.html\">http://www.w3.org/TR/WCAG20-TECHS/F68.html</a> (displayed in new window)");
        WCAG2_F68 = new ValidationProblem("[WCAG2 1.3.1 (A)] Associate form controls with &lt;label&gt; tags using the 'id' attribute:",
                E885);
        WCAG2_F68B = new ValidationProblem("[WCAG2 1.3.1 (A)] Associate &lt;label&gt; tags with form controls using the 'for' attribute:",
                E885);
        WCAG2_F68C = new ValidationProblem("[WCAG2 1.3.1 (A)] Label text is missing:", E885);
        WCAG2_F68D = new ValidationProblem("[WCAG2 1.3.1 (A)] Associate labels with just one form control:", E885);
        WCAG2_H36 = new ValidationProblem("[WCAG2 1.1.1 (A)] Do not use the 'alt' attribute here:",
                new WaiA2PError("P886",
                "Although HTML may allow the 'alt' attribute here, it should only be used on image submit buttons. User agent support for this attribute on other types of form controls is not well defined. Other mechanisms are available to label these controls. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H36.html\">http://www.w3.org/TR/WCAG20-TECHS/H36.html</a> (displayed in new window)"));
        WCAG2_F55 = new ValidationProblem("[WCAG2 2.1.1/2.1.3/2.4.7/3.2.1 (A/AA/AAA)] Do not remove focus when focus is received:",
                new WaiA2Error("E887",
                "The system focus indicator is an important part of accessibility for keyboard users. Removing focus entirely means the content can only be accessed by a pointer device. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F55.html\">http://www.w3.org/TR/WCAG20-TECHS/F55.html</a> (displayed in new window)"));
        // WCAG2_H45 and WCAG2_H45A give the figure 100 in their texts, and WCAG2_H45W and
        // WCAG2_H45WA give 75 at warning level. The headline is the same across all four.
        WCAG2_H45 = new ValidationProblem("[WCAG2 1.1.1 (A)] The 'alt' attribute is for short descriptions. Use 'longdesc' for long ones:",
                new WaiA2PError("P888",
                "The 'alt' text you specified was at least 100 characters long. For long descriptions you should use the 'longdesc' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H45.html\">http://www.w3.org/TR/WCAG20-TECHS/H45.html</a> (displayed in new window)"));
        WCAG2_H45A = new ValidationProblem("[WCAG2 1.1.1 (A)] The 'alt' attribute is for short descriptions. Use 'longdesc' for long ones:",
                new WaiA2PError("P889",
                "The 'alt' text you specified was at least 100 characters long. For long descriptions (when 'longdesc' is not supported) you should use a separate description link. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H45.html\">http://www.w3.org/TR/WCAG20-TECHS/H45.html</a> (displayed in new window)"));
        WCAG2_F16 = new ValidationProblem("[WCAG2 2.2.2 (A)] Do not use this tag. Consider an alternative instead:",
                new WaiA2Error("E890",
                "With the &lt;marquee&gt; element there is moving or scrolling content that cannot be paused and resumed by users. Some users with low vision or cognitive disabilities will not be able to perceive the content. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F16.html\">http://www.w3.org/TR/WCAG20-TECHS/F16.html</a> (displayed in new window)"));
        WCAG2_F54 = new ValidationProblem("[WCAG2 2.1.1/2.1.3 (A/AAA)] Server-side image maps are not keyboard accessible:",
                new WaiA2Error("E891",
                "Server-side image maps are not keyboard accessible. Consider an accessible alternative instead.See <a target=\"help\" href=\"http://www.w3.org/TR/UNDERSTANDING-WCAG20/keyboard-operation-keyboard-operable.html\">http://www.w3.org/TR/UNDERSTANDING-WCAG20/keyboard-operation-keyboard-operable.html</a> (displayed in new window)"));
        WCAG2_G140 = new ValidationProblem("[WCAG2 1.3.1 (A)] Use CSS for presentation effects:",
                new WaiA2PError("P892",
                "Tags that are being used purely to create a visual presentation effect should not be used. You should use CSS to control layout and presentation so that users and their aids may control it. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/G140.html\">http://www.w3.org/TR/WCAG20-TECHS/G140.html</a> (displayed in new window)"));
        WCAG2_F20 = new ValidationProblem("[WCAG2 1.1.1/4.1.2 (A)] Do not use images as frame targets, always point to web pages:",
                new WaiA2Error("E893",
                "Rather than point directly to an image, embed the image in a web page so that if the content of the frame is changed the text-alternative can follow this change. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F20.html\">http://www.w3.org/TR/WCAG20-TECHS/F20.html</a> (displayed in new window)"));
        // A bare core for WCAG2_F77_TEXT. NON_UNIQUE_ID (E631) is the HTML-validity form of a
        // duplicate id.
        WCAG2_F77 = new WaiA2Error("E894",
                "IDs must be unique within a document to ensure that Web pages can be interpreted consistently. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F77.html\">http://www.w3.org/TR/WCAG20-TECHS/F77.html</a> (displayed in new window)");
        WCAG2_F62 = new ValidationProblem("[WCAG2 1.3.1 (A)] Reference to a missing or incorrect 'id' attribute:",
                new WaiA2Error("E895",
                "References to other parts of the same document must exist to ensure that Web pages can be interpreted properly. Note that certain attributes such as 'for' can only reference certain elements in the same &lt;form&gt;, others can only reference elements in the same table. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F77.html\">http://www.w3.org/TR/WCAG20-TECHS/F77.html</a> (displayed in new window)"));
        WCAG2_F17 = new WaiA2Error("E896",
                "Accesskeys must have unique values in order to be useful. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F77.html\">http://www.w3.org/TR/WCAG20-TECHS/F77.html</a> (displayed in new window)");
        // E897's text says an 'axis' needs an 'id' that also appears in a 'headers' attribute of
        // another cell in the same table.
        WCAG2_F17A = new ValidationProblem("[WCAG2 1.3.1/4.1.1 (A)] Missing 'id' attribute corresponding to the 'axis' attribute:",
                new WaiA2Error("E897",
                "If you specify an 'axis' attribute you must also specify an 'id' attribute and this 'id' attribute must also exist in at least one 'headers' attribute in another table cell in the same table. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F17.html\">http://www.w3.org/TR/WCAG20-TECHS/F17.html</a> (displayed in new window)"));
        WCAG2_241 = new ValidationProblem("[WCAG2 2.4.1/2.4.6 (A/AA)] Heading with no content:",
                new WaiA2Error("E898",
                "Ensure that all headings contain informative content. This is necessary because users may navigate or search by headings.See <a target=\"help\" href=\"http://www.w3.org/TR/UNDERSTANDING-WCAG20/navigation-mechanisms-skip.html\">http://www.w3.org/TR/UNDERSTANDING-WCAG20/navigation-mechanisms-skip.html</a> (displayed in new window)"));
        WCAG2_244B = new WaiA2Error("E899",
                "If you have different links with the same link text and 'title' it can be confusing to the user. So you should either change the link text or add a unique 'title' to each link. See <a target=\"help\" href=\"http://www.w3.org/TR/UNDERSTANDING-WCAG20/navigation-mechanisms-refs.html\">http://www.w3.org/TR/UNDERSTANDING-WCAG20/navigation-mechanisms-refs.html</a> (displayed in new window)");
        WCAG2_F40 = new ValidationProblem("[WCAG2 2.2.1/2.2.4 (A/AAA)] You should not use a non-zero page redirect:",
                new WaiA2Error("E901",
                "It is important that the time-out is set to zero, to avoid content being displayed before the new page is loaded. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F40.html\">http://www.w3.org/TR/WCAG20-TECHS/F40.html</a> (displayed in new window)"));
        // E902 says a non-interactive element with an onkey* handler needs a 'tabindex', so that
        // it can take focus.
        WCAG2_ONKEY = new ValidationProblem("[WCAG2 A 2.1.1 (A)] Non-interactive element with onkey* attribute:",
                new WaiA2Error("E902",
                "You must add a 'tabindex' attribute to non-interactive elements that have onkey* event handlers to make them focusable. Otherwise users will not be able to tab to it to be able to fire the onkey* event. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20/#keyboard-operation-keyboard-operable\">http://www.w3.org/TR/WCAG20/#keyboard-operation-keyboard-operable</a> (displayed in new window)"));
        WCAG2_EMBED = new ValidationProblem("[WCAG2 1.1.1 (A)] Embedded objects should have a text alternative in an 'alt' attribute:",
                new WaiA2PError("P903",
                "When using &lt;embed&gt;, specify a short text equivalent with the 'alt' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20/#text-equiv\">http://www.w3.org/TR/WCAG20/#text-equiv</a> (displayed in new window)"));
        // E910, a WaiAA2Error, is the WCAG2 match for AA34 (E822) on relative units.
        WCAG2_144 = new ValidationProblem("[WCAG2 1.4.4 (AA)] Use relative, rather than absolute units:",
                new WaiAA2Error("E910",
                "Using relative units helps the page to be rendered correctly at different resolutions and allows people with sight difficulties to 'zoom in' to pages to read them. See <a target=\"help\" href=\"http://www.w3.org/TR/UNDERSTANDING-WCAG20/visual-audio-contrast-scale.html\">http://www.w3.org/TR/UNDERSTANDING-WCAG20/visual-audio-contrast-scale.html</a> (displayed in new window)"));
        // E921 and E922 are the only WaiAAA2Error cores, the AAA-level WCAG2 errors.
        WCAG2_F88 = new ValidationProblem("[WCAG2 1.4.8 (AAA)] You should not use justified text:",
                new WaiAAA2Error("E921",
                "Many people with cognitive disabilities have a great deal of trouble with blocks of text that are justified (aligned to both the left and the right margins). See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F88.html\">http://www.w3.org/TR/WCAG20-TECHS/F88.html</a> (displayed in new window)"));
        WCAG2_F84 = new ValidationProblem("[WCAG2 2.4.9 (AAA)] Provide descriptive link text:",
                new WaiAAA2Error("E922",
                "You should always provide a way of allowing users to know the destination from the link text alone. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F84.html\">http://www.w3.org/TR/WCAG20-TECHS/F84.html</a> (displayed in new window)"));
        WCAG2_H67W = new ValidationProblem("[WCAG2 1.1.1 (A)] Is the 'alt' text deliberately empty?:",
                new WaiA2Warning("W860",
                "When using &lt;img&gt;, it is valid to have an empty 'alt' attribute for images that have no content; such as spacers and parts of larger images that have been broken up or used for other layout purposes. You may wish to check that in this case the alt text has not simply been forgotten. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F30.html\">http://www.w3.org/TR/WCAG20-TECHS/F30.html</a> (displayed in new window)"));
        WCAG2_H33W = new ValidationProblem("[WCAG2 2.4.4/2.4.9 (A/AAA)] Is the 'title' text deliberately empty?:",
                new WaiA2Warning("W861",
                "The 'title' attribute is used to provide additional information to help clarify or further describe the purpose of a link, but in this case it has been found to be empty. You may wish to check that the title text has not simply been forgotten. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H33.html\">http://www.w3.org/TR/WCAG20-TECHS/H33.html</a> (displayed in new window)"));
        WCAG2_F65W = new ValidationProblem("[WCAG2 1.1.1 (A)] When using images, specify a short text alternative with the 'alt' attribute:",
                new WaiA2Warning("W862",
                "If there is no 'alt' attribute, then assistive technologies are not able to identify the image or to convey its purpose to the user. This is only a warning and not an error because of the presence of the 'generator-unable-to-provide-required-alt' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F65.html\">http://www.w3.org/TR/WCAG20-TECHS/F65.html</a> (displayed in new window)"));
        WCAG2_H71W = new ValidationProblem("[WCAG2 1.3.1/3.3.2 (A)] The &lt;fieldset&gt; element should be used to group radio buttons and checkboxes:",
                new WaiA2Warning("W863",
                "Because groups of radio buttons and checkboxes are multiple controls, it is particularly important that they be grouped semantically so they can be more easily treated as a single control. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H71.html\">http://www.w3.org/TR/WCAG20-TECHS/H71.html</a> (displayed in new window)"));
        WCAG2_H57W = new ValidationProblem("[WCAG2 3.1.1 (A)] Use the 'lang' or 'xml:lang' attribute to denote the primary language of the document:",
                new WaiA2Warning("W864",
                "You should always identify the primary natural language of a document. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H57.html\">http://www.w3.org/TR/WCAG20-TECHS/H57.html</a> (displayed in new window)"));
        WCAG2_H71AW = new ValidationProblem("[WCAG2 1.3.1/3.3.2 (A)] Each &lt;fieldset&gt; should have a &lt;legend&gt; element that includes a description of that group:",
                new WaiA2Warning("W865",
                "The first element inside the &lt;fieldset&gt; should be a &lt;legend&gt;, which provides a label or instructions for the group. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H71.html\">http://www.w3.org/TR/WCAG20-TECHS/H71.html</a> (displayed in new window)"));
        WCAG2_H45W = new ValidationProblem("[WCAG2 1.1.1 (A)] The 'alt' attribute is for short descriptions. Use 'longdesc' for long ones:",
                new WaiA2Warning("W866",
                "The 'alt' text you specified was at least 75 characters long. For long descriptions you should use the 'longdesc' attribute. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H45.html\">http://www.w3.org/TR/WCAG20-TECHS/H45.html</a> (displayed in new window)"));
        WCAG2_H45WA = new ValidationProblem("[WCAG2 1.1.1 (A)] The 'alt' attribute is for short descriptions. Use 'longdesc' for long ones:",
                new WaiA2Warning("W867",
                "The 'alt' text you specified was at least 75 characters long. For long descriptions (when 'longdesc' is not supported) you should use a separate description link. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H45.html\">http://www.w3.org/TR/WCAG20-TECHS/H45.html</a> (displayed in new window)"));
        // A bare warning core for WCAG2_244A_TEXT. Its text suggests either changing the link text
        // or giving each link a unique 'title'.
        WCAG2_244A = new WaiA2Warning("W868",
                "If you have different links with the same link text it can be confusing to the user. So you should either change the link text or add a unique 'title' attribute to each link. See <a target=\"help\" href=\"http://www.w3.org/TR/UNDERSTANDING-WCAG20/navigation-mechanisms-refs.html\">http://www.w3.org/TR/UNDERSTANDING-WCAG20/navigation-mechanisms-refs.html</a> (displayed in new window)");
        // The text is split over four literals joined with +. Being constant parts, they fold into
        // one string at compile time, so at run time this is the same as a single literal.
        WCAG2_H69 = new ValidationProblem("[WCAG2 2.4.1/2.4.10 (A/AAA)] Use heading elements to convey structure:",
                new WaiA2Warning("W869", "Many assistive technologies provide navigation using headings, including skipping navigational links. If your"
                + " document has any structure you should use heading markup to to convey the structure of the content. Even a"
                + " single header will make it easier for users. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H69.html\">http://www.w3.org/TR/WCAG20-TECHS/H69.html</a>"
                + " (displayed in new window)."));
        WCAG2_241a = new ValidationProblem("[WCAG2 2.4.1 (A)] Skip navigation links should be the first link on a page:",
                new WaiA2Warning("W870",
                "A skip navigation link was detected but it was not the first link on the page. Unless it is the first link then it may defeat the point for users. See <a target=\"help\" href=\"http://www.w3.org/TR/UNDERSTANDING-WCAG20/navigation-mechanisms-skip.html\">http://www.w3.org/TR/UNDERSTANDING-WCAG20/navigation-mechanisms-skip.html</a> (displayed in new window), and <a target=\"help\" href=\"http://webaim.org/techniques/skipnav/\"> http://webaim.org/techniques/skipnav/</a> (displayed in new window)."));
        WCAG2_241b = new ValidationProblem("[WCAG2 2.4.1 (A)] Skip navigation links should not be hidden:",
                new WaiA2Warning("W871",
                "Hidden skip navigation links are not accessible for keyboard users. You should consider replacing this with a visible link and using CSS to hide it until the tab key is used. See <a target=\"help\" href=\"http://www.w3.org/TR/UNDERSTANDING-WCAG20/navigation-mechanisms-skip.html\">http://www.w3.org/TR/UNDERSTANDING-WCAG20/navigation-mechanisms-skip.html</a> (displayed in new window), and <a target=\"help\" href=\"http://webaim.org/techniques/skipnav/#focus\"> http://webaim.org/techniques/skipnav/#focus</a> (displayed in new window)."));
        F36 = new ValidationProblem("[WCAG2 3.2.2 (A)] Using 'onchange' with selections may prevent keyboard operation:",
                new WaiA2Warning("W872",
                "Using 'onchange' with selections may prevent keyboard operation, because the handler fires as the selection is changed using the keyboard. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/F36.html\">http://www.w3.org/TR/WCAG20-TECHS/F36.html</a> (displayed in new window)"));
        WCAG2_H46 = new ValidationProblem("[WCAG2 1.1.1 (A)] The corresponding &lt;noembed&gt; element is missing or misplaced:",
                new WaiA2Warning("W875",
                "For each &lt;embed&gt; element you should provide either a nested &lt;noembed&gt; element or a &lt;noembed&gt; element immediately following it. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H46.html\">http://www.w3.org/TR/WCAG20-TECHS/H46.html</a> (displayed in new window)"));
        // W911 (AA) and W920 (AAA) are the only WCAG2 warnings above level A. After the block
        // ends, every blank final declared above has its value.
        WCAG2_G131 = new ValidationProblem("[WCAG2 2.4.6 (AA)] Provide descriptive text:",
                new WaiAA2Warning("W911",
                "Any descriptive text supplied should be clear. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/G131.html\">http://www.w3.org/TR/WCAG20-TECHS/G131.html</a> (displayed in new window)"));
        WCAG2_H28 = new ValidationProblem("[WCAG2 3.1.4 (AAA)] Add a 'title' attribute to the element to describe it:",
                new WaiAAA2Warning("W920",
                "Ensure that &lt;abbr&gt; and &lt;acronym&gt; elements have a 'title' attribute that describes the abbreviation/acronym. See <a target=\"help\" href=\"http://www.w3.org/TR/WCAG20-TECHS/H28.html\">http://www.w3.org/TR/WCAG20-TECHS/H28.html</a> (displayed in new window)"));
    }
    
    /**
     * Stores both arguments as given, with no checks, so a null headline or core is kept and
     * handed back by the getters. Every constant above goes through here, and so do the two
     * factory methods on a cache miss.
     */
    public ValidationProblem(String shortMessage, CoreProblem coreProblem) {
        this.shortMessage = shortMessage;
        this.coreProblem = coreProblem;
    }
    
    /**
     * Returns the same CoreProblem object each time, not a copy. For the groups built around E831,
     * E874, E885 or E012, several problems return one shared object.
     */
    public CoreProblem getCoreProblem() {
        return coreProblem;
    }
    
    /**
     * Returns the headline exactly as stored. Its HTML escaping is kept, so anything showing it as
     * plain text will show entity forms such as &lt;.
     */
    public String getShortMessage() {
        return shortMessage;
    }
    
    /**
     * Returns one shared ValidationProblem per number and headline. On a miss it looks the number
     * up in linkMessages, falls back to DEFAULT_LINK_MESSAGE, and builds a LinkWarning coded W
     * plus the number, unpadded. For example, newLinkWarning(302, h) gives "W302" with the
     * moved-temporarily text, and a second call with the same pair returns that same object.
     */
    public static ValidationProblem newLinkWarning(int problemNumber, String shortMessage) {
        // int + String is string concatenation here, so 302 and "x" give "302x". The warning and
        // error maps are separate, so the same key can live in both.
        String cacheKey = problemNumber + shortMessage;
        ValidationProblem problem = null;
        // Holding the map's lock across the get, the build and the put makes check-then-insert one
        // step. Two threads asking for the same pair get one instance, and the HashMap is never
        // changed by two threads at once.
        synchronized(linkWarningCache) {
            problem = linkWarningCache.get(cacheKey);
            if(problem == null) {
                // Needs no lock: linkMessages is filled during class initialization and only read
                // afterwards.
                String longMessage = linkMessages.get(problemNumber);
                if(longMessage == null) {
                    longMessage = DEFAULT_LINK_MESSAGE;
                }
                // String plus int, so 42 gives "W42". Unlike newLinkError, no zero is added below
                // 100.
                problem = new ValidationProblem(shortMessage, new LinkWarning(W + problemNumber, longMessage));
                // Stored under the key so that later calls reuse it. Nothing removes entries, so
                // the map grows with each new pair.
                linkWarningCache.put(cacheKey, problem);
            }
        }
        // Always the cached instance, so callers may compare link warnings by identity when number
        // and headline match.
        return problem;
    }
    
    /**
     * The same flow as newLinkWarning with its own map and lock, but the code is padded.
     * newLinkError(BAD_CHAR_NUM, BAD_CHAR2) gives "E042" with the bad-character text,
     * newLinkError(404, h) gives "E404" with the Not Found text, and newLinkError(402, h) gives
     * "E402" with DEFAULT_LINK_MESSAGE.
     */
    public static ValidationProblem newLinkError(int problemNumber, String shortMessage) {
        String cacheKey = problemNumber + shortMessage;
        ValidationProblem problem = null;
        synchronized(linkErrorCache) {
            problem = linkErrorCache.get(cacheKey);
            if(problem == null) {
                // Starts from the unpadded form and replaces it when the number is below 100. For
                // 7 the result is "E07", since only one zero is added.
                String problemNum = E + problemNumber;
                if(problemNumber < 100) {
                    problemNum = E0 + problemNumber;
                }
                String longMessage = linkMessages.get(problemNumber);
                if(longMessage == null) {
                    // The same fallback as in newLinkWarning, so unknown numbers read identically
                    // in both kinds.
                    longMessage = DEFAULT_LINK_MESSAGE;
                }
                // A LinkError, so these share a class with the fixed link errors from E044 to E050
                // and can be grouped with them by type.
                problem = new ValidationProblem(shortMessage, new LinkError(problemNum, longMessage));
                linkErrorCache.put(cacheKey, problem);
            }
        }
        return problem;
    }
}
