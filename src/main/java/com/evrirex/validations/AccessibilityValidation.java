/*
 * Runs accessibility checks over a document already split into a list of pieces, for one chosen
 * level (US Section 508, WCAG v1 A/AA/AAA or WCAG 2.0 A/AA/AAA), and records each finding on the
 * piece it concerns. run first sets the DTD flags from the doctype and picks up a base href, and
 * for WCAG 2.0 it builds the id map and checks access keys. It then walks every usable start tag
 * once and hands it to the check methods for the chosen level. Those methods share the pieces
 * list, the DTD flags, the id map and a map from link text to link. After the walk, page-level
 * findings such as a missing doctype, title, structure or skip link go on the first non-virtual
 * piece.
 */
package com.evrirex.validations;

import static com.evrirex.validations.problem.ValidationProblem.*;

import com.evrirex.parser.DTDParser;
import com.evrirex.sgml.Data;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.RealAttribute;
import com.evrirex.sgml.SupportedDTDs;
import com.evrirex.sgml.Tag;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Implements Runnable so the whole check can be handed to a thread or executor. run overwrites
 * instance state (baseUrl, the DTD flags, isHtml5, ids), so a second run on the same instance
 * starts from whatever the first run left behind rather than from the constructor values.
 */
public class AccessibilityValidation implements Runnable {
    
    /**
     * Level codes and their display names come in pairs. accessibilityLevel is compared against
     * the short codes, and the static block maps each display name to its code so getWAI and
     * getDisplayName can convert in either direction.
     */
    public static final String SECTION_508 = "508";
    public static final String SECTION_508_TEXT = "US Section 508";
    public static final String WAI_A = "A";
    public static final String WAI_A_TEXT = "WCAG v1 A";
    public static final String WAI_AA = "AA";
    public static final String WAI_AA_TEXT = "WCAG v1 AA";
    public static final String WAI_AAA = "AAA";
    public static final String WAI_AAA_TEXT = "WCAG v1 AAA";
    /**
     * The codes ending in 2 pick the WCAG 2.0 sub-checks, but run chooses the WCAG 2.0 path from
     * the separate wcag2 flag. The caller must therefore pass a wcag2 value that agrees with the
     * code, or the level comparisons inside each path will not match.
     */
    public static final String WAI_A2 = "A2";
    public static final String WAI_A2_TEXT = "WCAG 2.0 A";
    public static final String WAI_AA2 = "AA2";
    public static final String WAI_AA2_TEXT = "WCAG 2.0 AA";
    public static final String WAI_AAA2 = "AAA2";
    public static final String WAI_AAA2_TEXT = "WCAG 2.0 AAA";
    
    /**
     * Element names are compared with equals against getStrippedElement, which is case-sensitive.
     * These lower-case constants therefore only match element names that reach this class in lower
     * case.
     */
    private static final String ALT = "alt";
    private static final String SRC = "src";
    private static final String IMG = "img";
    private static final String COLS = "cols";
    private static final String ROWS = "rows";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String SIZE = "size";
    private static final String ONCHANGE = "onchange";
    private static final String REFRESH = "refresh";
    private static final String ONDBLCLICK = "ondblclick";
    private static final String ONMOUSEMOVE = "onmousemove";
    private static final String BLANK = "_blank";
    private static final String TITLE = "title";
    private static final String ISMAP = "ismap";
    private static final String DOCTYPE = "!doctype";
    private static final String PICTURE = "picture";
    private static final String IMAGE = "image";
    private static final String SPACER = "spacer";
    private static final String HTTP_EQUIV = "http-equiv";
    private static final String LABEL = "label";
    /**
     * Together with the length-two test in run, this first letter picks out heading elements on
     * the WCAG 2.0 path; hr is excluded separately.
     */
    private static final char H = 'h';
    private static final String HTML = "html";
    private static final String LANG = "lang";
    private static final String XML_LANG = "xml:lang";
    /**
     * setDTDLevel searches the doctype text for these substrings case-sensitively, so a doctype
     * that spells xhtml in lower case does not match XHTML.
     */
    private static final String FOUR_0 = "4.0";
    private static final String ONE_0 = "1.0";
    private static final String XHTML = "XHTML";
    private static final String XHTML_1_1 = "XHTML 1.1";
    private static final String XHTML_RDFA = "XHTML+RDFa";
    private static final String META = "meta";
    private static final String TT = "tt";
    private static final String B = "b";
    private static final String I = "i";
    private static final String BIG = "big";
    private static final String SMALL = "small";
    private static final String STRIKE = "strike";
    private static final String S = "s";
    private static final String U = "u";
    private static final String HREF = "href";
    private static final String A = "a";
    /**
     * CLICK_HERE and MORE are entries of poorText. That list is matched against the whole
     * lower-cased link text or alt text, never a part of it.
     */
    private static final String CLICK_HERE = "click here";
    private static final String MORE = "more";
    private static final String APPLET = "applet";
    private static final String OBJECT = "object";
    private static final String FRAMESET = "frameset";
    private static final String TABLE = "table";
    private static final String TH = "th";
    private static final String IFRAME = "iframe";
    private static final String TD = "td";
    private static final String FONT = "font";
    private static final String HR = "hr";
    private static final String ISINDEX = "isindex";
    private static final String FRAME = "frame";
    private static final String TARGET = "target";
    private static final String NOFRAMES = "noframes";
    private static final String UL = "ul";
    private static final String OL = "ol";
    private static final String LI = "li";
    private static final String DL = "dl";
    private static final String DD = "dd";
    private static final String DT = "dt";
    private static final String BLINK = "blink";
    private static final String MARQUEE = "marquee";
    private static final String MAP = "map";
    private static final String INPUT = "input";
    private static final String TYPE = "type";
    private static final String RESET = "reset";
    private static final String SUBMIT = "submit";
    private static final String HIDDEN = "hidden";
    private static final String BUTTON = "button";
    private static final String ID = "id";
    private static final String FOR = "for";
    private static final String TEXTAREA = "textarea";
    private static final String SELECT = "select";
    private static final String RADIO = "radio";
    private static final String CHECKBOX = "checkbox";
    private static final String AREA = "area";
    /**
     * Serves both as the tokenizer delimiter for counting words in header cells and as the exact
     * raw alt value allowed for images inside text links in checkPriority1.
     */
    private static final String SPACE = " ";
    private static final String LONGDESC = "longdesc";
    private static final String SCRIPT = "script";
    private static final String HEAD = "head";
    private static final String NOSCRIPT = "noscript";
    private static final String PNG = ".png";
    private static final String GIF = ".gif";
    private static final String JPG = ".jpg";
    private static final String PERCENT = "%";
    private static final String PARAM = "param";
    private static final String PLUS = "+";
    private static final String MINUS = "-";
    private static final String ABBR = "abbr";
    private static final String ACRONYM = "acronym";
    private static final String FORM = "form";
    private static final String CAPTION = "caption";
    private static final String SUMMARY = "summary";
    private static final String BORDER = "border";
    private static final String EMBED = "embed";
    private static final String NOEMBED = "noembed";
    private static final String SCOPE = "scope";
    private static final String ROW = "row";
    private static final String ROWGROUP = "rowgroup";
    private static final String COLGROUP = "colgroup";
    private static final String COL = "col";
    private static final String FIELDSET = "fieldset";
    private static final String LEGEND = "legend";
    private static final String CONTENT = "content";
    /**
     * Compared as a whole value for a table border, and as a prefix of a meta refresh content
     * value, so "0; url=next.html" counts as starting with zero.
     */
    private static final String ZERO = "0";
    private static final String NEW_PAGE = "new page";
    /**
     * These placeholder titles are compared with title text that has already been lower-cased, so
     * each one must stay entirely lower case to ever match.
     */
    private static final String ENTER_TITLE = "enter the title of your html document here";
    private static final String UNTITLED_PAGE = "untitled page";
    private static final String UNTITLED_DOC = "untitled document";
    private static final String NO_TITLE = "no title";
    private static final String ALIGN = "align";
    private static final String P = "p";
    private static final String JUSTIFY = "justify";
    private static final String NAME = "name";
    private static final String ONFOCUS = "onfocus";
    /**
     * Searched with indexOf inside the lower-cased onfocus value, so it matches anywhere in a
     * longer script, for example "x(); this.blur()".
     */
    private static final String BLUR = "this.blur()";
    private static final String MENU = "menu";
    private static final String XMP = "xmp";
    private static final String LISTING = "listing";
    private static final String PLAINTEXT = "plaintext";
    private static final String CENTER = "center";
    private static final String BASEFONT = "basefont";
    private static final String DIR = "dir";
    private static final String FRAME_TITLE = "frame title";
    private static final String THE_TITLE = "the title";
    private static final String HEADERS = "headers";
    private static final String USEMAP = "usemap";
    private static final String TEXT = "text";
    private static final String ACCESSKEY = "accesskey";
    private static final String AXIS = "axis";
    private static final String BASE = "base";
    private static final String THEAD = "thead";
    private static final String TFOOT = "tfoot";
    private static final String TBODY = "tbody";
    private static final String FIGURE = "figure";
    private static final String FIGCAPTION = "figcaption";
    /**
     * Passed to StringTokenizer as a delimiter set, so commas and spaces each split items
     * separately. "25%, 75%" gives the two tokens "25%" and "75%".
     */
    private static final String COMMA = ", ";
    private static final String GRAPHIC = "graphic";
    private static final String PHOTO = "photo";
    private static final String PHOTOGRAPH = "photograph";
    private static final String DRAWING = "drawing";
    private static final String PAINTING = "painting";
    private static final String ARTWORK = "artwork";
    private static final String HERE = "here";
    private static final String CLICK = "click";
    private static final String LOGO = "logo";
    private static final String BULLET = "bullet";
    private static final String ARROW = "arrow";
    
    private static final String H1 = "h1";
    private static final String H2 = "h2";
    private static final String H3 = "h3";
    private static final String H4 = "h4";
    private static final String H5 = "h5";
    private static final String H6 = "h6";
    private static final String HEADER = "header";
    private static final String SECTION = "section";
    /**
     * The trailing space is part of the prefix. Link text "skip to content" matches, while
     * "skipnav" does not.
     */
    private static final String SKIP = "skip ";
    private static final String STYLE = "style";
    private static final String ONKEYUP = "onkeyup";
    private static final String ONKEYDOWN = "onkeydown";
    private static final String ONKEYPRESS = "onkeypress";
    private static final String TABINDEX = "tabindex";
    
    /**
     * The page-level check fires when more than this many links with href were counted before any
     * skip link was found, so six such links with no skip link and no structure element trip it.
     */
    private static final int MAX_LINKS = 5;
    
    /**
     * Under a 4.0-or-later DTD, checkPriority2 looks for each of these attributes on every tag and
     * reports each one it finds separately.
     */
    private static final String[] deprecatedAttrs = {ALIGN, "valign", "clear", "nowrap", "hspace",
            "vspace", "compact", "face", "background", "bgcolor", "color", "text", "link", "alink", "vlink", "noshade"};
    
    /**
     * Declared as a CharSequence because it is only used with String.contains.
     */
    private static final CharSequence SEMICOLON = ";";
    
    private static final String AUDIO = "audio";
    private static final String DETAILS = "details";
    private static final String KEYGEN = "keygen";
    private static final String VIDEO = "video";
    /**
     * On HTML5 pages an img without alt that carries this attribute with an empty value gets the
     * WCAG2_F65W finding instead of WCAG2_F65.
     */
    private static final String GENERATOR = "generator-unable-to-provide-required-alt";
    
    /**
     * Holds every level code in display order, with one empty entry first. The list is public,
     * static and mutable, so every caller shares and can change the same list.
     */
    public static List<String> waiOptions = new ArrayList<String>();
    
    /**
     * Maps display names to short codes. getDisplayName walks it the other way, which works
     * because each code appears as a value only once.
     */
    private static Map<String, String> waiNameMap = new HashMap<String, String>();
    
    /**
     * Link and alt texts treated as uninformative. Matches use contains on the list, so the whole
     * lower-cased text must equal an entry: "click here" matches, "click here for prices" does
     * not.
     */
    private static List<String> poorText = new ArrayList<String>();
    /**
     * Elements that need no tabindex when they carry onkeyup, onkeydown or onkeypress handlers;
     * checkLevelA2 flags the same handlers on any other element.
     */
    private static List<String> interactive = new ArrayList<String>();
    
