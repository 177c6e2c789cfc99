package com.evrirex.validations.problem;

/**
 * This class encapsulates 2 separate pieces of information about a validation problem
 * - a short message and a CoreProblem.
 */
public class ValidationProblem {

    /**
     * Each public ValidationProblem constant below is one shared instance, handed out wherever
     * that problem is reported. Its short message and core problem should be treated as fixed once
     * built.
     */
    private String shortMessage;
    private CoreProblem coreProblem;

    /**
     * These fragments carry their own spacing and quotes and are joined with run-time values. THE
     * opens a single quote that the attribute texts below close, so THE + "alt" +
     * MISSING_ATTR_VALUE_TEXT gives "The 'alt' attribute's value is missing:". SEE starts with a
     * space so it can follow a finished sentence directly.
     */
    public static final String SEE = " See matching tag(s) on line(s): ";
    public static final String WHICH_IS_DIFFERENT = ", which is different to the value given here:";
    public static final String THE = "The '";
    private static final String W="W";
    private static final String E="E";
    private static final String E0="E0";
    /**
     * Both limits are compile-time constants. Their values are folded into the MAX_TAGS and
     * BROKEN_LINKS texts and into any other class that reads them, so a change needs those classes
     * recompiled too. For example, LINK_PIECE_LIMIT yields the text "no more than 8000 links".
     */
    public static final int LINK_PIECE_LIMIT = 8000;
    public static final int MAX_PIECE_LIMIT = 15000;

    /**
     * Placeholder problems with the code "EXXX", one per kind of check, each paired with the class
     * attribute named in its text. They carry no real number, so they sit outside the E/W/P
     * numbering below.
     */
    public static final CoreProblem HTML_VALIDATION = new HtmlError("EXXX", "This is a dummy used with the '-tv-ignore-html' class attribute");
    public static final CoreProblem WAI_VALIDATION = new AccessibilityError("EXXX", "This is a dummy used with the '-tv-ignore-access' class attribute");
    public static final CoreProblem LINK_VALIDATION = new LinkError("EXXX", "This is a dummy used with the '-tv-ignore-links' class attribute");
    public static final CoreProblem CSS_VALIDATION = new CssError("EXXX", "This is a dummy used with the '-tv-ignore-css' class attribute");

    /**
     * Page-level problems that stop a check all share the code E000. They differ only by short
     * message and text.
     */
    public static final ValidationProblem BINARY_FILE = new ValidationProblem("This page was not checked as it appeared to contain a binary file:",
    		new ParsingError("E000", "One or more characters were discovered which appear to mean that the file is a binary file and not a web page."));

    public static final ValidationProblem MAX_TAGS = new ValidationProblem("This page was not checked as it contains too many tags:",
    		new ParsingError("E000", "Due to the online service being subjected to DoS attacks in the past we've had to limit pages to no more than " + MAX_PIECE_LIMIT + " tags. This restriction does not apply to the desktop tools."));

    public static final ValidationProblem BROKEN_LINKS = new ValidationProblem("Broken links were not checked for on this page as it contains too many links:",
    		new ParsingError("E000", "Due to the online service being subjected to DoS attacks in the past we've had to limit pages to no more than " + LINK_PIECE_LIMIT + " links. This restriction does not apply to the desktop tools."));

    public static final ValidationProblem NO_TAGS = new ValidationProblem("Page didn't contain any HTML tags to validate:",
    		new ParsingError("E000", "The page appeared to be empty or didn't contain any HTML tags."));

    /**
     * State values 0 to 5. The four from MISSING_END to EXTRA_END line up by name with the four
     * *_ERROR problems that follow.
     */
    public static final int WELL_FORMED=0;
    public static final int MALFORMED=1;
    public static final int MISSING_END=2;
    public static final int MISSING_START=3;
    public static final int EXTRA_START=4;
    public static final int EXTRA_END=5;
    /**
     * Must stay above every initializer that appends it. Java rejects a simple-name use of a
     * static field in an initializer placed before that field's declaration, and SEE_DOCTYPE is
     * placed for the same reason.
     */
    private static final String SEE_CHARSET = "See <a target=\"help\" href=\"http://www.w3.org/TR/html4/charset.html#h-5.3.2\">http://www.w3.org/TR/html4/charset.html#h-5.3.2</a> (displayed in new window).";

