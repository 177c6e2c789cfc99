/*
 * Holds the fixed catalogue of document types the program offers, built once when the class loads:
 * display names, DTD resource paths, doctype public identifiers and ready-made option markup. The
 * static initializer fills four lists and four maps from the constants below. The lookup methods
 * only read those maps, so no call order is needed between them. Public identifiers are stored
 * upper-cased in English so identifier lookups ignore case, while display names and DTD paths are
 * matched exactly. Callers go from a name to a path with getDTD, from a parsed identifier to a
 * path or a name with the doctype lookups, and back from a path to a name with getDisplayName.
 */
package com.evrirex.sgml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SupportedDTDs {
    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private SupportedDTDs() {
    }

    /**
     * Key for the blank choice. getDTD maps it to NO_DTD rather than to a path, and it also heads
     * dtdNames and dtdOptions.
     */
    private static final String NONE = "";
    /**
     * Sentinel that getDTD returns for the blank name. A caller can then tell "nothing chosen"
     * apart from an unknown name, which yields null.
     */
    public static final String NO_DTD = "NO DTD";
    /**
     * Auto-detect and Best-fit appear in the name list, the option list and the dtds map but in no
     * doctype map. They can be reached by display name only, never from a parsed identifier.
     */
    private static final String AUTO = "Auto-detect";
    private static final String AUTO_DTD = "dtds/doctype/doctype.dtd";
    private static final String BEST_FIT = "Best-fit";
    private static final String BEST_FIT_DTD = "dtds/doctype/bestfit.dtd";
    /**
     * Each display name below is paired with a resource path under dtds/. The pairing exists only
     * through the dtds map filled in the static block, so adding a type means adding it there as
     * well as to the lists.
     */
    private static final String HTML_51 = "HTML 5.1";
    public static final String HTML_51_DTD = "dtds/5.1/html5.dtd";
    private static final String XHTML_51 = "XHTML 5.1";
    public static final String XHTML_51_DTD = "dtds/5.1/xhtml5.dtd";
    /**
     * The polyglot names have no identifier of their own in any doctype map. getDTDNameFromDocType
     * yields them only when its isPolyglot flag is set.
     */
    private static final String PHTML_51 = "HTML 5.1 Polyglot";
    private static final String PHTML_51_DTD = "dtds/5.1/phtml5.dtd";
    private static final String HTML_50 = "HTML5";
    private static final String HTML_50_DTD = "dtds/5.0/html5.dtd";
    private static final String XHTML_50 = "XHTML5";
    private static final String XHTML_50_DTD = "dtds/5.0/xhtml5.dtd";
    private static final String PHTML_50 = "HTML5 Polyglot";
    private static final String PHTML_50_DTD = "dtds/5.0/phtml5.dtd";
    private static final String XHTML_11 = "XHTML 1.1";
    private static final String XHTML_11_DTD = "dtds/1.1/xhtml11.dtd";
    private static final String XHTML_B11 = "XHTML Basic 1.1";
    private static final String XHTML_B11_DTD = "dtds/b1.1/xhtml-basic11.dtd";
    private static final String XHTML_ARIA_10 = "XHTML+ARIA 1.0";
    private static final String XHTML_ARIA_10_DTD = "dtds/a11/xhtml-aria-1.dtd";
    private static final String XHTML_RDF_11 = "XHTML+RDFa 1.1";
    private static final String XHTML_RDF_11_DTD = "dtds/r1.1/xhtml-rdfa-2.dtd";
    private static final String XHTML_RDF_10 = "XHTML+RDFa 1.0";
    private static final String XHTML_RDF_10_DTD = "dtds/r1.0/xhtml-rdfa-1.dtd";
    private static final String XHTML_M12 = "XHTML Mobile 1.2";
    private static final String XHTML_M12_DTD = "dtds/m1.2/xhtml-mobile12.dtd";
    private static final String HTML4_ARIA_10 = "HTML4+ARIA 1.0";
    private static final String HTML4_ARIA_10_DTD = "dtds/a4/html4-aria-1.dtd";
    private static final String HTML4_RDF_11 = "HTML4+RDFa 1.1";
    private static final String HTML4_RDF_11_DTD = "dtds/r11h4/html401-rdfa11-1.dtd";
    private static final String HTML4_RDF_LITE_11 = "HTML4+RDFa Lite 1.1";
    private static final String HTML4_RDF_LITE_11_DTD = "dtds/r11h4/html401-rdfalite11-1.dtd";
    private static final String HTML4_RDF_10 = "HTML4+RDFa 1.0";
    private static final String HTML4_RDF_10_DTD = "dtds/r1h4/html4-rdfa-1.dtd";
    private static final String XHTML_10_STRICT = "XHTML 1.0 Strict";
    private static final String XHTML_10_STRICT_DTD = "dtds/1.0/xhtml1-strict.dtd";
    private static final String XHTML_10_LOOSE = "XHTML 1.0 Transitional";
    private static final String XHTML_10_LOOSE_DTD = "dtds/1.0/xhtml1-transitional.dtd";
    private static final String XHTML_10_FRAMESET = "XHTML 1.0 Frameset";
    private static final String XHTML_10_FRAMESET_DTD = "dtds/1.0/xhtml1-frameset.dtd";
    private static final String XHTML_P10 = "XHTML-Print 1.0";
    private static final String XHTML_P10_DTD = "dtds/p1.0/xhtml-print10.dtd";
    private static final String XHTML_B10 = "XHTML Basic 1.0";
    private static final String XHTML_B10_DTD = "dtds/b1.0/xhtml-basic10.dtd";
    private static final String ISO = "ISO/IEC 15445:2000";
    private static final String ISO_DTD = "dtds/ISO/15445.dtd";
    private static final String HTML_401_STRICT = "HTML 4.01 Strict";
    private static final String HTML_401_STRICT_DTD = "dtds/4.01/strict.dtd";
    private static final String HTML_401_LOOSE = "HTML 4.01 Transitional";
    private static final String HTML_401_LOOSE_DTD = "dtds/4.01/loose.dtd";
    private static final String HTML_401_FRAMESET = "HTML 4.01 Frameset";
    private static final String HTML_401_FRAMESET_DTD = "dtds/4.01/frameset.dtd";
    private static final String HTML_40_STRICT = "HTML 4.0 Strict";
    private static final String HTML_40_STRICT_DTD = "dtds/4.0/strict.dtd";
    private static final String HTML_40_LOOSE = "HTML 4.0 Transitional";
    private static final String HTML_40_LOOSE_DTD = "dtds/4.0/loose.dtd";
    private static final String HTML_40_FRAMESET = "HTML 4.0 Frameset";
    private static final String HTML_40_FRAMESET_DTD = "dtds/4.0/frameset.dtd";
    private static final String HTML_32 = "HTML 3.2";
    private static final String HTML_32_DTD = "dtds/3.2/HTML32.dtd";
    private static final String HTML_20 = "HTML 2.0";
    private static final String HTML_20_DTD = "dtds/2.0/html.dtd";
    /**
     * The two about: values key the HTML5 family in the same maps as the public identifiers. They
     * are also what isHTML5 and isHTML51 compare against, exactly and without case folding.
     */
    public static final String HTML_51_DOCTYPE = "about:legacy-compat";
    private static final String HTML_50_DOCTYPE = "about:legacy-compat50";
    private static final String XHTML_11_DOCTYPE = "-//W3C//DTD XHTML 1.1//EN";
    private static final String XHTML_B11_DOCTYPE = "-//W3C//DTD XHTML Basic 1.1//EN";
    private static final String XHTML_ARIA_10_DOCTYPE = "-//W3C//DTD XHTML+ARIA 1.0//EN";
    private static final String XHTML_RDF_11_DOCTYPE = "-//W3C//DTD XHTML+RDFa 1.1//EN";
    private static final String XHTML_RDF_10_DOCTYPE = "-//W3C//DTD XHTML+RDFa 1.0//EN";
    private static final String HTML4_ARIA_10_DOCTYPE = "-//W3C//DTD HTML+ARIA 1.0//EN";
    private static final String HTML4_RDF_11_DOCTYPE = "-//W3C//DTD HTML 4.01+RDFa 1.1//EN";
    private static final String HTML4_RDF_LITE_11_DOCTYPE = "-//W3C//DTD HTML 4.01+RDFa Lite 1.1//EN";
    private static final String HTML4_RDF_10_DOCTYPE = "-//W3C//DTD HTML 4.01+RDFa 1.0//EN";
    private static final String XHTML_10_STRICT_DOCTYPE = "-//W3C//DTD XHTML 1.0 Strict//EN";
    private static final String XHTML_10_LOOSE_DOCTYPE = "-//W3C//DTD XHTML 1.0 Transitional//EN";
    private static final String XHTML_10_FRAMESET_DOCTYPE = "-//W3C//DTD XHTML 1.0 Frameset//EN";
    private static final String XHTML_P10_DOCTYPE = "-//W3C//DTD XHTML-Print 1.0//EN";
    private static final String XHTML_B10_DOCTYPE = "-//W3C//DTD XHTML Basic 1.0//EN";
    private static final String XHTML_M12_DOCTYPE = "-//WAPFORUM//DTD XHTML Mobile 1.2//EN";
    /**
     * Several identifiers share one target. The two ISO forms, the three HTML 3.2 forms and the
     * four HTML 2.0 forms each resolve to a single path and a single display name.
     */
    private static final String HTML_ISO_DOCTYPE = "ISO/IEC 15445:2000//DTD HTML//EN";
    private static final String HTML_ISO_1_DOCTYPE = "ISO/IEC 15445:2000//DTD HyperText Markup Language//EN";
    private static final String HTML_401_STRICT_DOCTYPE = "-//W3C//DTD HTML 4.01//EN";
    private static final String HTML_401_LOOSE_DOCTYPE = "-//W3C//DTD HTML 4.01 Transitional//EN";
    private static final String HTML_401_FRAMESET_DOCTYPE = "-//W3C//DTD HTML 4.01 Frameset//EN";
    private static final String HTML_40_STRICT_DOCTYPE = "-//W3C//DTD HTML 4.0//EN";
    private static final String HTML_40_LOOSE_DOCTYPE = "-//W3C//DTD HTML 4.0 Transitional//EN";
    private static final String HTML_40_FRAMESET_DOCTYPE = "-//W3C//DTD HTML 4.0 Frameset//EN";
    private static final String HTML_32_DOCTYPE = "-//W3C//DTD HTML 3.2 Final//EN";
    private static final String HTML_32_1_DOCTYPE = "-//W3C//DTD HTML 3.2 Draft//EN";
    private static final String HTML_32_2_DOCTYPE = "-//W3C//DTD HTML 3.2//EN";
    private static final String HTML_20_DOCTYPE = "-//IETF//DTD HTML 2.0//EN";
    private static final String HTML_20_1_DOCTYPE = "-//IETF//DTD HTML//EN";
    private static final String HTML_20_2_DOCTYPE = "-//IETF//DTD HTML LEVEL 2//EN";
    private static final String HTML_20_3_DOCTYPE = "-//IETF//DTD HTML 2.0 LEVEL 2//EN";
    /**
     * Pieces of option markup. END_TAG closes the value attribute and the opening tag in one step,
     * so the label text follows it directly.
     */
    private static final String END_OPTION = "</option>\n";
    private static final String VALUE = " value=\"";
    private static final String END_TAG = "\">";
    /**
     * Each entry is the remainder of an option element after its tag name. For example, the
     * Auto-detect entry reads ` value="dtds/doctype/doctype.dtd">Auto-detect</option>` plus a
     * newline. The first entry is just `></option>` and a newline, giving an empty option with no
     * value attribute. The order here differs from dtdNames in the XHTML block, so match entries
     * by content, not by index.
     */
    public static final String[] DTD_OPTIONS = {">" + NONE + END_OPTION,
            VALUE + AUTO_DTD + END_TAG + AUTO + END_OPTION,
            VALUE + BEST_FIT_DTD + END_TAG + BEST_FIT + END_OPTION,
            VALUE + HTML_51_DTD + END_TAG + HTML_51 + END_OPTION,
            VALUE + XHTML_51_DTD + END_TAG + XHTML_51 + END_OPTION,
            VALUE + PHTML_51_DTD + END_TAG + PHTML_51 + END_OPTION,
            VALUE + HTML_50_DTD + END_TAG + HTML_50 + END_OPTION,
            VALUE + XHTML_50_DTD + END_TAG + XHTML_50 + END_OPTION,
            VALUE + PHTML_50_DTD + END_TAG + PHTML_50 + END_OPTION,
            VALUE + XHTML_ARIA_10_DTD + END_TAG + XHTML_ARIA_10 + END_OPTION,
            VALUE + XHTML_RDF_11_DTD + END_TAG + XHTML_RDF_11 + END_OPTION,
            VALUE + XHTML_RDF_10_DTD + END_TAG + XHTML_RDF_10 + END_OPTION,
            VALUE + XHTML_11_DTD + END_TAG + XHTML_11 + END_OPTION,
            VALUE + XHTML_B11_DTD + END_TAG + XHTML_B11 + END_OPTION,
            VALUE + XHTML_10_STRICT_DTD + END_TAG + XHTML_10_STRICT + END_OPTION,
            VALUE + XHTML_10_LOOSE_DTD + END_TAG + XHTML_10_LOOSE + END_OPTION,
            VALUE + XHTML_10_FRAMESET_DTD + END_TAG + XHTML_10_FRAMESET + END_OPTION,
            VALUE + XHTML_P10_DTD + END_TAG + XHTML_P10 + END_OPTION,
            VALUE + XHTML_B10_DTD + END_TAG + XHTML_B10 + END_OPTION,
            VALUE + XHTML_M12_DTD + END_TAG + XHTML_M12 + END_OPTION,
            VALUE + HTML4_ARIA_10_DTD + END_TAG + HTML4_ARIA_10 + END_OPTION,
            VALUE + HTML4_RDF_11_DTD + END_TAG + HTML4_RDF_11 + END_OPTION,
            VALUE + HTML4_RDF_LITE_11_DTD + END_TAG + HTML4_RDF_LITE_11 + END_OPTION,
            VALUE + HTML4_RDF_10_DTD + END_TAG + HTML4_RDF_10 + END_OPTION,
            VALUE + HTML_401_STRICT_DTD + END_TAG + HTML_401_STRICT + END_OPTION,
            VALUE + HTML_401_LOOSE_DTD + END_TAG + HTML_401_LOOSE + END_OPTION,
            VALUE + HTML_401_FRAMESET_DTD + END_TAG + HTML_401_FRAMESET + END_OPTION,
            VALUE + HTML_40_STRICT_DTD + END_TAG + HTML_40_STRICT + END_OPTION,
            VALUE + HTML_40_LOOSE_DTD + END_TAG + HTML_40_LOOSE + END_OPTION,
            VALUE + HTML_40_FRAMESET_DTD + END_TAG + HTML_40_FRAMESET + END_OPTION,
            VALUE + ISO_DTD + END_TAG + ISO + END_OPTION,
            VALUE + HTML_32_DTD + END_TAG + HTML_32 + END_OPTION,
            VALUE + HTML_20_DTD + END_TAG + HTML_20 + END_OPTION
    };

    /**
     * Display names in menu order, starting with the blank choice. Filled once by the static
     * block.
     */
    public static List<String> dtdNames = new ArrayList<>();
    /**
     * DTD paths starting with the blank entry. Its order differs from dtdNames in the middle (the
     * HTML4 ARIA and RDFa paths come before XHTML 1.0 here), so an index in one list does not name
     * the same type in the other.
     */
    public static List<String> dtdOptions = new ArrayList<>();
    /**
     * Paths of the three frameset types. Together with nonFramesetDTDs it splits the real DTDs.
     * The Auto-detect, Best-fit, polyglot and XHTML Mobile paths are in neither list, so a
     * membership test on both returns false for them.
     */
    public static List<String> framesetDTDs = new ArrayList<>();
    public static List<String> nonFramesetDTDs = new ArrayList<>();
    /**
     * Display name to DTD path. Every value is distinct, which lets getDisplayName invert it
     * without ambiguity.
     */
    private static Map<String, String> dtds = new HashMap<>();
    /**
     * Upper-cased identifier to DTD path. It covers both HTML and XHTML identifiers but has no
     * entry for the XHTML 5 or polyglot paths.
     */
    private static Map<String, String> doctypes = new HashMap<>();
    /**
     * Upper-cased identifier to display name for HTML-syntax documents. It holds only HTML
     * identifiers, so an XHTML identifier looked up here yields null.
     */
    private static Map<String, String> docTypeNames = new HashMap<>();
    /**
     * Upper-cased identifier to display name for XML-syntax documents. It holds only the about:
     * values and the XHTML identifiers.
     */
    private static Map<String, String> xmlDocTypeNames = new HashMap<>();

    static {
        // The order of these adds is the order in which names are offered. Inserting a type in the
        // middle shifts the index of every later name.
        dtdNames.add(NONE);
        dtdNames.add(AUTO);
        dtdNames.add(BEST_FIT);
        dtdNames.add(HTML_51);
        dtdNames.add(XHTML_51);
        dtdNames.add(PHTML_51);
        dtdNames.add(HTML_50);
        dtdNames.add(XHTML_50);
        dtdNames.add(PHTML_50);
        dtdNames.add(XHTML_11);
        dtdNames.add(XHTML_B11);
        dtdNames.add(XHTML_ARIA_10);
        dtdNames.add(XHTML_RDF_11);
        dtdNames.add(XHTML_RDF_10);
        dtdNames.add(XHTML_10_STRICT);
        dtdNames.add(XHTML_10_LOOSE);
        dtdNames.add(XHTML_10_FRAMESET);
        dtdNames.add(XHTML_P10);
        dtdNames.add(XHTML_B10);
        dtdNames.add(XHTML_M12);
        dtdNames.add(HTML4_ARIA_10);
        dtdNames.add(HTML4_RDF_11);
        dtdNames.add(HTML4_RDF_LITE_11);
        dtdNames.add(HTML4_RDF_10);
        dtdNames.add(HTML_401_STRICT);
        dtdNames.add(HTML_401_LOOSE);
        dtdNames.add(HTML_401_FRAMESET);
        dtdNames.add(HTML_40_STRICT);
        dtdNames.add(HTML_40_LOOSE);
        dtdNames.add(HTML_40_FRAMESET);
        dtdNames.add(ISO);
        dtdNames.add(HTML_32);
        dtdNames.add(HTML_20);
        // The blank string comes first, keeping the first position free of any path, in the same
        // way as the first entry of DTD_OPTIONS.
        dtdOptions.add(NONE);
        dtdOptions.add(AUTO_DTD);
        dtdOptions.add(BEST_FIT_DTD);
        dtdOptions.add(HTML_51_DTD);
        dtdOptions.add(XHTML_51_DTD);
        dtdOptions.add(PHTML_51_DTD);
        dtdOptions.add(HTML_50_DTD);
        dtdOptions.add(XHTML_50_DTD);
        dtdOptions.add(PHTML_50_DTD);
        dtdOptions.add(XHTML_11_DTD);
        dtdOptions.add(XHTML_B11_DTD);
        dtdOptions.add(XHTML_ARIA_10_DTD);
        dtdOptions.add(XHTML_RDF_11_DTD);
        dtdOptions.add(XHTML_RDF_10_DTD);
        dtdOptions.add(HTML4_ARIA_10_DTD);
        dtdOptions.add(HTML4_RDF_11_DTD);
        dtdOptions.add(HTML4_RDF_LITE_11_DTD);
        dtdOptions.add(HTML4_RDF_10_DTD);
        dtdOptions.add(XHTML_10_STRICT_DTD);
        dtdOptions.add(XHTML_10_LOOSE_DTD);
        dtdOptions.add(XHTML_10_FRAMESET_DTD);
        dtdOptions.add(XHTML_P10_DTD);
        dtdOptions.add(XHTML_B10_DTD);
        dtdOptions.add(XHTML_M12_DTD);
        dtdOptions.add(HTML_401_STRICT_DTD);
        dtdOptions.add(HTML_401_LOOSE_DTD);
        dtdOptions.add(HTML_401_FRAMESET_DTD);
        dtdOptions.add(HTML_40_STRICT_DTD);
        dtdOptions.add(HTML_40_LOOSE_DTD);
        dtdOptions.add(HTML_40_FRAMESET_DTD);
        dtdOptions.add(ISO_DTD);
        dtdOptions.add(HTML_32_DTD);
        dtdOptions.add(HTML_20_DTD);
        // The blank name maps to the NO_DTD sentinel. All other names map to their resource path,
        // and a name not put here makes getDTD return null.
        dtds.put(NONE, NO_DTD);
        dtds.put(AUTO, AUTO_DTD);
        dtds.put(BEST_FIT, BEST_FIT_DTD);
        dtds.put(HTML_51, HTML_51_DTD);
        dtds.put(XHTML_51, XHTML_51_DTD);
        dtds.put(PHTML_51, PHTML_51_DTD);
        dtds.put(HTML_50, HTML_50_DTD);
        dtds.put(XHTML_50, XHTML_50_DTD);
        dtds.put(PHTML_50, PHTML_50_DTD);
        dtds.put(XHTML_11, XHTML_11_DTD);
        dtds.put(XHTML_B11, XHTML_B11_DTD);
        dtds.put(XHTML_ARIA_10, XHTML_ARIA_10_DTD);
        dtds.put(XHTML_RDF_11, XHTML_RDF_11_DTD);
        dtds.put(XHTML_RDF_10, XHTML_RDF_10_DTD);
        dtds.put(HTML4_ARIA_10, HTML4_ARIA_10_DTD);
        dtds.put(HTML4_RDF_11, HTML4_RDF_11_DTD);
        dtds.put(HTML4_RDF_LITE_11, HTML4_RDF_LITE_11_DTD);
        dtds.put(HTML4_RDF_10, HTML4_RDF_10_DTD);
        dtds.put(XHTML_10_STRICT, XHTML_10_STRICT_DTD);
        dtds.put(XHTML_10_LOOSE, XHTML_10_LOOSE_DTD);
        dtds.put(XHTML_10_FRAMESET, XHTML_10_FRAMESET_DTD);
        dtds.put(XHTML_P10, XHTML_P10_DTD);
        dtds.put(XHTML_B10, XHTML_B10_DTD);
        dtds.put(XHTML_M12, XHTML_M12_DTD);
        dtds.put(HTML_401_STRICT, HTML_401_STRICT_DTD);
        dtds.put(HTML_401_LOOSE, HTML_401_LOOSE_DTD);
        dtds.put(HTML_401_FRAMESET, HTML_401_FRAMESET_DTD);
        dtds.put(HTML_40_STRICT, HTML_40_STRICT_DTD);
        dtds.put(HTML_40_LOOSE, HTML_40_LOOSE_DTD);
        dtds.put(HTML_40_FRAMESET, HTML_40_FRAMESET_DTD);
        dtds.put(ISO, ISO_DTD);
        dtds.put(HTML_32, HTML_32_DTD);
        dtds.put(HTML_20, HTML_20_DTD);

        // Keys are upper-cased with Locale.ENGLISH so the stored form does not depend on the
        // default locale. In a Turkish locale, for instance, a lower-case i would otherwise become
        // a dotted capital and the key would never match. getDTDFromDocType folds its argument the
        // same way.
        doctypes.put(HTML_51_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_51_DTD);
        doctypes.put(HTML_50_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_50_DTD);
        doctypes.put(XHTML_11_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_11_DTD);
        doctypes.put(XHTML_B11_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_B11_DTD);
        doctypes.put(XHTML_ARIA_10_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_ARIA_10_DTD);
        doctypes.put(XHTML_RDF_11_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_RDF_11_DTD);
        doctypes.put(XHTML_RDF_10_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_RDF_10_DTD);
        doctypes.put(HTML4_ARIA_10_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML4_ARIA_10_DTD);
        doctypes.put(HTML4_RDF_11_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML4_RDF_11_DTD);
        doctypes.put(HTML4_RDF_LITE_11_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML4_RDF_LITE_11_DTD);
        doctypes.put(HTML4_RDF_10_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML4_RDF_10_DTD);
        doctypes.put(XHTML_10_STRICT_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_10_STRICT_DTD);
        doctypes.put(XHTML_10_LOOSE_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_10_LOOSE_DTD);
        doctypes.put(XHTML_10_FRAMESET_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_10_FRAMESET_DTD);
        doctypes.put(XHTML_P10_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_P10_DTD);
        doctypes.put(XHTML_B10_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_B10_DTD);
        doctypes.put(XHTML_M12_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_M12_DTD);
        doctypes.put(HTML_401_STRICT_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_401_STRICT_DTD);
        doctypes.put(HTML_401_LOOSE_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_401_LOOSE_DTD);
        doctypes.put(HTML_401_FRAMESET_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_401_FRAMESET_DTD);
        doctypes.put(HTML_40_STRICT_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_40_STRICT_DTD);
        doctypes.put(HTML_40_LOOSE_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_40_LOOSE_DTD);
        doctypes.put(HTML_40_FRAMESET_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_40_FRAMESET_DTD);
        doctypes.put(HTML_32_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_32_DTD);
        doctypes.put(HTML_32_1_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_32_DTD);
        doctypes.put(HTML_32_2_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_32_DTD);
        doctypes.put(HTML_20_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_20_DTD);
        doctypes.put(HTML_20_1_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_20_DTD);
        doctypes.put(HTML_20_2_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_20_DTD);
        doctypes.put(HTML_20_3_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_20_DTD);
        doctypes.put(HTML_ISO_DOCTYPE.toUpperCase(Locale.ENGLISH), ISO_DTD);
        doctypes.put(HTML_ISO_1_DOCTYPE.toUpperCase(Locale.ENGLISH), ISO_DTD);

        // The same about: keys appear in docTypeNames with HTML names. Here they resolve to the
        // XHTML names, so "about:legacy-compat" gives "XHTML 5.1" when isXml is true and "HTML
        // 5.1" when it is false.
        xmlDocTypeNames.put(HTML_51_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_51);
        xmlDocTypeNames.put(HTML_50_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_50);
        xmlDocTypeNames.put(XHTML_11_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_11);
        xmlDocTypeNames.put(XHTML_B11_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_B11);
        xmlDocTypeNames.put(XHTML_ARIA_10_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_ARIA_10);
        xmlDocTypeNames.put(XHTML_RDF_11_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_RDF_11);
        xmlDocTypeNames.put(XHTML_RDF_10_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_RDF_10);
        xmlDocTypeNames.put(XHTML_10_STRICT_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_10_STRICT);
        xmlDocTypeNames.put(XHTML_10_LOOSE_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_10_LOOSE);
        xmlDocTypeNames.put(XHTML_10_FRAMESET_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_10_FRAMESET);
        xmlDocTypeNames.put(XHTML_P10_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_P10);
        xmlDocTypeNames.put(XHTML_B10_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_B10);
        xmlDocTypeNames.put(XHTML_M12_DOCTYPE.toUpperCase(Locale.ENGLISH), XHTML_M12);

        // Only the strict 4.01 identifier and the other HTML forms are keyed here. Each of the
        // alternative 3.2, 2.0 and ISO spellings gets its own key pointing to the shared display
        // name.
        docTypeNames.put(HTML_51_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_51);
        docTypeNames.put(HTML_50_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_50);
        docTypeNames.put(HTML_401_STRICT_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_401_STRICT);
        docTypeNames.put(HTML4_ARIA_10_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML4_ARIA_10);
        docTypeNames.put(HTML4_RDF_11_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML4_RDF_11);
        docTypeNames.put(HTML4_RDF_LITE_11_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML4_RDF_LITE_11);
        docTypeNames.put(HTML4_RDF_10_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML4_RDF_10);
        docTypeNames.put(HTML_401_LOOSE_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_401_LOOSE);
        docTypeNames.put(HTML_401_FRAMESET_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_401_FRAMESET);
        docTypeNames.put(HTML_40_STRICT_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_40_STRICT);
        docTypeNames.put(HTML_40_LOOSE_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_40_LOOSE);
        docTypeNames.put(HTML_40_FRAMESET_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_40_FRAMESET);
        docTypeNames.put(HTML_32_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_32);
        docTypeNames.put(HTML_32_1_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_32);
        docTypeNames.put(HTML_32_2_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_32);
        docTypeNames.put(HTML_20_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_20);
        docTypeNames.put(HTML_20_1_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_20);
        docTypeNames.put(HTML_20_2_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_20);
        docTypeNames.put(HTML_20_3_DOCTYPE.toUpperCase(Locale.ENGLISH), HTML_20);
        docTypeNames.put(HTML_ISO_DOCTYPE.toUpperCase(Locale.ENGLISH), ISO);
        docTypeNames.put(HTML_ISO_1_DOCTYPE.toUpperCase(Locale.ENGLISH), ISO);

        // DTD paths without frames, listed by path rather than by name. A DTD added to dtdOptions
        // must also be added here or to framesetDTDs to take part in the frameset split.
        nonFramesetDTDs.add(HTML_51_DTD);
        nonFramesetDTDs.add(HTML_50_DTD);
        nonFramesetDTDs.add(XHTML_51_DTD);
        nonFramesetDTDs.add(XHTML_50_DTD);
        nonFramesetDTDs.add(XHTML_11_DTD);
        nonFramesetDTDs.add(XHTML_ARIA_10_DTD);
        nonFramesetDTDs.add(XHTML_RDF_11_DTD);
        nonFramesetDTDs.add(XHTML_RDF_10_DTD);
        nonFramesetDTDs.add(HTML4_ARIA_10_DTD);
        nonFramesetDTDs.add(HTML4_RDF_11_DTD);
        nonFramesetDTDs.add(HTML4_RDF_LITE_11_DTD);
        nonFramesetDTDs.add(HTML4_RDF_10_DTD);
        nonFramesetDTDs.add(XHTML_B11_DTD);
        nonFramesetDTDs.add(XHTML_10_STRICT_DTD);
        nonFramesetDTDs.add(XHTML_10_LOOSE_DTD);
        nonFramesetDTDs.add(XHTML_P10_DTD);
        nonFramesetDTDs.add(XHTML_B10_DTD);
        nonFramesetDTDs.add(HTML_401_STRICT_DTD);
        nonFramesetDTDs.add(HTML_401_LOOSE_DTD);
        nonFramesetDTDs.add(HTML_40_STRICT_DTD);
        nonFramesetDTDs.add(HTML_40_LOOSE_DTD);
        nonFramesetDTDs.add(HTML_32_DTD);
        nonFramesetDTDs.add(HTML_20_DTD);

        // Only these three paths count as frameset DTDs.
        framesetDTDs.add(XHTML_10_FRAMESET_DTD);
        framesetDTDs.add(HTML_401_FRAMESET_DTD);
        framesetDTDs.add(HTML_40_FRAMESET_DTD);
    }

    /**
     * Exact, case-sensitive lookup by display name. For example, "HTML 4.01 Transitional" gives
     * "dtds/4.01/loose.dtd", the blank name gives "NO DTD", and any other string, including null,
     * gives null.
     */
    public static String getDTD(String dtdName) {
        return dtds.get(dtdName);
    }

    /**
     * Folds the identifier to upper case before the lookup, so "-//w3c//dtd html 4.01//en" and
     * "-//W3C//DTD HTML 4.01//EN" both give "dtds/4.01/strict.dtd". An unknown identifier gives
     * null, and a null argument throws NullPointerException from toUpperCase.
     */
    public static String getDTDFromDocType(String docType) {
        return doctypes.get(docType.toUpperCase(Locale.ENGLISH));
    }

    /**
     * isXml picks which name map to search, after the same upper-case folding as
     * getDTDFromDocType. For example, "-//W3C//DTD XHTML 1.1//EN" gives "XHTML 1.1" when isXml is
     * true but null when it is false, because that identifier is only in xmlDocTypeNames.
     */
    public static String getDTDNameFromDocType(String docType, boolean isXml, boolean isPolyglot) {
        String dtdName = isXml ?
                xmlDocTypeNames.get(docType.toUpperCase(Locale.ENGLISH)) :
                docTypeNames.get(docType.toUpperCase(Locale.ENGLISH));
        // Polyglot overrides whatever the lookup found. "HTML5" becomes "HTML5 Polyglot", and
        // every other name becomes "HTML 5.1 Polyglot". So isXml false with
        // "about:legacy-compat50" gives "HTML5", then "HTML5 Polyglot". If the lookup returned
        // null, the equals call throws NullPointerException.
        if (isPolyglot) {
            dtdName = (dtdName.equals(HTML_50) ? PHTML_50 : PHTML_51);
        }
        return dtdName;
    }

    /**
     * Reverse of getDTD: it scans the dtds entries for a value equal to the path and returns that
     * key. Because the values are distinct, HashMap iteration order cannot change the result. For
     * example, "dtds/4.01/loose.dtd" gives "HTML 4.01 Transitional", "NO DTD" gives the blank
     * name, and an unknown path gives null.
     */
    public static String getDisplayName(String dtdName) {
        String displayName = null;
        // A linear scan over the roughly thirty entries, done on each call, since no path-to-name
        // map is kept.
        for (String name : dtds.keySet()) {
            if (dtdName.equals(dtds.get(name))) {
                displayName = name;
                break;
            }
        }
        return displayName;
    }

    /**
     * Compares the raw string against the two about: values exactly. Unlike the map lookups there
     * is no case folding, so "ABOUT:LEGACY-COMPAT" is false. A null argument returns false,
     * because equals is called on the constant.
     */
    public static boolean isHTML5(String docType) {
        return (HTML_50_DOCTYPE.equals(docType) || HTML_51_DOCTYPE.equals(docType));
    }

    /**
     * Matches only the 5.1 value, exactly and case-sensitively, so "about:legacy-compat50" is true
     * for isHTML5 but false here.
     */
    public static boolean isHTML51(String docType) {
        return HTML_51_DOCTYPE.equals(docType);
    }
}