    /**
     * Must not be null, because run calls equals on it on every path, including the final
     * page-level checks.
     */
    private String accessibilityLevel;
    private List<Piece> pieces;
    /**
     * Starts as true so that the checks for 4.0-era DTDs run when no doctype is ever seen. Each
     * setDTDLevel call overwrites it, and the default is then gone.
     */
    private boolean DTD40 = true;
    private boolean DTD11 = false;
    /**
     * May be null. run then reads the doctype from the document's own !doctype tag, and at one
     * iframe check a null parser counts as non-XML.
     */
    private DTDParser parser;
    private boolean us508;
    private boolean wcag2;
    /**
     * Created and filled only when wcag2 is set, before the main walk. Every later lookup in it
     * (label for, usemap, cell headers) sits on a WCAG 2.0 path, so those lookups never see it
     * unset.
     */
    private Map<String, Piece> ids;
    private EntityEncoder ee;
    /**
     * Used to resolve relative link targets before comparing them. run replaces it with the href
     * of a base tag.
     */
    private String baseUrl;
    private boolean isHtml5;
    private String docType;
    
    static {
        // Codes are added in display order after the leading empty entry; the order here is the
        // order callers see in waiOptions.
        waiOptions.add("");
        waiOptions.add(SECTION_508);
        waiOptions.add(WAI_A);
        waiOptions.add(WAI_AA);
        waiOptions.add(WAI_AAA);
        waiOptions.add(WAI_A2);
        waiOptions.add(WAI_AA2);
        waiOptions.add(WAI_AAA2);
        
        waiNameMap.put(SECTION_508_TEXT, SECTION_508);
        waiNameMap.put(WAI_A_TEXT, WAI_A);
        waiNameMap.put(WAI_AA_TEXT, WAI_AA);
        waiNameMap.put(WAI_AAA_TEXT, WAI_AAA);
        waiNameMap.put(WAI_A2_TEXT, WAI_A2);
        waiNameMap.put(WAI_AA2_TEXT, WAI_AA2);
        waiNameMap.put(WAI_AAA2_TEXT, WAI_AAA2);
        
        // Every entry is lower case, because callers lower-case the text before they look it up.
        poorText.add(IMAGE);
        poorText.add(SPACER);
        poorText.add(PICTURE);
        poorText.add(GRAPHIC);
        poorText.add(PHOTO);
        poorText.add(PHOTOGRAPH);
        poorText.add(DRAWING);
        poorText.add(PAINTING);
        poorText.add(ARTWORK);
        poorText.add(HERE);
        poorText.add(CLICK_HERE);
        poorText.add(CLICK);
        poorText.add(LOGO);
        poorText.add(BULLET);
        poorText.add(ARROW);
        poorText.add(MORE);
        
        // HTML5 interactive tags
        interactive.add(A);
        // Only start elements named here are exempt; any other element with a key handler must
        // carry tabindex.
        interactive.add(AUDIO);
        interactive.add(BUTTON);
        interactive.add(DETAILS);
        interactive.add(EMBED);
        interactive.add(IFRAME);
        interactive.add(IMG);
        interactive.add(INPUT);
        interactive.add(KEYGEN);
        interactive.add(LABEL);
        interactive.add(OBJECT);
        interactive.add(SELECT);
        interactive.add(TEXTAREA);
        interactive.add(VIDEO);
    }
    
    /**
     * Stores the references without checking them. The pieces list is used in place, and findings
     * are written onto its Piece objects, so results reach the caller through that same list.
     */
    public AccessibilityValidation(String accessibilityLevel, DTDParser parser, String docType, boolean us508,
            boolean wcag2, String baseUrl, EntityEncoder ee, List<Piece> pieces) {
        this.parser = parser;
        this.accessibilityLevel = accessibilityLevel;
        this.us508 = us508;
        this.wcag2 = wcag2;
        this.baseUrl = baseUrl;
        this.ee = ee;
        this.docType = docType;
        this.pieces = pieces;
    }
    