    /**
     * The texts are HTML fragments, not plain text. A literal '<' is written as &lt;, and advice
     * to type &lt; in a page is written as &amp;lt;, which a browser shows as "&lt;".
     */
    public static final ValidationProblem MISSING_END_ERROR = new ValidationProblem("There is either a &gt; missing or you may have used &lt; instead of &amp;lt; in the content:",
    		new ParsingError("E001", "A &gt; character was expected but was not found. Sometimes this error appears when you have mismatched quotes, but more often it is caused by using a &lt; character in the text. The &lt; character should only be used to start a new tag. Within text you should use the character reference &amp;lt; instead. " + SEE_CHARSET));

    public static final ValidationProblem MISSING_START_ERROR = new ValidationProblem("There is either a &lt; missing or you may have used &gt; instead of &amp;gt; in the content:",
    		new ParsingError("E002", "A &lt; character was expected but was not found. Sometimes this error appears when you have mismatched quotes, but more often it is caused by using a &gt; character in the text. The &gt; character should only be used to end a tag. Within text you should use the character reference &amp;gt; instead. " + SEE_CHARSET));

    public static final ValidationProblem EXTRA_START_ERROR = new ValidationProblem("There is either an extra &lt; or you may have used &lt; instead of &amp;lt; in the content:",
    		new ParsingError("E003", "A &lt; character was found in an unexpected place. This is often caused by using a &lt; character in the text. The &lt; character should only be used to start a new tag. Within text you should use the character reference &amp;lt; instead. " + SEE_CHARSET));

    public static final ValidationProblem EXTRA_END_ERROR = new ValidationProblem("There is either an extra &gt; or you may have used &gt; instead of &amp;gt; in the content:",
    		new ParsingError("E004", "A &gt; character was found in an unexpected place. This is often caused by using a &gt; character in the text. The &gt; character should only be used to end a tag. Within text you should use the character reference &amp;gt; instead. " + SEE_CHARSET));

    public static final ValidationProblem MISMATCHED_QUOTES = new ValidationProblem("Extra quote character found or quote character missing:",
    		new ParsingError("E005", "There is either an unnecessary extra single or double quote character or there is a missing quote. This may be caused by putting single or double quote characters within quoted text eg \"Mary said \"hello\" to her friends\". In this case you should replace the quote character with the character reference equivalent e.g. \"Mary said &amp;#34;hello&amp;#34; to her friends\". Note that this error may cause several others to appear that can all be fixed by correcting this issue. See <a target=\"help\" href=\"http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.2\">http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.2</a> (displayed in new window)."));

    /**
     * For attribute problems with a variable part, only the CoreProblem is shared. The short
     * message is built per occurrence from THE, the attribute name and the matching _TEXT
     * fragment. MISSING_ATTR_PLAIN is the form that names no attribute.
     */
    public static final String MISSING_ATTR_PLAIN = "The attribute's value is missing:";
    public static final String MISSING_ATTR_VALUE_TEXT = "' attribute's value is missing:";
    public static final CoreProblem MISSING_ATTR_VALUE = new ParsingError("E006", "It appears that you have specified an attribute name but not supplied the attribute's value. If the value does appear to be present then this error may have been be caused by a badly formatted tag possibly with single or double quotes in the wrong place or even mismatched.");

    /**
     * Joined around the attribute name, so NOT_ENTITY_ATTR_0 + "href" + NOT_ENTITY_ATTR_1 gives
     * "Found '&amp;' within 'href'. You should use '&amp;amp;' instead:".
     */
    public static final String NOT_ENTITY_ATTR_0 = "Found '&amp;' within '";
    public static final String NOT_ENTITY_ATTR_1 = "'. You should use '&amp;amp;' instead:";
    public static final CoreProblem NOT_ENTITY_ATTR = new ParsingError("E007", "You should not use the &amp; character within attribute values as this may be confused with the start of character references. This error may also appear if you used a character reference but did not terminate it with a semicolon. Only the first problem in the attribute will be marked, so look out for others.");

    /**
     * BAD_ENTITY_0 opens a quote after '&amp;' for the reference name. BAD_ENTITY_1 closes it and
     * opens another for the attribute name.
     */
    public static final String BAD_ENTITY_0 = "Found invalid character reference '&amp;";
    public static final String BAD_ENTITY_1 = "' within '";
    public static final CoreProblem BAD_ENTITY = new ParsingError("E008", "A character entity reference was found in an attribute that is not defined as part of the HTML specification being validated against. This error may be caused by using an &amp; character when no character reference was intended, in which case use '&amp;amp;' instead.It may also be caused by specifying an invalid numeric reference containing non-numeric characters.");

    /**
     * Has the same code, E008, and the same text as BAD_ENTITY but is a separate instance. The two
     * can be told apart only by reference.
     */
    public static final CoreProblem BAD_ENTITY5 = new ParsingError("E008", "A character entity reference was found in an attribute that is not defined as part of the HTML specification being validated against. This error may be caused by using an &amp; character when no character reference was intended, in which case use '&amp;amp;' instead.It may also be caused by specifying an invalid numeric reference containing non-numeric characters.");

    /**
     * _0 ends without a space and _1 starts with one, so a value placed between them needs its own
     * leading space, e.g. " 'id'".
     */
    public static final String INVALID_ATTR_CHARS_0 = "Invalid characters found in";
    public static final String INVALID_ATTR_CHARS_1 = " attribute's value starting at character: ";
    public static final CoreProblem INVALID_ATTR_CHARS = new ParsingError("E009", "It is good practice to always put quotes around an attribute's value. But if you do not use quotes then you are only allowed to use the characters (a-z and A-Z), digits (0-9), hyphen (ASCII decimal 45), period (ASCII decimal 46), underscore (ASCII decimal 95), and colon (ASCII decimal 58). See <a target=\"help\" href=\"http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.2\">http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.2</a> (displayed in new window).");

    private static final String SEE_DOCTYPE = " <a target=\"help\" href=\"https://www.validator-vendor.example/support/doctypes.html\">here</a> (displayed in new window).";

    public static final ValidationProblem UNRECOGNISED_DTD = new ValidationProblem("Unrecognised or malformed &lt;!DOCTYPE&gt; tag (if \"auto-detecting\" then a best-fit &lt;!DOCTYPE&gt; will be used):",
    		new ParsingError("E010", "Common reasons for this error are a misspelt declaration, the wrong case used (the declaration is case-sensitive), or an incomplete declaration. You can find a list of the &lt;!DOCTYPE&gt; tags that Total Validator recognises" + SEE_DOCTYPE));

    public static final ValidationProblem INCOMPLETE_ENTITY = new ValidationProblem("Found '&amp;' within content without a terminating ';':",
    		new ParsingError("E011", "You should not use the &amp; character within content as this may be confused with the start of character references. You should use '&amp;amp;' instead."));

    /**
     * One CoreProblem is shared by INVALID_ENTITY and INVALID_ENTITY5, which are separate
     * ValidationProblem instances with the same short message. It must stay above both, for the
     * same reason as SEE_CHARSET.
     */
    private static final CoreProblem E012 = new ParsingError("E012", "A character entity reference was found that is not defined as part of the HTML specification being validated against. This error may be caused by using an &amp; character when no character reference was intended, in which case use '&amp;amp;' instead. It may also be caused by specifying an invalid numeric reference containing non-numeric characters. Also note that HTML Polyglot only allows the five basic XML entity references.");
    public static final ValidationProblem INVALID_ENTITY = new ValidationProblem("Found invalid character reference:", E012);
    public static final ValidationProblem INVALID_ENTITY5 = new ValidationProblem("Found invalid character reference:", E012);