    @Override
    public void run() {
        
        GeneralUtils.LOGGER.info("Accessibility Validation Started");
        
        // With a parser present, the doctype string given to the constructor decides the DTD
        // flags, so it must not be null here because setDTDLevel calls indexOf on it.
        if (parser != null) {
            setDTDLevel(docType);
        }
        
        // Check for <base> tag
        for (Piece piece : pieces) {
            if (piece instanceof Tag) {
                if (!piece.isMalformed() && !piece.isEndTag() && !piece.isVirtual() && !piece.isEndTag()) {
                    String element = piece.getStrippedElement();
                    // The loop does not stop at the first match, so when several base tags qualify
                    // the last one wins.
                    if (element != null && BASE.equals(element)) {
                        String base = piece.getAttr(HREF);
                        if (base != null) {
                            int index = base.lastIndexOf('/');
                            if (index != -1) {
                                baseUrl = base;
                            }
                        }
                    }
                }
            }
        }
        
        // The id map has to be complete before the main walk, because label, usemap and headers
        // lookups in checkLevelA2 and check124 resolve ids through it.
        if (wcag2) {
            ids = new HashMap<String, Piece>();
            ValidationTools.uniqueIdCheck(pieces, ids, null, false, "[WCAG2 4.1.1 (A)] Duplicate 'id' value found:",
                    ValidationProblem.WCAG2_F77);
            
            accesskeyCheck();
        }
        
        // foundDocType is set only on the WCAG v1 path for levels other than A and not 508, which
        // is the path whose page-level check reads it.
        boolean foundDocType = false, foundTitle = false;
        
        // Check for header html tag <h1> to <h6>
        List<String> headers = new ArrayList<String>();
        
        // For WCAG2 2.4.4
        Map<String, Piece> linkRefs = new HashMap<String, Piece>();
        
        // 508/AAA 136 check
        boolean foundStructure = false;
        // skipPiece is the first in-page link whose text, or whose inner image's alt, starts with
        // "skip ". foundFirstSkip records that no counted link came before it, and foundHiddenSkip
        // records that it was found through an image alt.
        Piece skipPiece = null;
        boolean foundHiddenSkip = false, foundFirstLink = false, foundFirstSkip = false;
        int linkCount = 0;
        
        for (Piece piece : pieces) {
            
            if (piece instanceof Tag) {
                
                // Malformed, end and virtual tags are skipped. Each element is checked once, at
                // its start tag.
                if (!piece.isMalformed() && !piece.isEndTag() && !piece.isVirtual()) {
                    
                    // Pieces that cannot take accessibility findings are skipped entirely,
                    // including the doctype, structure and link counting below.
                    if (piece.canRecordType(ValidationProblem.WAI_VALIDATION)) {
                        
                        String element = piece.getStrippedElement();
                    
                        if (element != null) {
                            
                            // Without a parser, the DTD flags are set when the !doctype tag is
                            // reached. Tags before it are checked with the default flags (DTD40
                            // true, DTD11 false, isHtml5 false).
                            if (parser == null && element.equals(DOCTYPE)) {
                                // DTD could not be found, so get DOCTYPE from body
                                String docType = piece.getText();
                                setDTDLevel(docType);
                            }
                            
                            // 508/AAA136 check for structure element
                            if (element.equals(H1) || element.equals(H2) || element.equals(H3) || element.equals(H4)
                                    || element.equals(H5) || element.equals(H6)
                                    || element.equals(HEADER) || element.equals(SECTION)) {
                                foundStructure = true;
                            }
                            
                            // 508/AAA136 check for skip tags and maximum link count
                            if (skipPiece == null && element.equals(A)) {
                                String href = piece.getAttr(HREF);
                                if (href != null) {
                                    // Only in-page targets beginning with # can be skip links. An
                                    // empty href skips this test but is still counted as a link
                                    // below.
                                    if (href.length() > 0 && href.charAt(0) == '#') {
                                        if (ValidationTools.findInnerText(piece, pieces).toLowerCase(Locale.ENGLISH).startsWith(SKIP)) {
                                            skipPiece = piece;
                                            if (!foundFirstLink) {
                                                foundFirstSkip = true;
                                            }
                                        } else {
                                            Piece img = ValidationTools.findInnerTag(piece, pieces, IMG);
                                            if (img != null) {
                                                String altText = img.getAttr(ALT);
                                                if (altText != null && altText.toLowerCase(Locale.ENGLISH).startsWith(SKIP)) {
                                                    skipPiece = piece;
                                                    foundHiddenSkip = true;
                                                    if (!foundFirstLink) {
                                                        foundFirstSkip = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    
                                    // Reached for every a with an href while no skip link is set,
                                    // including the skip link itself. A skip link found on the
                                    // first counted link therefore keeps foundFirstSkip true.
                                    foundFirstLink = true;
                                    linkCount++;
                                }
                            }
                            
                            if (wcag2) {
                                
                                // html > head > title validation check
                                if (element.equals(TITLE)) {
                                    foundTitle = true;
                                } else if (!HR.equals(element) && element.length() == 2 && element.charAt(0) == H) {
                                    // Test for bad heading order
                                    int level = -1;
                                    try {
                                        level = Integer.parseInt(element.charAt(1) + "");
                                    } catch (NumberFormatException nfe) {
                                    }
                                    
                                    // Example: h1 then h3 flags the h3 because no h2 was recorded.
                                    // h1, h2, h3, h2 raises nothing, because each level finds its
                                    // predecessor earlier in the list.
                                    if (level > 1) {
                                        if (!headers.contains("h" + (level - 1))) {
                                            piece.setProblemElement(WCAG2_F43);
                                        }
                                    }
                                    
                                    headers.add(element);
                                }
                                
                                // Level A checks run for every WCAG 2.0 level. The AAA flag lets
                                // checkLevelA2 add the poor link text test that only AAA requires.
                                checkLevelA2(piece, element, accessibilityLevel.equals(WAI_AAA2), linkRefs);
                                
                                // Any WCAG 2.0 level other than A2 gets the AA checks, so AAA2
                                // runs the A, AA and AAA sets.
                                if (!accessibilityLevel.equals(WAI_A2)) {
                                    checkLevelAA2(piece, element);
                                }
                                
                                if (accessibilityLevel.equals(WAI_AAA2)) {
                                    checkLevelAAA2(piece, element);
                                }
                                
                            } else {
                                
                                // On the WCAG v1 and 508 path, the priority 1 checks run for every
                                // level.
                                checkPriority1(piece, element);
                                
                                // 508 adds only the blink, marquee and meta refresh checks and,
                                // under a 4.0-or-later DTD, the form label checks. It does not get
                                // the rest of priority 2 or the page-level doctype and title
                                // checks.
                                if (us508) {
                                    checkPriority2_508(piece, element);
                                    
                                    if (DTD40) {
                                        check124(element, piece, false);
                                    }
                                    
                                } else if (!accessibilityLevel.equals(WAI_A)) {
                                    
                                    // html > head > title validation check
                                    if (piece.getStrippedElement().equals(DOCTYPE)) {
                                        foundDocType = true;
                                    } else if (element.equals(TITLE)) {
                                        foundTitle = true;
                                    } else if (element.equals(H1) || element.equals(H2) || element.equals(H3)
                                            || element.equals(H4) || element.equals(H5) || element.equals(H6)) {
                                        
                                        int level = -1;
                                        try {
                                            level = Integer.parseInt(element.charAt(1) + "");
                                        } catch (NumberFormatException nfe) {
                                        }
                                        
                                        // Same order rule as the WCAG 2.0 path, but the heading
                                        // check, the title flag and the full priority 2 set only
                                        // run for AA and AAA.
                                        if (level > 1) {
                                            if (!headers.contains("h" + (level - 1))) {
                                                piece.setProblemElement(AA35);
                                            }
                                        }
                                        
                                        headers.add(element);
                                    }
                                    
                                    checkPriority2_508(piece, element);
                                    
                                    checkPriority2(piece, element, linkRefs);
                                }
                                
                                // AAA adds priority 3 on top of priorities 1 and 2.
                                if (accessibilityLevel.equals(WAI_AAA)) {
                                    checkPriority3(piece, element);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        linkRefs.clear();
        
        // html > head validation check
        
        Piece firstPiece = null;
        
        // Page-level problems are attached to the first non-virtual piece; without one they are
        // not recorded.
        for (Piece testTag : pieces) {
            if (!testTag.isVirtual()) {
                firstPiece = testTag;
                break;
            }
        }
        
        // Page-level findings depend on flags gathered across the whole walk. They go on
        // firstPiece because they belong to no single tag.
        if (accessibilityLevel.equals(WAI_AA) || accessibilityLevel.equals(WAI_AAA)) {
            if (!foundDocType) {
                if (firstPiece != null) {
                    firstPiece.setProblem(AA32);
                }
            }
            if (!foundTitle && firstPiece != null) {
                firstPiece.setProblem(AA132);
            }
            // Example: at AAA, a page with six links, no skip link and no h1 to h6, header or
            // section gets AA35a and AAA136a. At AA the same page gets only AA35a.
            if (!foundStructure && firstPiece != null) {
                firstPiece.setProblem(AA35a);
                // check if maximum surpassed and output error if so
                if (skipPiece == null && linkCount > MAX_LINKS && accessibilityLevel.equals(WAI_AAA)) {
                    firstPiece.setProblem(AAA136a);
                }
            }
            
            // 508/AAA136 check for skip links
            if (skipPiece != null && accessibilityLevel.equals(WAI_AAA)) {
                if (!foundFirstSkip) {
                    skipPiece.setProblem(AAA136b);
                }
                if (foundHiddenSkip) {
                    skipPiece.setProblem(AAA136c);
                }
            }
        } else if (accessibilityLevel.equals(SECTION_508)) {
            if (!foundStructure) {
                // check if maximum surpassed and output error if so
                if (skipPiece == null && linkCount > MAX_LINKS) {
                    firstPiece.setProblem(AAA136a);
                }
            }
            
            // 508/AAA136 check for skip links
            if (skipPiece != null) {
                if (!foundFirstSkip) {
                    skipPiece.setProblem(AAA136b);
                }
                if (foundHiddenSkip) {
                    skipPiece.setProblem(AAA136c);
                }
            }
            
        } else if (wcag2) {
            if (!foundTitle && firstPiece != null) {
                firstPiece.setProblem(WCAG2_F25);
            }
            
            if (!foundStructure && firstPiece != null) {
                firstPiece.setProblem(WCAG2_H69);
            }
            
            // 508/AAA136 check for skip links
            if (skipPiece != null) {
                if (!foundFirstSkip) {
                    skipPiece.setProblem(WCAG2_241a);
                }
                if (foundHiddenSkip) {
                    skipPiece.setProblem(WCAG2_241b);
                }
            }
        }
        
        GeneralUtils.LOGGER.info("Accessibility Validation Finished");
    }
    
    /**
     * Groups every Tag piece by its exact accesskey value before reporting, so "s" and "S" land in
     * different groups. Using a Set per key means the same piece is never counted twice under one
     * key.
     */
    private void accesskeyCheck() {
        /*
         * Map of "accesskey" to a Set of unique pieces that use the same
         * accesskey.
         */
        Map<String, Set<Piece>> accesskeys = new HashMap<String, Set<Piece>>();
        
        // First collect all the accesskeys
        for (Piece p : pieces) {
            if (p instanceof Tag) {
                String key = p.getAttr(ACCESSKEY);
                if (key != null) {
                    Set<Piece> matchingTags;
                    if (accesskeys.keySet().contains(key)) {
                        matchingTags = accesskeys.get(key);
                        matchingTags.add(p);
                    } else {
                        matchingTags = new HashSet<Piece>();
                        matchingTags.add(p);
                        accesskeys.put(key, matchingTags);
                    }
                }
            }
        }
        
        // Any accesskeys with more than one instance is an error
        ValidationTools.addProblemsWithLineNumbers(accesskeys,
                "[WCAG2 1.3.1/4.1.1 (A)] Duplicate 'accesskey' value:", ValidationProblem.WCAG2_F17, ACCESSKEY);
    }
    
    /**
     * Example: "-//W3C//DTD HTML 4.01//EN" contains "4.0", giving DTD40 true and DTD11 false. A
     * doctype containing "XHTML 1.1" sets both flags, and "HTML 3.2" clears both.
     */
    private void setDTDLevel(String docType) {
        isHtml5 = SupportedDTDs.isHTML5(docType);
        
        DTD40 = docType.indexOf(FOUR_0) != -1 || docType.indexOf(ONE_0) != -1 || docType.indexOf(XHTML) != -1 || isHtml5;
        DTD11 = docType.indexOf(XHTML_1_1) != -1 || docType.indexOf(XHTML_RDFA) != -1;
    }
    
    /**
     * The title requirement on abbr and acronym is skipped for HTML5. Paragraph alignment is
     * compared ignoring case, so align="Justify" is flagged too.
     */
    private void checkLevelAAA2(Piece piece, String element) {
        if (element.equals(ACRONYM) || element.equals(ABBR)) {
            String title = piece.getAttr(TITLE);
            if (!isHtml5 && (title == null || title.length() == 0)) {
                piece.setProblem(WCAG2_H28);
            }
        } else if (element.equals(P)) {
            String align = piece.getAttr(ALIGN);
            if (align != null) {
                if (JUSTIFY.equalsIgnoreCase(align)) {
                    piece.setProblem(WCAG2_F88);
                }
            }
        }
    }
    
    /**
     * html passes if either lang or xml:lang is non-empty. Under a DTD older than 4.0 an html
     * element falls through to the other branches and matches none of them.
     */
    private void checkPriority3(Piece piece, String element) {
        if (DTD40 && element.equals(HTML)) {
            String lang = piece.getAttr(LANG);
            if (lang == null || lang.length() == 0) {
                // check for xml lang
                lang = piece.getAttr(XML_LANG);
                if (lang == null || lang.length() == 0) {
                    piece.setProblem(AAA43);
                }
            }
        } else if (element.equals(ACRONYM) || element.equals(ABBR)) {
            String title = piece.getAttr(TITLE);
            if (!isHtml5 && (title == null || title.length() == 0)) {
                piece.setProblem(AAA42);
            }
        } else if (element.equals(TABLE)) {
            String summary = piece.getAttr(SUMMARY);
            String border = piece.getAttr(BORDER);
            Piece caption = ValidationTools.findInnerTag(piece, pieces, CAPTION);
            
            // Check TD for scope attributes (proxy for TH)
            List<Piece> tdHeaders = new ArrayList<Piece>();
            List<Piece> ths = ValidationTools.findInnerTags(piece, pieces, TH);
            List<Piece> tds = ValidationTools.findInnerTags(piece, pieces, TD);
            
            for (Piece td : tds) {
                if (td.getAttr(SCOPE) != null) {
                    tdHeaders.add(td);
                }
            }
            
            // A table is treated as a data table if it has a non-empty summary, any th, any td
            // with scope, a caption, or a border other than "0". A plain layout table with none of
            // these is not checked.
            if ((summary != null && summary.length() != 0) || ths.size() > 0 || tdHeaders.size() > 0 || caption != null || (border != null && !border.equals(ZERO))) {
                
                String title = piece.getAttr(TITLE);
                String captionText = "";
                if (caption != null) {
                    captionText = ValidationTools.findInnerText(caption, pieces);
                }
                
                // Example: <table border="1" summary="Sales"> with no caption and no title gets
                // AAA55, because a five-character summary is under the ten-character minimum.
                if ((caption == null || captionText.length() == 0) && (title == null || title.length() == 0)
                        && (summary == null || summary.length() < 10)) {
                    piece.setProblem(AAA55);
                }
                
                for (Piece th : ths) {
                    
                    // The cell text is split on spaces only. "Total annual revenue" gives three
                    // tokens and needs an abbr attribute, while "Annual revenue" does not.
                    String thText = ValidationTools.findInnerText(th, pieces);
                    StringTokenizer st = new StringTokenizer(thText, SPACE);
                    if (st.countTokens() > 2) {
                        String abbr = th.getAttr(ABBR);
                        if (abbr == null || abbr.length() == 0) {
                            th.setProblem(AAA56);
                        }
                    }
                }
                
                for (Piece td : tdHeaders) {
                    
                    String tdText = ValidationTools.findInnerText(td, pieces);
                    StringTokenizer st = new StringTokenizer(tdText, SPACE);
                    if (st.countTokens() > 2) {
                        String abbr = td.getAttr(ABBR);
                        if (abbr == null || abbr.length() == 0) {
                            td.setProblem(AAA56);
                        }
                    }
                }
                
                // check header markup
                boolean markupFound = false;
                if (ValidationTools.findInnerTag(piece, pieces, THEAD) != null || ValidationTools.findInnerTag(piece, pieces, TFOOT) != null ||
                        ValidationTools.findInnerTag(piece, pieces, TBODY) != null || ValidationTools.findInnerTag(piece, pieces, COLGROUP) != null) {
                    markupFound = true;
                }
                if (!markupFound) {
                    for (Piece th : ths) {
                        if (th.getAttr(SCOPE) != null) {
                            markupFound = true;
                            break;
                        }
                    }
                }
                if (!markupFound) {
                    for (Piece td : tds) {
                        if (td.getAttr(HEADERS) != null || td.getAttr(SCOPE) != null) {
                            markupFound = true;
                            break;
                        }
                    }
                }
                
                // When header markup is present on a non-HTML5 page, the summary must also reach
                // ten characters, or AAA55a is added.
                if (markupFound && !isHtml5) {
                    if (summary == null || summary.length() < 10) {
                        piece.setProblem(AAA55a);
                    }
                }
            }
        } else if (element.equals(SELECT)) {
            String onchange = piece.getAttr(ONCHANGE);
            if (onchange != null && onchange.length() > 0) {
                piece.setProblemAttribute(AAA95, ONCHANGE);
            }
        } else if (element.equals(MAP)) {
            String title = piece.getAttr(TITLE);
            if (title == null || title.length() == 0) {
                piece.setProblemElement(AAA136);
            }
        }
    }
    
    /**
     * Mirrors the AA sizing checks of checkPriority2 under WCAG 2.0 codes. Example: width="100%"
     * passes, while width="600" and cols="200,*" are flagged because a token does not end in %.
     */
    private void checkLevelAA2(Piece piece, String element) {
        if (element.equals(FRAMESET)) {
            String cols = piece.getAttr(COLS);
            if (cols != null) {
                if (!isRelative(cols)) {
                    piece.setProblemValue(WCAG2_144, COLS);
                }
            }
            String rows = piece.getAttr(ROWS);
            if (rows != null) {
                if (!isRelative(rows)) {
                    piece.setProblemValue(WCAG2_144, ROWS);
                }
            }
        } else if (element.equals(IFRAME) || element.equals(HR) || element.equals(TABLE) || element.equals(TH) || element.equals(TD)) {
            String width = piece.getAttr(WIDTH);
            if (width != null) {
                if (!width.endsWith(PERCENT)) {
                    piece.setProblemValue(WCAG2_144, WIDTH);
                }
            }
            String height = piece.getAttr(HEIGHT);
            if (height != null) {
                if (!height.endsWith(PERCENT)) {
                    piece.setProblemValue(WCAG2_144, HEIGHT);
                }
            }
        } else if (element.equals(FONT)) {
            String size = piece.getAttr(SIZE);
            if (size != null) {
                if (!isRelativeFont(size)) {
                    piece.setProblemValue(WCAG2_144, SIZE);
                }
            }
        } else if (element.equals(LEGEND)) {
            String innerText = ValidationTools.findInnerText(piece, pieces);
            
            // An empty legend and a legend whose only text is the word "legend" in any case get
            // the same finding.
            if (innerText.length() == 0) {
                piece.setProblem(WCAG2_G131);
            } else if (LEGEND.equalsIgnoreCase(innerText)) {
                piece.setProblem(WCAG2_G131);
            }
        }
    }
    
    /**
     * Used both by the 508 path and by the AA and AAA path, so both report blink, marquee and meta
     * refresh under the same codes.
     */
    private void checkPriority2_508(Piece piece, String element) {
        if (element.equals(BLINK)) {
            piece.setProblemElement(AA72);
        } else if (element.equals(MARQUEE)) {
            piece.setProblemElement(AA73);
        } else if (element.equals(META)) {
            String value = piece.getAttr(HTTP_EQUIV);
            if (value != null && value.equalsIgnoreCase(REFRESH)) {
                String content = piece.getAttr(CONTENT);
                if (content != null) {
                    if (content.length() > 0) {
                        // Content with a semicolon is treated as a redirect and allowed only if it
                        // starts with "0". Content without one is reported whatever its value. "5;
                        // url=next.html" gives AA75, "0; url=next.html" passes and "30" gives
                        // AA74. Empty content is skipped.
                        if (content.contains(SEMICOLON)) {
                            if (!content.startsWith(ZERO)) {
                                piece.setProblemValue(AA75, CONTENT);
                            }
                        } else {
                            piece.setProblemValue(AA74, CONTENT);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The if/else-if chain runs at most one element-specific check. The DTD block and the target
     * check after it run for every tag. linkText is the map run passes in, so link-text duplicates
     * are found across the whole document.
     */
    private void checkPriority2(Piece piece, String element, Map<String, Piece> linkText) {
        // b, i, small and menu are accepted on HTML5 pages, while the second group is reported
        // whatever the doctype.
        if (!isHtml5 && (element.equals(B) || element.equals(I) || element.equals(SMALL) || element.equals(MENU))) {
            piece.setProblemElement(AA33);
        } else if (element.equals(TT) || element.equals(BIG) || element.equals(STRIKE) || element.equals(LISTING) || element.equals(PLAINTEXT)
                || element.equals(XMP) || element.equals(S) || element.equals(U)) {
            piece.setProblemElement(AA33);
        } else if (element.equals(A)) {
            
            String href = piece.getAttr(HREF);
            if (href != null) {
                String text = ValidationTools.findInnerText(piece, pieces);
                // A link with no text passes if it wraps any img. The alt is not checked here;
                // empty-alt images are handled in checkPriority1.
                if (text.length() == 0) {
                    Piece innerTag = ValidationTools.findInnerTag(piece, pieces, IMG);
                    if (innerTag == null) {
                        piece.setProblem(AA131a);
                    }
                } else {
                    text = text.toLowerCase(Locale.ENGLISH);
                    // Text such as "more" is flagged unless a title gives a different description.
                    // A title that is itself poor text, such as "click here", does not help.
                    if (poorText.contains(text)) {
                        String title = piece.getAttr(TITLE);
                        if (title == null || title.length() == 0 || poorText.contains(title.toLowerCase(Locale.ENGLISH))) {
                            piece.setProblem(AA131b);
                        }
                    }
                    
                    // Check for links of the same name pointing to different locations
                    if (linkText.containsKey(text)) {
                        
                        href = FileUtils.resolveRelativeUrl(href, baseUrl, ee);
                        Piece tag2 = linkText.get(text);
                        String href2 = tag2.getAttr(HREF);
                        href2 = FileUtils.resolveRelativeUrl(href2, baseUrl, ee);
                        if (href != null && href2 != null && !href.equals(href2)) {
                            String title1 = piece.getAttr(TITLE);
                            String title2 = tag2.getAttr(TITLE);
                            
                            // When both links sit on the same line, the message leaves out the
                            // pointer to the other tag's line, which would only point back to
                            // itself.
                            boolean noLineNumber = piece.getLineNumber() == tag2.getLineNumber();
                            
                            // Two titles that differ ignoring case tell the links apart and
                            // nothing is reported. Equal titles give AA131d, and a title missing
                            // on either link gives AA131c. Both links get the finding, and since
                            // the first link stays in the map it can collect one per later
                            // duplicate.
                            if (title1 != null && title2 != null) {
                                if (title1.equalsIgnoreCase(title2)) {
                                    // Give link that uses it an error
                                    piece.setProblemValue(
                                            new ValidationProblem(
                                                    "[WCAG1 13.1 (AA)] Use different values for 'title' attributes with links that use the same link text:"
                                                            + (noLineNumber ? "" : " See matching tag(s) on line(s): "
                                                                    + tag2.getLineNumber()), ValidationProblem.AA131d),
                                            TITLE);
                                    tag2.setProblemValue(
                                            new ValidationProblem(
                                                    "[WCAG1 13.1 (AA)] Use different values for 'title' attributes with links that use the same link text:"
                                                            + (noLineNumber ? "" : " See matching tag(s) on line(s): "
                                                                    + piece.getLineNumber()), ValidationProblem.AA131d),
                                            TITLE);
                                }
                            } else {
                                // Give link that uses it an error
                                piece.setProblem(
                                        new ValidationProblem(
                                                "[WCAG1 13.1 (AA)] Use the 'title' attribute to distinguish between different links that use the same link text:"
                                                        + (noLineNumber ? "" : " See matching tag(s) on line(s): "
                                                                + tag2.getLineNumber()), ValidationProblem.AA131c));
                                tag2.setProblem(
                                        new ValidationProblem(
                                                "[WCAG1 13.1 (AA)] Use the 'title' attribute to distinguish between different links that use the same link text:"
                                                        + (noLineNumber ? "" : " See matching tag(s) on line(s): "
                                                                + piece.getLineNumber()), ValidationProblem.AA131c));
                            }
                        }
                        
                    } else {
                        linkText.put(text, piece);
                    }
                }
            }
            
        } else if ((DTD40 && element.equals(APPLET)) || element.equals(OBJECT)) {
            // applet (HTML 4 and later) and object have no checks at this level
        } else if (element.equals(FRAMESET)) {
            String cols = piece.getAttr(COLS);
            if (cols != null) {
                if (!isRelative(cols)) {
                    piece.setProblemValue(AA34, COLS);
                }
            }
            String rows = piece.getAttr(ROWS);
            if (rows != null) {
                if (!isRelative(rows)) {
                    piece.setProblemValue(AA34, ROWS);
                }
            }
            // A frameset needs a noframes element somewhere inside it.
            if (ValidationTools.findInnerTag(piece, pieces, NOFRAMES) == null) {
                piece.setProblem(AA65);
            }
        } else if (element.equals(IFRAME) || element.equals(HR) || element.equals(TABLE) || element.equals(TH) || element.equals(TD)) {
            String width = piece.getAttr(WIDTH);
            if (width != null) {
                if (!width.endsWith(PERCENT)) {
                    piece.setProblemValue(AA34, WIDTH);
                }
            }
            String height = piece.getAttr(HEIGHT);
            if (height != null) {
                if (!height.endsWith(PERCENT)) {
                    piece.setProblemValue(AA34, HEIGHT);
                }
            }
        } else if (element.equals(FONT)) {
            String size = piece.getAttr(SIZE);
            if (size != null) {
                if (!isRelativeFont(size)) {
                    piece.setProblemValue(AA34, SIZE);
                }
            }
        } else if (element.equals(UL) || element.equals(OL)) {
            if (ValidationTools.findInnerTag(piece, pieces, LI) == null) {
                piece.setProblemElement(AA36);
            }
        } else if (element.equals(DL)) {
            if (ValidationTools.findInnerTag(piece, pieces, DT) == null) {
                if (ValidationTools.findInnerTag(piece, pieces, DD) == null) {
                    piece.setProblemElement(AA36);
                }
            }
        } else if (element.equals(TITLE)) {
            // Example: "New Page 1" lower-cases to "new page 1", which starts with "new page" and
            // is flagged. An empty title or one longer than 150 characters is flagged as well.
            String pcdata = ValidationTools.findInnerText(piece, pieces).toLowerCase(Locale.ENGLISH);
            if (pcdata.length() == 0 || pcdata.length() > 150) {
                piece.setProblem(AA132a);
            } else if (pcdata.startsWith(NEW_PAGE) || ENTER_TITLE.equals(pcdata) || UNTITLED_DOC.equals(pcdata) || NO_TITLE.equals(pcdata)
                    || TITLE.equals(pcdata) || UNTITLED_PAGE.equals(pcdata) || THE_TITLE.equals(pcdata)) {
                piece.setProblem(AA132a);
            }
        } else if (element.equals(H1) || element.equals(H2) || element.equals(H3) || element.equals(H4)
                || element.equals(H5) || element.equals(H6)) {
            String text = ValidationTools.findInnerText(piece, pieces);
            // A heading with no text passes if any image inside it has a non-empty alt.
            if (text.length() == 0) {
                // Check for img with alt attribute
                
                boolean foundDesc = false;
                
                List<Piece> images = ValidationTools.findInnerTags(piece, pieces, IMG);
                for (Piece image : images) {
                    String alt = image.getAttr(ALT);
                    if (alt != null && alt.length() > 0) {
                        foundDesc = true;
                        break;
                    }
                }
                
                if (!foundDesc) {
                    piece.setProblem(AA35b);
                }
            }
        }
        
        // Under a 4.0-or-later DTD every tag also gets the form label checks, the deprecated
        // element and attribute checks, and the mouse-only handler checks, whichever branch of the
        // chain it took.
        if (DTD40) {
            check124(element, piece, false);
            
            // menu counts as deprecated only outside HTML5, matching the HTML5 exemption at the
            // top of this method.
            if (element.equals(APPLET) || element.equals(BASEFONT) || element.equals(CENTER)
                    || element.equals(DIR) || element.equals(FONT) || element.equals(ISINDEX)
                    || element.equals(S) || element.equals(STRIKE) || element.equals(U)
                    || element.equals(LISTING) || element.equals(PLAINTEXT) || element.equals(XMP) || (!isHtml5 && element.equals(MENU))) {
                piece.setProblemElement(AA112);
            } else if (element.equals(FIELDSET)) {
                Piece legend = ValidationTools.findInnerTag(piece, pieces, LEGEND);
                if (legend == null) {
                    piece.setProblem(AA123a);
                }
            } else if (element.equals(FORM)) {
                
                List<Piece> inputs = ValidationTools.findInnerTags(piece, pieces, INPUT);
                
                List<String> radioNames = new ArrayList<String>();
                List<String> checkboxNames = new ArrayList<String>();
                
                // Radio and checkbox inputs are grouped by lower-cased name. The first input of a
                // group is only recorded; from the second on, each one must sit inside a fieldset.
                // Example: two radios named "Size" and "size" form one group, and the second needs
                // a fieldset.
                for (Piece input : inputs) {
                    
                    String type = input.getAttr(TYPE);
                    
                    String name = input.getAttr(NAME);
                    if (type != null && name != null && name.length() > 0) {
                        if (RADIO.equalsIgnoreCase(type)) {
                            name = name.toLowerCase(Locale.ENGLISH);
                            if (radioNames.contains(name)) {
                                // search parents for fieldset
                                Piece parentTag = input.getParent();
                                boolean foundFieldSet = false;
                                
                                // The walk stops at the form itself, so only a fieldset between
                                // the input and this form counts. A fieldset wrapping the whole
                                // form does not.
                                while (parentTag != null && parentTag != piece) {
                                    String parentElement = parentTag.getStrippedElement();
                                    if (parentElement != null) {
                                        if (parentElement.equals(FIELDSET)) {
                                            foundFieldSet = true;
                                            break;
                                        }
                                    }
                                    parentTag = parentTag.getParent();
                                }
                                
                                if (!foundFieldSet) {
                                    input.setProblem(AA123);
                                }
                                
                            } else {
                                radioNames.add(name);
                            }
                        } else if (CHECKBOX.equalsIgnoreCase(type)) {
                            name = name.toLowerCase(Locale.ENGLISH);
                            if (checkboxNames.contains(name)) {
                                // search parents for fieldset
                                Piece parentTag = input.getParent();
                                boolean foundFieldSet = false;
                                
                                while (parentTag != null && parentTag != piece) {
                                    String parentElement = parentTag.getStrippedElement();
                                    if (parentElement != null) {
                                        if (parentElement.equals(FIELDSET)) {
                                            foundFieldSet = true;
                                            break;
                                        }
                                    }
                                    parentTag = parentTag.getParent();
                                }
                                
                                if (!foundFieldSet) {
                                    input.setProblem(AA123);
                                }
                                
                            } else {
                                checkboxNames.add(name);
                            }
                        }
                    }
                }
            }
            
            for (String deprecatedAttr : deprecatedAttrs) {
                if (piece.getAttr(deprecatedAttr) != null) {
                    piece.setProblemAttribute(AA112a, deprecatedAttr);
                }
            }
            
            if (piece.getAttr(ONDBLCLICK) != null) {
                piece.setProblemAttribute(AA93, ONDBLCLICK);
            }
            
            if (piece.getAttr(ONMOUSEMOVE) != null) {
                piece.setProblemAttribute(AA93, ONMOUSEMOVE);
            }
        }
        
        // Runs for every tag at AA and above. _blank is matched ignoring case.
        String target = piece.getAttr(TARGET);
        if (target != null) {
            if (target.equalsIgnoreCase(BLANK)) {
                piece.setProblemValue(AA101, TARGET);
            }
        }
    }
    
    /**
     * The wcag2 parameter, not the field, picks between the WCAG 2.0 and WCAG v1 codes and turns
     * on the id-based label lookups. ids is only read when the parameter is true.
     */
    private void check124(String element, Piece piece, boolean wcag2) {
        if (element.equals(INPUT)) {
            String type = piece.getAttr(TYPE);
            // A missing type is treated as "text", and the value is lower-cased so "IMAGE" and
            // "image" are handled alike.
            if (type == null) {
                type = TEXT;
            }
            type = type.toLowerCase(Locale.ENGLISH);
            
            if (type.equals(IMAGE)) {
                String alt = piece.getAttr(ALT);
                if (alt == null || alt.length() == 0) {
                    piece.setProblem(wcag2 ? WCAG2_F65 : A11);
                } else {
                    // Check for generic alt text
                    if (poorText.contains(alt.toLowerCase(Locale.ENGLISH))) {
                        piece.setProblemValue(wcag2 ? WCAG2_F30 : A11k, ALT);
                    }
                }
            } else if (wcag2) {
                String alt = piece.getAttr(ALT);
                if (alt != null) {
                    piece.setProblem(WCAG2_H36);
                }
            }
            
            // Only inputs that take typed or selected data need a label; submit, reset, image,
            // hidden and button inputs carry their own text. Checkbox, radio and unknown types are
            // included.
            if (!type.equals(SUBMIT) && !type.equals(RESET) && !type.equals(IMAGE) && !type.equals(HIDDEN) && !type.equals(BUTTON)) {
                
                String title = piece.getAttr(TITLE);
                
                if (title == null || title.length() == 0) {
                    
                    String parentElement = null;
                    Piece parent = piece.getParent();
                    if (parent != null) {
                        parentElement = parent.getStrippedElement();
                    }
                    
                    // A non-empty title or a label as the direct parent is enough. Only the
                    // immediate parent is checked, so a label two levels up does not count.
                    if (parentElement == null || !parentElement.equals(LABEL)) {
                        String id = piece.getAttr(ID);
                        
                        if (id == null) {
                            piece.setProblem(wcag2 ? WCAG2_H65 : AA124);
                        } else {
                            // The label must have content and a for value exactly equal to the id,
                            // compared case-sensitively.
                            Piece match = matchAttr(LABEL, FOR, id);
                            if (match == null) {
                                piece.setProblemValue(wcag2 ? WCAG2_F68 : AA124a, ID);
                            } else if (wcag2) {
                                // check that the label is before (or sometimes after) the text element
                                int index = pieces.indexOf(match);
                                
                                if (index < pieces.indexOf(piece)) {
                                    if (type.equals(CHECKBOX) || type.equals(RADIO)) {
                                        if (match == parent) {
                                            // If the label is wrapping the element,
                                            // then label text must be after tag
                                            if (!labelTextPosition(match, false,
                                                    pieces.indexOf(piece))) {
                                                piece.setProblem(WCAG2_H44A);
                                            }
                                        } else {
                                            piece.setProblem(WCAG2_H44A);
                                        }
                                    } else {
                                        if (match == parent) {
                                            // If the label is wrapping the element,
                                            // then label text must be before tag
                                            if (!labelTextPosition(match, true,
                                                    pieces.indexOf(piece))) {
                                                piece.setProblem(WCAG2_H44B);
                                            }
                                        }
                                    }
                                } else if (index > pieces.indexOf(piece)) {
                                    if (!type.equals(CHECKBOX) && !type.equals(RADIO)) {
                                        piece.setProblem(WCAG2_H44B);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
        } else if (element.equals(SELECT) || element.equals(TEXTAREA)) {
            
            String title = piece.getAttr(TITLE);
            if (title == null || title.length() == 0) {
                
                String parentElement = null;
                Piece parent = piece.getParent();
                if (parent != null) {
                    parentElement = parent.getStrippedElement();
                }
                
                if (parentElement == null || !parentElement.equals(LABEL)) {
                    String id = piece.getAttr(ID);
                    
                    if (id == null) {
                        piece.setProblem(wcag2 ? WCAG2_H65 : AA124);
                    } else {
                        Piece match = matchAttr(LABEL, FOR, id);
                        if (match == null) {
                            piece.setProblemValue(wcag2 ? WCAG2_F68 : AA124a, ID);
                        } else if (wcag2) {
                            // check that the label is before or "sometimes" after the
                            // text element
                            int index = pieces.indexOf(match);
                            
                            // select and textarea follow the text-input rule: a label that comes
                            // after the control in document order is reported.
                            if (index < pieces.indexOf(piece)) {
                                if (match == parent) {
                                    // If the label is wrapping the element,
                                    // then label text must be before tag
                                    if (!labelTextPosition(match, true, pieces.indexOf(piece))) {
                                        piece.setProblem(WCAG2_H44B);
                                    }
                                }
                            } else if (index > pieces.indexOf(piece)) {
                                piece.setProblem(WCAG2_H44B);
                            }
                        }
                    }
                }
            }
        } else if (element.equals(LABEL)) {
            String id = piece.getAttr(FOR);
            int controlCount = 0;
            
            Piece matchingControl = null;
            
            // check the for attribute
            if (wcag2 && id != null) {
                matchingControl = ValidationTools.findMatchingItem(id, piece, FOR, element, ids, WCAG2_F62);
                if (matchingControl != null) {
                    controlCount = 1;
                }
            }
            
            // Scans strictly between the label's start and end tags. Example: <label for="a">Name
            // <input id="a"></label> finds text, skips input a because for already counted it, and
            // ends with one control and no finding.
            if (piece.hasMatchingTag()) {
                // look for label text and controls inside the label
                boolean foundText = false;
                Piece p;
                String innerElement;
                int i = pieces.indexOf(piece) + 1;
                Piece endTag = piece.getMatchingTag();
                int endIndex = pieces.indexOf(endTag);
                while (i < endIndex) {
                    p = pieces.get(i);
                    // Skipping matchingControl stops a control that is both named by for and
                    // wrapped by the label from being counted twice.
                    if (!p.isEndTag() && p != matchingControl) {
                        innerElement = p.getStrippedElement();
                        if (innerElement != null) {
                            if (innerElement.equals("#pcdata")) {
                                foundText = true;
                            } else if (innerElement.equals(SELECT) || innerElement.equals(TEXTAREA)) {
                                controlCount++;
                            } else if (innerElement.equals(INPUT)) {
                                String type = p.getAttr(TYPE);
                                if (type == null) {
                                    type = TEXT;
                                }
                                type = type.toLowerCase(Locale.ENGLISH);
                                if (!type.equals(SUBMIT) && !type.equals(RESET)
                                        && !type.equals(IMAGE) && !type.equals(HIDDEN)
                                        && !type.equals(BUTTON)) {
                                    controlCount++;
                                }
                            }
                        }
                    }
                    i++;
                }
                
                if (!foundText) {
                    piece.setProblem(wcag2 ? WCAG2_F68C : AA124c);
                }
                
                // A label with no control inside and no for attribute labels nothing. Two or more
                // controls make the label ambiguous and get the d code instead.
                if (controlCount == 0 && piece.getAttr(FOR) == null) {
                    piece.setProblem(wcag2 ? WCAG2_F68B : AA124b);
                } else if (controlCount > 1) {
                    piece.setProblem(wcag2 ? WCAG2_F68D : AA124d);
                }
                
            } else {
                // A label with no end tag cannot wrap text, so it is reported only when it also
                // has no for attribute to point at a control.
                if (id == null) {
                    // if there is no for attribute the label must wrap the control so
                    // text must be inside
                    piece.setProblem(wcag2 ? WCAG2_F68C : AA124c);
                }
            }
            
        } else if (!wcag2 && element.equals(FIELDSET)) {
            
            boolean noParentForm = true;
            Piece parentTag = piece.getParent();
            String parentElement;
            
            while (parentTag != null) {
                parentElement = parentTag.getStrippedElement();
                if (parentElement != null) {
                    if (parentElement.equals(FORM)) {
                        noParentForm = false;
                        break;
                    }
                }
                parentTag = parentTag.getParent();
            }
            
            if (noParentForm) {
                piece.setProblem(AA33a);
            }
        }
    }
    
    /**
     * Returns true if any Data piece inside the label lies on the requested side of the control's
     * index: before it when before is true, after it otherwise. If the label's end tag is not in
     * the list, indexOf gives -1, the loop does not run and the result is false.
     */
    private boolean labelTextPosition(Piece label, boolean before, int childIndex) {
        int startIndex = pieces.indexOf(label) + 1;
        Piece endTag = label.getMatchingTag();
        int endIndex = pieces.indexOf(endTag);
        
        Piece p;
        for (int i = startIndex; i < endIndex; i++) {
            p = pieces.get(i);
            if (p instanceof Data) {
                if ((before && i < childIndex) || (!before && i > childIndex)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Returns the first start tag of the given element whose attribute equals value exactly and
     * which has content other than param tags. Singleton, malformed and virtual tags are never
     * matched, and the whole list is scanned on each call.
     */
    private Piece matchAttr(String element, String attribute, String value) {
        
        Piece match = null;
        String tagElement;
        
        for (Piece tag : pieces) {
            tagElement = tag.getStrippedElement();
            if (tag instanceof Tag && !tag.isMalformed() && !tag.isEndTag() && !tag.isVirtual() && !tag.isSingleton() && tagElement != null) {
                if (tagElement.equals(element)) {
                    String val = tag.getAttr(attribute);
                    if (val != null) {
                        if (val.equals(value)) {
                            // Only elements with content count
                            if (isInnerPiece(tag)) {
                                match = tag;
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        return match;
    }
    
    /**
     * WCAG 2.0 level A checks, plus the same-text link rule and, when levelAAA is set, the poor
     * link text rule. As in checkPriority2, the chain picks one element branch and the DTD block
     * after it runs for every tag.
     */
    private void checkLevelA2(Piece piece, String element, boolean levelAAA, Map<String, Piece> linkText) {
        String text = piece.getAttr(TITLE);
        // Only a title that is present but empty is reported; a missing title is not.
        if (text != null && text.length() == 0) {
            piece.setProblemValue(WCAG2_H33W, TITLE);
        }
        
        // usemap targets are resolved through the id map only for XHTML 1.1 and XHTML+RDFa
        // doctypes.
        if (DTD11) {
            text = piece.getAttr(USEMAP);
            if (text != null) {
                ValidationTools.findMatchingItem(text, piece, USEMAP, element, ids, WCAG2_F62);
            }
        }
        
        text = piece.getAttr(ONFOCUS);
        if (text != null && text.toLowerCase(Locale.ENGLISH).indexOf(BLUR) != -1) {
            piece.setProblemValue(WCAG2_F55, ONFOCUS);
        }
        
        // Check for various onkey attributes that are accompanied by a missing tabindex attribute
        String onkeyup = piece.getAttr(ONKEYUP);
        String onkeydown = piece.getAttr(ONKEYDOWN);
        String onkeypress = piece.getAttr(ONKEYPRESS);
        
        // Any one of the three key handlers without tabindex triggers the finding, except on the
        // elements listed in interactive.
        if (onkeyup != null || onkeydown != null || onkeypress != null) {
            String tabindex = piece.getAttr(TABINDEX);
            if (tabindex == null) {
                if (!interactive.contains(element)) {
                    piece.setProblem(WCAG2_ONKEY);
                }
            }
        }
        
        if (element.equals(IMG)) {
            String alt = piece.getAttr(ALT);
            String src = piece.getAttr(SRC);
            if (alt == null) {
                boolean altError = true;
                // HTML5 has two exceptions to requiring alt. An empty generator attribute turns
                // the finding into WCAG2_F65W. An image inside a figure is accepted if a
                // figcaption inside that figure has text equal to the whole figure's text.
                if (isHtml5) {
                    String generator = piece.getAttr(GENERATOR);
                    if (generator != null && generator.length() == 0) {
                        piece.setProblem(WCAG2_F65W);
                        altError = false;
                    } else {
                        String parentElement = null;
                        Piece parent = piece.getParent();
                        if (parent != null) {
                            parentElement = parent.getStrippedElement();
                            if (parentElement != null && parentElement.equals(FIGURE)) {
                                Piece figcaption = ValidationTools.findInnerTag(parent, pieces, FIGCAPTION);
                                if (figcaption != null) {
                                    // Check that the text matches figcaption
                                    String caption = ValidationTools.findInnerText(parent, pieces);
                                    if (caption.length() > 0) {
                                        if (ValidationTools.findInnerText(figcaption, pieces).equals(caption)) {
                                            // alt missing is ok as long as it is inside a figure tag and double-checked with figcaption tag
                                            altError = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                if (altError) {
                    piece.setProblem(WCAG2_F65);
                }
            } else if (alt.length() == 0) {
                // check if parent is anchor with some text
                String parentElement = null;
                Piece parent = piece.getParent();
                if (parent != null) {
                    parentElement = parent.getStrippedElement();
                }
                
                if (parentElement != null && parentElement.equals(A)) {
                    String pcdata = ValidationTools.findInnerText(parent, pieces);
                    if (pcdata.length() == 0) {
                        piece.setProblemAttribute(WCAG2_H67W, ALT);
                    }
                } else {
                    piece.setProblemAttribute(WCAG2_H67W, ALT);
                }
                
                String title = piece.getAttr(TITLE);
                if (title != null && title.length() != 0) {
                    piece.setProblemValue(WCAG2_H67, TITLE);
                }
            } else {
                // Check for extended descriptions
                if (alt.length() > 100) {
                    if (DTD40) {
                        String longDesc = piece.getAttr(LONGDESC);
                        if (longDesc == null || longDesc.length() == 0) {
                            piece.setProblemValue(WCAG2_H45, ALT);
                        }
                    } else {
                        piece.setProblemValue(WCAG2_H45A, ALT);
                    }
                } else if (alt.length() > 74) {
                    if (DTD40) {
                        String longDesc = piece.getAttr(LONGDESC);
                        if (longDesc == null || longDesc.length() == 0) {
                            piece.setProblemValue(WCAG2_H45W, ALT);
                        }
                    } else {
                        piece.setProblemValue(WCAG2_H45WA, ALT);
                    }
                } else {
                    // Check for generic alt text or alt text that duplicates src
                    if (poorText.contains(alt.toLowerCase(Locale.ENGLISH)) || (src != null && alt.equalsIgnoreCase(src))) {
                        piece.setProblemValue(WCAG2_F30, ALT);
                    } else {
                        // Check for ASCII art
                        if (isAsciiArt(alt)) {
                            piece.setProblemValue(WCAG2_F72, ALT);
                        }
                    }
                }
            }
            
            // ismap is found by key, so the attribute counts whatever its value.
            Map<String, RealAttribute> attrs = piece.getAttributes();
            if (attrs != null) {
                if (attrs.containsKey(ISMAP)) {
                    piece.setProblemAttribute(WCAG2_F54, ISMAP);
                }
            }
            
        } else if (element.equals(AREA)) {
            String alt = piece.getAttr(ALT);
            if (alt == null || alt.length() == 0) {
                // A missing or empty area alt is reported only under a 4.0-or-later DTD, while
                // poor alt text is reported on any DTD.
                if (DTD40) {
                    piece.setProblem(WCAG2_F65A);
                }
            } else {
                // Check for generic alt text
                if (poorText.contains(alt.toLowerCase(Locale.ENGLISH))) {
                    piece.setProblemValue(WCAG2_F30, ALT);
                }
            }
        } else if (element.equals(APPLET)) {
            String alt = piece.getAttr(ALT);
            if (alt == null || alt.length() == 0) {
                piece.setProblem(WCAG2_H35);
            } else {
                // Check for generic alt text
                if (poorText.contains(alt.toLowerCase(Locale.ENGLISH))) {
                    piece.setProblemValue(WCAG2_F30, ALT);
                }
            }
            
            // An applet without fallback content gets WCAG2_H35 as well, so it can carry that
            // finding twice.
            if (!isInnerPiece(piece)) {
                piece.setProblem(WCAG2_H35);
            }
        } else if (element.equals(OBJECT)) {
            if (!isInnerPiece(piece)) {
                piece.setProblem(WCAG2_H53);
            }
        } else if (element.equals(A)) {
            String href = piece.getAttr(HREF);
            if (href != null) {
                String desc = ValidationTools.findInnerText(piece, pieces);
                if (desc.length() == 0) {
                    // Check for img with alt attribute
                    boolean foundDesc = false;
                    
                    List<Piece> images = ValidationTools.findInnerTags(piece, pieces, IMG);
                    for (Piece image : images) {
                        String alt = image.getAttr(ALT);
                        if (alt != null && alt.length() > 0) {
                            foundDesc = true;
                            break;
                        }
                    }
                    
                    if (!foundDesc) {
                        piece.setProblem(WCAG2_H30);
                    }
                } else {
                    // Check for generic link description
                    desc = desc.toLowerCase(Locale.ENGLISH);
                    // Poor link text is a finding only at AAA. As in checkPriority2, a title that
                    // is not itself poor text clears it.
                    if (levelAAA && poorText.contains(desc)) {
                        String title = piece.getAttr(TITLE);
                        if (title == null || title.length() == 0 || poorText.contains(title.toLowerCase(Locale.ENGLISH))) {
                            piece.setProblem(WCAG2_F84);
                        }
                    }
                    // Check for links of the same name pointing to different locations
                    if (linkText.containsKey(desc)) {
                        
                        String resolvedHref = FileUtils.resolveRelativeUrl(href, baseUrl, ee);
                        Piece tag2 = linkText.get(desc);
                        String href2 = tag2.getAttr(HREF);
                        href2 = FileUtils.resolveRelativeUrl(href2, baseUrl, ee);
                        if (resolvedHref != null && href2 != null && !resolvedHref.equals(href2)) {
                            String title1 = piece.getAttr(TITLE);
                            String title2 = tag2.getAttr(TITLE);
                            
                            boolean noLineNumber = piece.getLineNumber() == tag2.getLineNumber();
                            
                            if (title1 != null && title2 != null) {
                                if (title1.equalsIgnoreCase(title2)) {
                                    // Give link that uses it an error
                                    piece.setProblemValue(
                                            new ValidationProblem(
                                                    "[WCAG2 2.4.4 (A)] Use different values for 'title' attributes with links that use the same link text:"
                                                            + (noLineNumber ? "" : " See matching tag(s) on line(s): "
                                                                    + tag2.getLineNumber()), ValidationProblem.WCAG2_244B),
                                            TITLE);
                                    tag2.setProblemValue(
                                            new ValidationProblem(
                                                    "[WCAG2 2.4.4 (A)] Use different values for 'title' attributes with links that use the same link text:"
                                                            + (noLineNumber ? "" : " See matching tag(s) on line(s): "
                                                                    + piece.getLineNumber()), ValidationProblem.WCAG2_244B),
                                            TITLE);
                                }
                            } else {
                                // Give link that uses it an error
                                piece.setProblem(
                                        new ValidationProblem(
                                                "[WCAG2 2.4.4 (A)] Different links that use the same link text may be confusing:"
                                                        + (noLineNumber ? "" : " See matching tag(s) on line(s): "
                                                                + tag2.getLineNumber()), ValidationProblem.WCAG2_244A));
                                // Give originating tag an error
                                tag2.setProblem(
                                        new ValidationProblem(
                                                "[WCAG2 2.4.4 (A)] Different links that use the same link text may be confusing:"
                                                        + (noLineNumber ? "" : " See matching tag(s) on line(s): "
                                                                + piece.getLineNumber()), ValidationProblem.WCAG2_244A));
                            }
                        }
                        
                    } else {
                        linkText.put(desc, piece);
                    }
                }
                
                // Check for unnecessary duplicate links text/alt text
                List<Piece> imgTags = ValidationTools.findInnerTags(piece, pieces, IMG);
                // For links that wrap images, the pieces just before and just after the link are
                // checked for a neighbouring link with the same target and the same description.
                if (!imgTags.isEmpty()) {
                    int currentIndex = pieces.indexOf(piece);
                    
                    if (currentIndex > 0) {
                        
                        // Only a Tag before the link is compared. A preceding end tag is swapped
                        // for its start tag, so an a that ends right before this one is compared
                        // as a whole.
                        Piece adjTag = pieces.get(currentIndex - 1);
                        if (adjTag instanceof Tag) {
                            if (adjTag.isEndTag() && adjTag.hasMatchingTag()) {
                                adjTag = adjTag.getMatchingTag();
                            }
                            
                            for (Piece imgTag : imgTags) {
                                checkAdjacent(adjTag, href, piece, imgTag);
                            }
                        }
                    }
                    
                    // Moves to the end tag so the piece after the whole link is examined rather
                    // than the first piece inside it.
                    if (piece.hasMatchingTag()) {
                        currentIndex = pieces.indexOf(piece.getMatchingTag());
                    }
                    
                    if (currentIndex + 1 != pieces.size()) {
                        
                        Piece adjTag = pieces.get(currentIndex + 1);
                        
                        for (Piece imgTag : imgTags) {
                            checkAdjacent(adjTag, href, piece, imgTag);
                        }
                    }
                    
                    // Check for img alt text that duplicates the link text
                    for (Piece imgTag : imgTags) {
                        String alt = imgTag.getAttr(ALT);
                        if (alt != null) {
                            // desc was lower-cased above, but equalsIgnoreCase makes the case of
                            // the alt irrelevant. Example: text "Home" and an inner img alt="home"
                            // report WCAG2_H2A.
                            if (desc.length() > 0 && desc.equalsIgnoreCase(alt)) {
                                int imgLineNumber = imgTag.getLineNumber();
                                piece.setProblem(
                                        new ValidationProblem(
                                                "[WCAG2 2.4.4/2.4.9 (A/AAA)] Unnecessary duplication of link description:"
                                                        + (imgLineNumber == piece.getLineNumber() ? "" : " See matching tag(s) on line(s): "
                                                                + imgLineNumber), ValidationProblem.WCAG2_H2A));
                            }
                        }
                    }
                }
            }
        } else if (element.equals(FORM)) {
            // Check for a submit button
            boolean foundSubmit = false;
            
            // A button with no type counts as a submit button. An input counts only with an
            // explicit type of submit or image.
            List<Piece> buttons = ValidationTools.findInnerTags(piece, pieces, BUTTON);
            for (Piece button : buttons) {
                String type = button.getAttr(TYPE);
                if (type == null || SUBMIT.equalsIgnoreCase(type)) {
                    foundSubmit = true;
                    break;
                }
            }
            
            List<Piece> inputs = ValidationTools.findInnerTags(piece, pieces, INPUT);
            for (Piece input : inputs) {
                String type = input.getAttr(TYPE);
                if (type != null && (SUBMIT.equalsIgnoreCase(type) || IMAGE.equalsIgnoreCase(type))) {
                    foundSubmit = true;
                    break;
                }
            }
            
            if (!foundSubmit) {
                piece.setProblem(WCAG2_H32);
            }
        } else if (element.equals(EMBED)) {
            // Fallback content is accepted inside the embed, or as a noembed tag right after the
            // embed ends. If the next piece is not a Tag, such as text, nothing is reported; if
            // the embed is the last piece, the finding is made.
            if (ValidationTools.findInnerTag(piece, pieces, NOEMBED) == null) {
                int currentIndex = pieces.indexOf(piece);
                Piece endTag = piece.getMatchingTag();
                if (endTag != null) {
                    currentIndex = pieces.indexOf(endTag);
                }
                
                if (currentIndex + 1 != pieces.size()) {
                    Piece adjTag = pieces.get(currentIndex + 1);
                    if (adjTag instanceof Tag) {
                        String adjElement = adjTag.getStrippedElement();
                        if (adjElement != null) {
                            if (!adjElement.equals(NOEMBED)) {
                                piece.setProblem(WCAG2_H46);
                            }
                        }
                    }
                } else {
                    piece.setProblem(WCAG2_H46);
                }
            }
            
            String alt = piece.getAttr(ALT);
            if (alt == null || alt.length() == 0) {
                piece.setProblem(WCAG2_EMBED);
            }
        } else if (element.equals(META)) {
            
            String value = piece.getAttr(HTTP_EQUIV);
            if (value != null && value.equalsIgnoreCase(REFRESH)) {
                String content = piece.getAttr(CONTENT);
                if (content != null && content.length() > 0) {
                    // Content starting with "0" is never reported here. Otherwise a semicolon
                    // gives WCAG2_F40 and no semicolon gives WCAG2_F41, so "10" gives WCAG2_F41
                    // and "5; url=next.html" gives WCAG2_F40.
                    if (!content.startsWith(ZERO)) {
                        if (content.contains(SEMICOLON)) {
                            if (!content.startsWith(ZERO)) {
                                piece.setProblemValue(WCAG2_F40, CONTENT);
                            }
                        } else {
                            piece.setProblemValue(WCAG2_F41, CONTENT);
                        }
                    }
                }
            }
        } else if (element.equals(TITLE)) {
            String pcdata = ValidationTools.findInnerText(piece, pieces).toLowerCase(Locale.ENGLISH);
            if (pcdata.length() == 0 || pcdata.length() > 150) {
                piece.setProblem(WCAG2_F25A);
            } else if (pcdata.startsWith(NEW_PAGE) || ENTER_TITLE.equals(pcdata) || UNTITLED_DOC.equals(pcdata) || NO_TITLE.equals(pcdata)
                    || TITLE.equals(pcdata) || UNTITLED_PAGE.equals(pcdata) || THE_TITLE.equals(pcdata)) {
                piece.setProblem(WCAG2_F25A);
            }
        } else if (element.equals(BLINK)) {
            piece.setProblemElement(WCAG2_F47);
        } else if (element.equals(MARQUEE)) {
            piece.setProblemElement(WCAG2_F16);
        } else if (!isHtml5 && (element.equals(B) || element.equals(I) || element.equals(SMALL) || element.equals(MENU))) {
            piece.setProblemElement(WCAG2_G140);
        } else if (element.equals(BIG) || element.equals(STRIKE) || element.equals(TT) || element.equals(LISTING) || element.equals(PLAINTEXT)
                || element.equals(XMP) || element.equals(BASEFONT) || element.equals(CENTER) || element.equals(DIR) || element.equals(FONT)
                || element.equals(S) || element.equals(U)) {
            piece.setProblemElement(WCAG2_G140);
        } else if (element.equals(UL) || element.equals(OL)) {
            if (ValidationTools.findInnerTag(piece, pieces, LI) == null) {
                piece.setProblemElement(WCAG2_G140);
            }
        } else if (element.equals(DL)) {
            if (ValidationTools.findInnerTag(piece, pieces, DT) == null) {
                if (ValidationTools.findInnerTag(piece, pieces, DD) == null) {
                    piece.setProblemElement(WCAG2_G140);
                }
            }
        } else if (element.equals(H1) || element.equals(H2) || element.equals(H3) || element.equals(H4)
                || element.equals(H5) || element.equals(H6)) {
            String headingText = ValidationTools.findInnerText(piece, pieces);
            if (headingText.length() == 0) {
                
                boolean foundDesc = false;
                
                List<Piece> images = ValidationTools.findInnerTags(piece, pieces, IMG);
                for (Piece image : images) {
                    String alt = image.getAttr(ALT);
                    if (alt != null && alt.length() > 0) {
                        foundDesc = true;
                        break;
                    }
                }
                
                if (!foundDesc) {
                    piece.setProblem(WCAG2_241);
                }
            }
        }
        
        // Under a 4.0-or-later DTD every tag also gets the WCAG 2.0 form label checks and the
        // element checks below.
        if (DTD40) {
            check124(element, piece, true);
            
            if (element.equals(HTML)) {
                String lang = piece.getAttr(LANG);
                if (lang == null || lang.length() == 0) {
                    // check for xml lang
                    lang = piece.getAttr(XML_LANG);
                    if (lang == null || lang.length() == 0) {
                        piece.setProblem(WCAG2_H57W);
                    }
                }
                
            } else if (element.equals(TABLE)) {
                String summary = piece.getAttr(SUMMARY);
                String border = piece.getAttr(BORDER);
                
                Piece caption = ValidationTools.findInnerTag(piece, pieces, CAPTION);
                String captionText = "";
                if (caption != null) {
                    captionText = ValidationTools.findInnerText(caption, pieces);
                }
                
                // If HTML5 and no caption found, check to see if table is wrapped by a figure and that figure has children tags
                if (isHtml5 && (caption == null || captionText.length() == 0)) {
                    Piece parent = piece.getParent();
                    if (parent != null) {
                        String parentElement = parent.getStrippedElement();
                        if (parentElement != null && parentElement.equals(FIGURE)) {
                            // Check for a figcaption tag
                            Piece figcaption = ValidationTools.findInnerTag(parent, pieces, FIGCAPTION);
                            if (figcaption != null) {
                                caption = figcaption;
                                captionText = ValidationTools.findInnerText(caption, pieces);
                            }
                        }
                    }
                }
                
                // A summary that repeats the caption text ignoring case is reported on both the
                // table and the caption. caption is never null here, because an empty captionText
                // cannot equal a non-empty summary.
                if (summary != null && summary.length() != 0) {
                    if (captionText.equalsIgnoreCase(summary)) {
                        piece.setProblemValue(WCAG2_H39, SUMMARY);
                        caption.setProblemElement(WCAG2_H39);
                    }
                }
                
                // Check TD for scope attributes (proxy for TH)
                List<Piece> tdHeaders = new ArrayList<Piece>();
                List<Piece> ths = ValidationTools.findInnerTags(piece, pieces, TH);
                List<Piece> tds = ValidationTools.findInnerTags(piece, pieces, TD);
                
                for (Piece td : tds) {
                    if (td.getAttr(SCOPE) != null) {
                        tdHeaders.add(td);
                    }
                }
                
                // On HTML5 every table is treated as a data table; otherwise the same test as in
                // checkPriority3 applies.
                if (isHtml5 || (summary != null && summary.length() != 0) || ths.size() > 0 || tdHeaders.size() > 0 || caption != null || (border != null && !border.equals(ZERO))) {
                    
                    String title = piece.getAttr(TITLE);
                    
                    if ((caption == null || captionText.length() == 0) && (title == null || title.length() == 0)
                            && (summary == null || summary.length() < 10)) {
                        piece.setProblem(WCAG2_131);
                    }
                    
                    // check TD header markup
                    boolean markupFound = false;
                    if (ValidationTools.findInnerTag(piece, pieces, THEAD) != null || ValidationTools.findInnerTag(piece, pieces, TFOOT) != null ||
                            ValidationTools.findInnerTag(piece, pieces, TBODY) != null || ValidationTools.findInnerTag(piece, pieces, COLGROUP) != null) {
                        markupFound = true;
                    }
                    if (!markupFound) {
                        for (Piece th : ths) {
                            if (th.getAttr(SCOPE) != null) {
                                markupFound = true;
                                break;
                            }
                        }
                    }
                    if (!markupFound) {
                        for (Piece td : tds) {
                            if (td.getAttr(HEADERS) != null || td.getAttr(SCOPE) != null) {
                                markupFound = true;
                                break;
                            }
                        }
                    }
                    
                    // Check header markup
                    if (!markupFound) {
                        if (ths.size() > 1) {
                            piece.setProblem(WCAG2_131A);
                        }
                    } else if (!isHtml5 && (summary == null || summary.length() < 10)) {
                        piece.setProblem(WCAG2_H73);
                    }
                }
                
            } else if (element.equals(TH) || element.equals(TD)) {
                // Check the scope value
                String scope = piece.getAttr(SCOPE);
                
                if (scope != null && scope.length() != 0) {
                    // Only row, rowgroup, col and colgroup are accepted, ignoring case. An empty
                    // scope is not checked.
                    if (!ROW.equalsIgnoreCase(scope) && !ROWGROUP.equalsIgnoreCase(scope) &&
                            !COL.equalsIgnoreCase(scope) && !COLGROUP.equalsIgnoreCase(scope)) {
                        piece.setProblemValue(WCAG2_H63, SCOPE);
                    }
                }
                
                String headers = piece.getAttr(HEADERS);
                if (headers != null) {
                    // headers holds whitespace-separated ids, and each one is looked up in the id
                    // map, with missing ones reported under WCAG2_F62. The shared text variable is
                    // reused for each token.
                    StringTokenizer st = new StringTokenizer(headers);
                    while (st.hasMoreTokens()) {
                        text = st.nextToken();
                        ValidationTools.findMatchingItem(text, piece, HEADERS, element, ids, WCAG2_F62);
                    }
                }
                
                // Check that a cell with an axis attribute has an id
                String axis = piece.getAttr(AXIS);
                if (axis != null && axis.length() > 0) {
                    String id = piece.getAttr(ID);
                    if (id == null || id.length() == 0) {
                        piece.setProblem(WCAG2_F17A);
                    }
                }
            } else if (element.equals(FRAME) || element.equals(IFRAME)) {
                String title = piece.getAttr(TITLE);
                String src = piece.getAttr(SRC);
                if (title == null || title.length() == 0) {
                    piece.setProblem(WCAG2_H64);
                } else {
                    // A title equal to the src, compared case-sensitively, or one of the
                    // placeholder titles gets WCAG2_F30.
                    if (src != null && src.equals(title)) {
                        piece.setProblem(WCAG2_F30);
                    } else if (TITLE.equalsIgnoreCase(title) || THE_TITLE.equalsIgnoreCase(title) || FRAME_TITLE.equalsIgnoreCase(title)) {
                        piece.setProblem(WCAG2_F30);
                    }
                }
                
                // Check if src ends in .gif, .jpg or .png
                if (src != null) {
                    src = src.toLowerCase(Locale.ENGLISH);
                    if (src.endsWith(GIF) || src.endsWith(JPG) || src.endsWith(PNG)) {
                        piece.setProblemValue(WCAG2_F20, SRC);
                    }
                }
            } else if (element.equals(FIELDSET)) {
                Piece legend = ValidationTools.findInnerTag(piece, pieces, LEGEND);
                if (legend == null) {
                    piece.setProblem(WCAG2_H71AW);
                }
                
                // Walks up to the root looking for any form ancestor, unlike the radio group walk
                // below, which stops at its form.
                boolean noParentForm = true;
                Piece parentTag = piece.getParent();
                String parentElement;
                
                while (parentTag != null) {
                    parentElement = parentTag.getStrippedElement();
                    if (parentElement != null) {
                        if (parentElement.equals(FORM)) {
                            noParentForm = false;
                            break;
                        }
                    }
                    parentTag = parentTag.getParent();
                }
                
                if (noParentForm) {
                    piece.setProblem(WCAG2_H71);
                }
            } else if (element.equals(FORM)) {
                
                List<Piece> inputs = ValidationTools.findInnerTags(piece, pieces, INPUT);
                
                List<String> radioNames = new ArrayList<String>();
                List<String> checkboxNames = new ArrayList<String>();
                
                // Same grouping as checkPriority2: from the second input of a lower-cased name on,
                // each needs a fieldset between it and this form.
                for (Piece input : inputs) {
                    
                    String type = input.getAttr(TYPE);
                    
                    String name = input.getAttr(NAME);
                    if (type != null && name != null && name.length() > 0) {
                        if (RADIO.equalsIgnoreCase(type)) {
                            name = name.toLowerCase(Locale.ENGLISH);
                            if (radioNames.contains(name)) {
                                // search parents for fieldset
                                Piece parentTag = input.getParent();
                                boolean foundFieldSet = false;
                                
                                while (parentTag != null && parentTag != piece) {
                                    String parentElement = parentTag.getStrippedElement();
                                    if (parentElement != null) {
                                        if (parentElement.equals(FIELDSET)) {
                                            foundFieldSet = true;
                                            break;
                                        }
                                    }
                                    parentTag = parentTag.getParent();
                                }
                                
                                if (!foundFieldSet) {
                                    input.setProblem(WCAG2_H71W);
                                }
                                
                            } else {
                                radioNames.add(name);
                            }
                        } else if (CHECKBOX.equalsIgnoreCase(type)) {
                            name = name.toLowerCase(Locale.ENGLISH);
                            if (checkboxNames.contains(name)) {
                                // search parents for fieldset
                                Piece parentTag = input.getParent();
                                boolean foundFieldSet = false;
                                
                                while (parentTag != null && parentTag != piece) {
                                    String parentElement = parentTag.getStrippedElement();
                                    if (parentElement != null) {
                                        if (parentElement.equals(FIELDSET)) {
                                            foundFieldSet = true;
                                            break;
                                        }
                                    }
                                    parentTag = parentTag.getParent();
                                }
                                
                                if (!foundFieldSet) {
                                    input.setProblem(WCAG2_H71W);
                                }
                                
                            } else {
                                checkboxNames.add(name);
                            }
                        }
                    }
                }
            } else if (element.equals(SELECT)) {
                String onchange = piece.getAttr(ONCHANGE);
                if (onchange != null && onchange.length() > 0) {
                    piece.setProblemAttribute(F36, ONCHANGE);
                }
            }
        }
    }
    
    /**
     * Returns true once three characters in a row are neither letters, digits nor whitespace.
     * Example: ":-)" and "==>" are true, while "a-b" and "--" are false because the run resets or
     * stays under three.
     */
    private boolean isAsciiArt(String text) {
        char[] chars = text.toCharArray();
        
        int count = 0;
        for (char c : chars) {
            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) {
                count = 0;
            } else {
                count++;
                if (count > 2) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Reports a duplicate only when the neighbour is a start a tag with an href that resolves to
     * the same URL and has non-empty text, and that text equals this link's text ignoring case. If
     * this link has no text, the img alt is used instead.
     */
    private void checkAdjacent(Piece adjTag, String href, Piece piece, Piece imgTag) {
        String adjElement = adjTag.getStrippedElement();
        
        if (!adjTag.isMalformed() && !adjTag.isEndTag() && !adjTag.isVirtual() && adjElement != null) {
            if (adjElement.equals(A)) {
                
                String adjHref = adjTag.getAttr(HREF);
                if (adjHref != null) {
                    
                    // Remove relative parts of the href
                    href = FileUtils.resolveRelativeUrl(href, baseUrl, ee);
                    adjHref = FileUtils.resolveRelativeUrl(adjHref, baseUrl, ee);
                    
                    if (href != null && adjHref != null && adjHref.equals(href)) {
                        // Check for matching text
                        String adjDesc = ValidationTools.findInnerText(adjTag, pieces);
                        
                        if (adjDesc.length() > 0) {
                            
                            String desc = ValidationTools.findInnerText(piece, pieces);
                            if (desc.length() == 0) {
                                desc = imgTag.getAttr(ALT);
                            }
                            
                            if (desc != null && desc.equalsIgnoreCase(adjDesc)) {
                                int adjLineNumber = adjTag.getLineNumber();
                                piece.setProblem(
                                        new ValidationProblem(
                                                "[WCAG2 2.4.4/2.4.9 (A/AAA)] Unnecessary duplication of link description:"
                                                        + (adjLineNumber == piece.getLineNumber() ? "" : " See matching tag(s) on line(s): "
                                                                + adjLineNumber), ValidationProblem.WCAG2_H2));
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Priority 1 checks for the WCAG v1 and 508 paths. One chain picks the element-specific
     * branch, and us508 turns some branches off or on, for example longdesc, object content and
     * the style checks.
     */
    private void checkPriority1(Piece piece, String element) {
        if (element.equals(IMG)) {
            String alt = piece.getAttr(ALT);
            String src = piece.getAttr(SRC);
            if (alt == null) {
                piece.setProblem(A11);
            } else if (alt.length() == 0) {
                String parentElement = null;
                Piece link = piece.getParent();
                if (link != null) {
                    parentElement = link.getStrippedElement();
                }
                
                // Check for special case using alt=" " and images wrapped in anchor links
                // with text
                if (link == null || !SPACE.equals(piece.getAttributes().get(ALT).getValue())
                        || (parentElement == null || !parentElement.equals(A) || ValidationTools.findInnerText(link, pieces).length() == 0)) {
                    piece.setProblemAttribute(A11g, ALT);
                }
            } else if (alt.length() > 150 && !us508) {
                if (DTD40) {
                    String longDesc = piece.getAttr(LONGDESC);
                    if (longDesc == null || longDesc.length() == 0) {
                        piece.setProblemValue(A11b, ALT);
                    }
                } else {
                    piece.setProblemValue(A11c, ALT);
                }
            } else {
                // Check for generic alt text or alt text that duplicates src
                if (poorText.contains(alt.toLowerCase(Locale.ENGLISH)) || (src != null && alt.equalsIgnoreCase(src))) {
                    piece.setProblemValue(A11k, ALT);
                } else {
                    // Check for ASCII art
                    if (isAsciiArt(alt)) {
                        piece.setProblemValue(A11m, ALT);
                    }
                }
            }
            Map<String, RealAttribute> attrs = piece.getAttributes();
            if (attrs != null) {
                if (attrs.containsKey(ISMAP)) {
                    piece.setProblemAttribute(A91, ISMAP);
                }
            }
        } else if (element.equals(EMBED)) {
            // Same fallback rule as the WCAG 2.0 embed check: noembed inside, or as the tag right
            // after the embed's end.
            if (ValidationTools.findInnerTag(piece, pieces, NOEMBED) == null) {
                int currentIndex = pieces.indexOf(piece);
                Piece endTag = piece.getMatchingTag();
                if (endTag != null) {
                    currentIndex = pieces.indexOf(endTag);
                }
                
                if (currentIndex + 1 != pieces.size()) {
                    Piece adjTag = pieces.get(currentIndex + 1);
                    if (adjTag instanceof Tag) {
                        String adjElement = adjTag.getStrippedElement();
                        if (adjElement != null) {
                            if (!adjElement.equals(NOEMBED)) {
                                piece.setProblem(A11h);
                            }
                        }
                    }
                } else {
                    piece.setProblem(A11h);
                }
            }
            
            String alt = piece.getAttr(ALT);
            if (alt == null || alt.length() == 0) {
                piece.setProblem(A11i);
            }
        } else if (element.equals(INPUT)) {
            String type = piece.getAttr(TYPE);
            // type is compared ignoring case, and an input without type is not checked here.
            if (type != null && type.equalsIgnoreCase(IMAGE)) {
                String alt = piece.getAttr(ALT);
                if (alt == null || alt.length() == 0) {
                    piece.setProblem(A11d);
                }
            }
        } else if (element.equals(AREA)) {
            String alt = piece.getAttr(ALT);
            if (alt == null || alt.length() == 0) {
                piece.setProblem(A11f);
            } else {
                // Check for generic alt text
                if (poorText.contains(alt.toLowerCase(Locale.ENGLISH))) {
                    piece.setProblemValue(A11k, ALT);
                }
            }
        } else if ((!us508 && element.equals(OBJECT))) {
            if (!isInnerPiece(piece)) {
                piece.setProblem(A63a);
            }
        } else if (element.equals(APPLET)) {
            String alt = piece.getAttr(ALT);
            if (alt == null || alt.length() == 0) {
                piece.setProblem(A11e);
            } else {
                // Check for generic alt text
                if (poorText.contains(alt.toLowerCase(Locale.ENGLISH))) {
                    piece.setProblemValue(A11k, ALT);
                }
            }
            if (!us508) {
                if (!isInnerPiece(piece)) {
                    piece.setProblem(A63a);
                }
            }
        } else if (element.equals(SCRIPT)) {
            // Check for no script tag
            Piece next, parent = piece.getParent();
            if (parent != null) {
                String parentElement = parent.getStrippedElement();
                if (parentElement != null) {
                    // Only a script that is not inside head and has an end tag is checked. The
                    // scan goes forward from after its end tag; noscript passes, and reaching
                    // another script or the end of the list first gives A63.
                    if (!parentElement.equals(HEAD) && piece.hasMatchingTag()) {
                        String nextElement;
                        boolean foundIt = false;
                        int i = pieces.indexOf(piece.getMatchingTag()) + 1;
                        int size = pieces.size();
                        while (i < size) {
                            next = pieces.get(i);
                            nextElement = next.getStrippedElement();
                            if (nextElement != null) {
                                if (nextElement.equals(NOSCRIPT)) {
                                    foundIt = true;
                                    break;
                                } else if (nextElement.equals(SCRIPT)) {
                                    break;
                                }
                            }
                            i++;
                        }
                        if (!foundIt) {
                            piece.setProblem(A63);
                        }
                        return;
                    }
                }
            }
        } else if (element.equals(FRAME)) {
            String title = piece.getAttr(TITLE);
            String src = piece.getAttr(SRC);
            
            // A non-empty title is still reported when it equals the src or is a placeholder. A
            // missing or empty title gives A121.
            if (title != null && title.length() != 0) {
                if (src != null && src.equals(title)) {
                    piece.setProblem(A121a);
                } else if (TITLE.equalsIgnoreCase(title) || THE_TITLE.equalsIgnoreCase(title) || FRAME_TITLE.equalsIgnoreCase(title)) {
                    piece.setProblem(A121a);
                }
            } else {
                piece.setProblem(A121);
            }
            
            // Check if src ends in .gif, .jpg or .png
            if (!us508 && src != null) {
                src = src.toLowerCase(Locale.ENGLISH);
                if (src.endsWith(GIF) || src.endsWith(JPG) || src.endsWith(PNG)) {
                    piece.setProblemValue(A62, SRC);
                }
            }
        } else if (element.equals(IFRAME)) {
            String title = piece.getAttr(TITLE);
            String src = piece.getAttr(SRC);
            
            if (title != null && title.length() != 0) {
                if (src != null && src.equals(title)) {
                    piece.setProblem(A121a);
                } else if (TITLE.equalsIgnoreCase(title) || THE_TITLE.equalsIgnoreCase(title) || FRAME_TITLE.equalsIgnoreCase(title)) {
                    piece.setProblem(A121a);
                }
            } else {
                piece.setProblem(A121);
            }
            
            // Check if src ends in .gif, .jpg or .png
            if (!us508 && src != null) {
                src = src.toLowerCase(Locale.ENGLISH);
                if (src.endsWith(GIF) || src.endsWith(JPG) || src.endsWith(PNG)) {
                    piece.setProblemValue(A62, SRC);
                }
            }
            
            // The check for text inside the iframe is skipped only when the page is HTML5, a
            // parser is present and that parser reports XML.
            if (!isHtml5 || parser == null || !parser.isXml()) {
                String pcdata = ValidationTools.findInnerText(piece, pieces);
                if (pcdata.length() == 0) {
                    piece.setProblem(A11j);
                }
            }
            
        } else if (element.equals(FRAMESET)) {
            String title = piece.getAttr(TITLE);
            if (title == null || title.length() == 0) {
                piece.setProblem(A121);
            } else {
                if (TITLE.equalsIgnoreCase(title) || THE_TITLE.equalsIgnoreCase(title) || FRAME_TITLE.equalsIgnoreCase(title)) {
                    piece.setProblem(A121a);
                }
            }
        } else if (element.equals(TABLE)) {
            String summary = piece.getAttr(SUMMARY);
            String border = piece.getAttr(BORDER);
            
            Piece caption = ValidationTools.findInnerTag(piece, pieces, CAPTION);
            
            // Check TD for scope attributes (proxy for TH)
            List<Piece> tdHeaders = new ArrayList<Piece>();
            List<Piece> ths = ValidationTools.findInnerTags(piece, pieces, TH);
            List<Piece> tds = ValidationTools.findInnerTags(piece, pieces, TD);
            
            for (Piece td : tds) {
                if (td.getAttr(SCOPE) != null) {
                    tdHeaders.add(td);
                }
            }
            
            // On HTML5 every table is treated as a data table. A data table needs at least one th
            // or scoped td (A51). With more than one, it also needs header markup (A52), while
            // exactly one header cell skips the markup test.
            if (isHtml5 || (summary != null && summary.length() != 0) || ths.size() > 0 || tdHeaders.size() > 0 || caption != null || (border != null && !border.equals(ZERO))) {
                if (ths.size() == 0 && tdHeaders.size() == 0) {
                    piece.setProblem(A51);
                } else if (ths.size() > 1  || tdHeaders.size() > 1) {
                    // check header markup
                    boolean markupFound = false;
                    if (ValidationTools.findInnerTag(piece, pieces, THEAD) != null || ValidationTools.findInnerTag(piece, pieces, TFOOT) != null ||
                            ValidationTools.findInnerTag(piece, pieces, TBODY) != null || ValidationTools.findInnerTag(piece, pieces, COLGROUP) != null) {
                        markupFound = true;
                    }
                    if (!markupFound) {
                        for (Piece th : ths) {
                            if (th.getAttr(SCOPE) != null) {
                                markupFound = true;
                                break;
                            }
                        }
                    }
                    if (!markupFound) {
                        for (Piece td : tds) {
                            if (td.getAttr(HEADERS) != null || td.getAttr(SCOPE) != null) {
                                markupFound = true;
                                break;
                            }
                        }
                    }
                    
                    if (!markupFound) {
                        piece.setProblem(A52);
                    }
                }
            }
        } else if (element.equals(TH)) {
            String pcdata = ValidationTools.findInnerText(piece, pieces);
            if (pcdata.length() == 0) {
                piece.setProblem(A51);
            }
        } else if (us508 && element.equals(STYLE) && piece.isStyle()) {
            piece.setProblem(US508d);
        } else if (us508 && (piece.getAttr(STYLE) != null)) {
            piece.setProblem(US508d);
        }
    }
    
    /**
     * Every comma- or space-separated token must end in %. "25%, 75%" is relative, "25%,*" is not,
     * and an empty list has no tokens, so it counts as relative.
     */
    private boolean isRelative(String list) {
        StringTokenizer st = new StringTokenizer(list, COMMA);
        String item;
        while (st.hasMoreTokens()) {
            item = st.nextToken();
            if (!item.endsWith(PERCENT)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Only sizes starting with + or - count as relative. "+1" passes, while "3" and an empty
     * string do not.
     */
    private boolean isRelativeFont(String size) {
        boolean isRelative = false;
        if (size.startsWith(PLUS) || size.startsWith(MINUS)) {
            isRelative = true;
        }
        
        return isRelative;
    }
    
    /**
     * True when a paired element holds non-empty text or any start tag other than param. Nested
     * elements of the same name are skipped to their end tag. Example: <object><param
     * name="x"></object> is false, and adding "Video" text makes it true. Elements without an end
     * tag are false.
     */
    private boolean isInnerPiece(Piece piece) {
        boolean inner = false;
        if (piece.hasMatchingTag()) {
            // Check for inner content other than param tags
            String thisElement = piece.getStrippedElement();
            Piece innerPiece;
            String innerElement;
            int i = pieces.indexOf(piece) + 1;
            Piece endTag = piece.getMatchingTag();
            int endIndex = pieces.indexOf(endTag);
            while (i < endIndex) {
                innerPiece = pieces.get(i);
                if (innerPiece instanceof Tag) {
                    if (!innerPiece.isEndTag()) {
                        innerElement = innerPiece.getStrippedElement();
                        if (innerElement != null) {
                            if (innerElement.equals(thisElement)) {
                                // skip nested elements of the same type
                                if (innerPiece.hasMatchingTag()) {
                                    i = pieces.indexOf(innerPiece.getMatchingTag());
                                }
                            } else if (!innerElement.equals(PARAM)) {
                                inner = true;
                                break;
                            }
                        }
                    }
                } else {
                    if (innerPiece.getText().length() != 0) {
                        inner = true;
                        break;
                    }
                }
                i++;
            }
        }
        
        return inner;
    }
    
    /**
     * Converts a display name to its short code, giving null for any name not in the map.
     */
    public static String getWAI(String displayName) {
        return waiNameMap.get(displayName);
    }
    
    /**
     * Reverse lookup by linear search over the map. waiName must not be null because equals is
     * called on it, and an unknown code gives null.
     */
    public static String getDisplayName(String waiName) {
        String displayName = null;
        
        for (String name : waiNameMap.keySet()) {
            if (waiName.equals(waiNameMap.get(name))) {
                displayName = name;
                break;
            }
        }
        
        return displayName;
    }
}