    public static final ValidationProblem BADLY_DEFINED_SINGLETON = new ValidationProblem("Badly defined self-closing tag:",
    		new ParsingError("E013", "A self closing tag should end with '/>'. There should be no whitespace between the '/' and the '>' characters. Note that in the report above this extra whitespace will have been removed for you, so you need to consult the original source."));

    public static final ValidationProblem INCOMPLETE_HTML_ENTITY = new ValidationProblem("Found '&amp;' within content without a terminating ';':",
    		new ParsingError("E014", "This error typically appears if you used a character reference but did not terminate it with a semicolon."));

    public static final ValidationProblem BAD_HEX_REPRESENTATION = new ValidationProblem("Found 'X' within character entity reference:",
    		new ParsingError("E015", "This error appears if you used a hexadecimal entity reference with a capital 'X'. In XHTML you must use a lowercase 'x'. See <a target=\"help\" href=\"http://www.w3.org/TR/xhtml1/#h-4.12\">http://www.w3.org/TR/xhtml1/#h-4.12</a> (displayed in new window)."));

    public static final String DUPLICATE_ATTR_TEXT = "' attribute is duplicated:";
    public static final CoreProblem DUPLICATE_ATTR = new ParsingError("E016", "It appears that you have specified two attributes with the same case-insensitive name. The second attribute will normally be ignored but this cannot be guaranteed.");

    public static final ValidationProblem BAD_COMMENT_ERROR = new ValidationProblem("There appears to be a badly formed comment here (comment could not be displayed):",
    		new ParsingError("E017", "Most browsers can cope with badly formed comments but some robots may not. So it pays to define comments correctly to ensure your site is indexed properly. The definition of a valid comment in HTML5 may be found at <a target=\"help\" href=\"http://www.w3.org/TR/html5/syntax.html#comments\">http://www.w3.org/TR/html5/syntax.html#comments</a> (displayed in new window). For other versions of HTML see<a target=\"help\" href=\"http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4\">http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4</a> (displayed in new window)."));

    public static final ValidationProblem BAD_CDATA = new ValidationProblem("There appears to be a badly formed CDATA section on this line (only start of section shown):",
    		new ParsingError("E018", "The end of the CDATA section could not be found."));

    public static final ValidationProblem BAD_HTML5_COMMENT = new ValidationProblem("Comments must not contain two or more '-' characters (comment could not be displayed):",
    		new ParsingError("E019", "Most browsers can cope with badly formed comments but some robots may not. So it pays to define comments correctly to ensure your site is indexed properly. The definition of a valid comment in HTML may be found at <a target=\"help\" href=\"http://www.w3.org/TR/html5/syntax.html#comments\">http://www.w3.org/TR/html5/syntax.html#comments</a> (displayed in new window)."));

    /**
     * First warning. Error classes take E codes, warning classes take W codes and LinkPError takes
     * P codes, each followed by a three-digit number.
     */
    public static final ValidationProblem EXTRA_WHITESPACE = new ValidationProblem("There should not be any white space at the start or end of an attribute's value:",
    		new ParsingWarning("W001", "There should not be any white space at the start or end of an attribute's value. This is a minor issue and can probably be ignored. See <a target=\"help\" href=\"http://www.w3.org/TR/html4/types.html#type-id\">http://www.w3.org/TR/html4/types.html#type-id</a> (displayed in new window) for more info."));

    public static final ValidationProblem BAD_COMMENT = new ValidationProblem("There appears to be a badly formed comment on this line (comment could not be displayed). Comments must start with \"&lt;!--\" :",
    		new ParsingWarning("W002", "Most browsers can cope with badly formed comments but some robots may not. So it pays to define comments correctly to ensure your site is indexed properly. The definition of a valid comment in HTML may be found at <a target=\"help\" href=\"http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4\">http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4</a> (displayed in new window)."));

    public static final ValidationProblem BAD_HTML_COMMENT = new ValidationProblem("Comments should not contain two or more '-' characters (comment could not be displayed):",
    		new ParsingWarning("W003", "Most browsers can cope with badly formed comments but some robots may not. So it pays to define comments correctly to ensure your site is indexed properly. The definition of a valid comment in HTML may be found at <a target=\"help\" href=\"http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4\">http://www.w3.org/TR/html4/intro/sgmltut.html#h-3.2.4</a> (displayed in new window)."));

    public static final ValidationProblem MISSING_TAG = new ValidationProblem("No matching start tag found:",
    		new ParsingError("E020", "There are two common causes of this error. Either you have forgotten the start tag, or you may have tags that are improperly nested e.g. &lt;b&gt;&lt;i&gt;&lt;/b&gt;&lt;/i&gt;"));

    public static final ValidationProblem EMPTY_TAG = new ValidationProblem("Empty tag:",
    		new ParsingError("E021", "This error may be caused by inadvertently using &lt; and &gt; characters together in the text rather than representing these characters using &amp;lt; and &amp;gt; instead"));

    public static final ValidationProblem END_WITH_ATTRIBUTES = new ValidationProblem("Attributes are not allowed in end tags:",
    		new ParsingError("E022", "End tags cannot have attributes. You may have inadvertently added a '/' character at the beginning of a tag by mistake."));

    public static final ValidationProblem MISSING_ATTR_NAME = new ValidationProblem("An attribute name is missing",
    		new ParsingError("E023", "It appears that you have specified an attribute value but not supplied the attribute's name. This tends to indicate a badly formatted tag possibly with single or double quotes in the wrong place or mismatched. Check that there are no extra or missing quote characters."));

    public static final ValidationProblem ENDTAG_AND_SINGLETON = new ValidationProblem("Extra '/' character found within tag:",
    		new ParsingError("E024", "A '/' character was found at the start of a tag and at the end of a tag. One of the two '/' characters should be removed."));

    public static final String BAD_CHARACTER_TEXT = "Found character that is not allowed in the character set: ";
    public static final CoreProblem BAD_CHARACTER = new ParsingError("E027", "The character set being used to read the page does not support the character you are trying to use. Either replace the character with one that is valid, or change the character set to one that supports it. Note that the character shown in the results may not be the original.");

    public static final ValidationProblem CONDITIONAL_COMMENT = new ValidationProblem("Unrecognised reserved name - possibly an invalid conditional comment:",
    		new ParsingError("E028", "Most browsers can cope with invalid tags but some robots may not. So it pays to use valid tags to ensure your site is indexed properly. In this case you may be using a Microsoft 'downlevel-revealed conditional comment'. If so, try converting this to a 'downlevel-hidden conditional comment' by hiding it within a &lt;!-- comment --&gt;"));

    /**
     * Ends with a space so the charset named in the header can be appended, e.g. + "ISO-8859-1"
     * gives "...header specifies ISO-8859-1".
     */
    public static final String BOM_MISMATCH_TEXT = "The BOM specifies a character set of UTF16, but the 'content-type' HTTP header specifies ";
    public static final CoreProblem BOM_MISMATCH = new ParsingError("E029", "The page starts with a Byte Order Mark (BOM) that is different to the character encoding specified in the 'content-type' HTTP header. The HTTP header information always takes precedence and this may cause the entire document to be full of errors.");

    /**
     * SPELL_MESSAGE and SPELL_CHECK must stay above SPELLING, which reuses both.
     */
    public static final String SPELL_MESSAGE = "Spelling mistakes: ";
    public static final CoreProblem SPELL_CHECK = new SpellingError("E031", "Words that are not found in the dictionary are highlighted followed by a list of suggested replacements in brackets. To correct this warning replace the word with one of the suggestions or an alternative word. If you believe the word to be correct then with Total Validator Pro you can add the word to a corrections dictionary by clicking on it as described in the documentation.");
    public static final ValidationProblem SPELLING = new ValidationProblem(SPELL_MESSAGE, SPELL_CHECK);

    public static final String LINK_MESSAGE = "Problem with link: ";
    /**
     * In the link problems, P codes mark links that could not be tested and should be checked
     * manually. E codes mark link failures that were found.
     */
    public static final ValidationProblem NOT_HTML = new ValidationProblem("URL appears invalid:",
    		new LinkPError("P040", "The link being tested was not recognised as a valid URL. You should test this link manually."));

    /**
     * Prefix for a short message completed at run time. CONNECTION_FAILURE supplies the shared
     * code and text.
     */
    public static final String CONNECTION_FAILURE_TEXT = "Connection failure: ";

    public static final CoreProblem CONNECTION_FAILURE = new LinkPError("P041", "The link could not be tested due to a connection failure. You should test this link manually.");
    /**
     * Bare numbers, not CoreProblems. 42 and 43 fill the gap between P041 and E044 in this
     * numbering, so a new code must not reuse them. The *2 texts name no attribute, and the others
     * end with an open quote for the attribute name.
     */
    public static final int BAD_CHAR_NUM = 42;
    public static final String BAD_CHAR = "Bad character(s) found in link in attribute '";
    public static final String BAD_CHAR2 = "Bad character(s) found in link:";
    public static final int BAD_REDIRECTED_CHAR_NUM = 43;
    public static final String BAD_REDIRECTED_CHAR = "Bad character(s) found in redirected link in attribute '";
    public static final String BAD_REDIRECTED_CHAR2= "Bad character(s) found in redirected link:";

    /**
     * Typed as LinkError rather than CoreProblem, so callers get the narrower type. Its short
     * message is FILE_NOT_FOUND_TEXT plus a run-time value.
     */
    public static final String FILE_NOT_FOUND_TEXT = "File not found: ";
    public static final LinkError FILE_NOT_FOUND = new LinkError("E044", "The page links to a file that could not be found. Check that the page referred to exists and is in the correct folder, and it, and its parent folders, have sufficient permissions.");
    public static final ValidationProblem FILE_NOT_READABLE = new ValidationProblem("File could not be read:",
    		new LinkError("E045", "A link referred to a file that was found but there were insufficient permissions to allow this file to be read."));
    public static final ValidationProblem NOT_FILE = new ValidationProblem("Not a recognisable file:",
    		new LinkError("E046", "This error is normally caused when a link refers to a folder and not to a file."));
    /**
     * The 7 is literal text, not read from any constant, so it has to be edited by hand if the
     * redirect limit changes.
     */
    public static final ValidationProblem TOO_MANY_REDIRECTS = new ValidationProblem("Link cannot be tested as it redirects more than 7 times:",
    		new LinkPError("P047", "This error is often caused by pages that redirect to each other in an infinite loop."));
    public static final ValidationProblem UNSUPPORTED_PROTOCOL = new ValidationProblem("Link cannot be tested as it uses an unsupported protocol:",
    		new LinkWarning("W048", "Java only supports a subset of all Internet protocols and this link uses one of the unsupported ones and so cannot be tested. You should test this link manually."));

    /**
     * Entries run from least to most filtering: 0 reports everything, 1 drops warnings and 2 keeps
     * errors only.
     */
    public static final String[] VALIDATION_LEVELS = {"Report all problems","Ignore warnings","Only report errors"};
    /**
     * Taken once at class initialization, and it is 3.
     */
    public static final int VALIDATION_LEVELS_LEN = VALIDATION_LEVELS.length;

}
