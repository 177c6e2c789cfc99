/*
 * Turns a list of parsed document pieces and their validation problems into one HTML results page,
 * tallying errors and warnings by validator type and problem number along the way. format builds
 * the page head, then formatPieces writes the numbered source listing and fills the counters. Only
 * after that does addSummary insert the summary tables between the head and the listing, because
 * they need the final counts. After the footer, updateMainReport hands the page's totals and a
 * one-line summary to the main report, even when no page was built. The counters, the problem
 * number used for anchors and the formatted text are instance state shared by these steps, and
 * saveResults writes the text held from the last format call to a new file and then drops it.
 */
package com.evrirex.reports;

import com.evrirex.exceptions.ValidationException;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.CData;
import com.evrirex.sgml.Data;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.SupportedDTDs;
import com.evrirex.sgml.Tag;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.validations.SpellingValidation;
import com.evrirex.validations.problem.CoreProblem;
import com.evrirex.validations.problem.CssError;
import com.evrirex.validations.problem.CssWarning;
import com.evrirex.validations.problem.HtmlError;
import com.evrirex.validations.problem.HtmlWarning;
import com.evrirex.validations.problem.LinkError;
import com.evrirex.validations.problem.LinkWarning;
import com.evrirex.validations.problem.ParsingError;
import com.evrirex.validations.problem.ParsingWarning;
import com.evrirex.validations.problem.Section508Problem;
import com.evrirex.validations.problem.SpellingError;
import com.evrirex.validations.problem.ValidationProblem;
import com.evrirex.validations.problem.wai.WaiA2Error;
import com.evrirex.validations.problem.wai.WaiA2Warning;
import com.evrirex.validations.problem.wai.WaiAA2Error;
import com.evrirex.validations.problem.wai.WaiAA2Warning;
import com.evrirex.validations.problem.wai.WaiAAA2Error;
import com.evrirex.validations.problem.wai.WaiAAA2Warning;
import com.evrirex.validations.problem.wai.WaiAAAError;
import com.evrirex.validations.problem.wai.WaiAAAWarning;
import com.evrirex.validations.problem.wai.WaiAAError;
import com.evrirex.validations.problem.wai.WaiAAWarning;
import com.evrirex.validations.problem.wai.WaiAError;
import com.evrirex.validations.problem.wai.WaiAWarning;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * A fresh instance starts with problem number 1 and zero totals; format does not reset errorTotal,
 * warningsTotal or problemNumber, so a reused instance keeps adding to them.
 */
public class TagReport {

    /**
     * The number of characters to wrap HTML lines at.
     */
    private static final int WRAP_AMT = 110;
    /**
     * Padding for wrapped lines.
     */
    private static final String PADDING = "     ";
    /**
     * Padding for wrapped lines in explanations.
     */
    private static final String PADDING2 = "     ";
    /**
     * Padding for long explanations and suggestions.
     */
    private static final String PADDING3 = "         ";
    // Some constants
    private static final String UP_LINK = "<p><a href=\"#top\"><img src=\"../images/up.gif\" alt=\"\"/> top</a></p>\n</div>\n";
    /**
     * Prefix for script and stylesheet paths in the head, matching the '../images/' paths in the
     * other markup constants; all of them resolve only when the report file sits one folder below
     * the images folder.
     */
    private static final String PARENT_FOLDER = "../";
    /**
     * Blank image that takes the place of each of the two navigation arrows, so a second or later
     * message on the same piece lines up under the first.
     */
    private static final String NULL_IMAGE = "<span><img class=\"updown\" src=\"../images/null.gif\" alt=\"\"/></span>";
    private static final String DOUBLE_SPACE = "&nbsp;&nbsp;";
    private static final String WARNING_1 = " Warning: ";
    private static final String ERROR_1 = " Error: ";
    private static final String WARNINGS = " Warnings: ";
    private static final String ERRORS = " Errors: ";
    /**
     * Shown in the report itself, hence the '../' path; SUCCESS below goes into the main report
     * page and uses a path without it.
     */
    private static final String NO_PROBLEMS = "<p><span class=\"success\"><img src=\"../images/ln_validated.gif\" alt=\"Success: No problems found\"/></span></p>\n";
    private static final String SUCCESS = "<span class=\"success\"><img src=\"images/sn_validated.gif\" alt=\"Success: No problems found\"/></span>";
    /**
     * Separates the error text from the warning text in the main report summary.
     */
    private static final String BREAK_LINE = "<br/>\n";
    /**
     * Pattern that needs matching.
     */
    private static final Pattern SPAN_PATTERN = Pattern.compile("<span>");
    /**
     * Closes the paragraph opened by P0_LINK and, with its '</div>', the summary block opened by
     * SUMMARY_HEADER.
     */
    private static final String END_SPAN_P = "</span></p></div>\n";
    private static final String END_SPAN = "</span> ";
    /**
     * Targets anchor p1, the id given to the first problem piece when its anchor is written.
     */
    private static final String FIRST_PROBLEM = "<p><span class=\"strong\"><a href=\"#p1\"><img src=\"../images/down.gif\" alt=\"\"/> Go to first problem</a></span></p>";
    private static final String PAGE = "page";
    private static final String HTML_SUFFIX = ".html";
    private static final String TWO_SPACES = "  ";
    private static final String SPACE = " ";
    private static final char AMP = '&';
    private static final char SEMI = ';';
    private static final char SPC = ' ';
    private static final char LT = '<';
    private static final char GT = '>';
    /**
     * Replaces every bare '<span>' in wrapped text, so plain spans in marked text take the error
     * class.
     */
    private static final String SPAN_ERROR = "<span class='error'>";
    private static final String ENC_LT = "&lt;";
    /**
     * Opens the layout block; the '</div>' in UP_LINK, written after the listing, closes it.
     */
    private static final String PAGE_LAYOUT = "<h2><a id=\"layout\"></a><input type=\"image\" class=\"collToggle subPagelayout\" src=\"../images/contract.gif\" alt=\"Hide Page Layout\"/> Page Layout</h2>\n<div class=\"collBlock subPagelayout\">\n";
    private static final String HOVER = "<p>Display issue details:<input type=\"radio\" name=\"moreinfo\" id=\"hover\" value=\"hover\"";
    private static final String SHOW = "><label for=\"hover\">Hover</label><input type=\"radio\" name=\"moreinfo\" id=\"show\" value=\"show\"";
    private static final String HIDE_1 = "><label for=\"show\">Show all</label><input type=\"radio\" name=\"moreinfo\" id=\"hide\" value=\"hide\"";
    private static final String HIDE_2A = "><label for=\"hide\">Hide all</label>";
    /**
     * HIDE_2B to HIDE_2F build the short-report and hide-content checkboxes; a 'Col' suffix placed
     * after 'sub' turns class 'subShort' into 'subColShort', and likewise for 'Content'.
     */
    private static final String HIDE_2B = "\n<br/><label><input type=\"checkbox\" class=\"collToggle sub";
    private static final String HIDE_2C = "Short\"> Short report</label> <span class=\"collBlock sub";
    private static final String HIDE_2D = "Short\" style=\"display:initial\"><label><input type=\"checkbox\" class=\"collToggle sub";
    private static final String HIDE_2D1 = "Short\" style=\"display:initial\"></span>";
    private static final String HIDE_2E = "Content\"> Hide content</label></span>";
    private static final String HIDE_2F = "</p>";
    /**
     * Added right after the attributes of the radio button that matches the default details
     * option, which marks that button as preselected.
     */
    private static final String CHECKED = " checked=\"checked\"";
    private static final String LINE_NUMBERS = "<p>The line numbers refer to lines in the original source. Any with a line number of '0' are implicit tags added by Page Checker:</p>\n";
    private static final String NOTHING_TO_PROCESS = "<span class=\"strong\">Nothing to process</span>";
    private static final String DIV = "</div>\n";
    private static final String PRE = "<pre><code class='-tv-ignore:W860'>";
    /**
     * Together with NEXT_P and PREV_P this forms the per-problem anchor: problem k gets id 'p' + k
     * and links to 'p' + (k + 1) and 'p' + (k - 1).
     */
    private static final String PROBLEM_ANCHOR = "<span><a id=\"p", NEXT_P_LINK = "\"></a><a href=\"#p";
    private static final String NEXT_P = "\"><img class=\"updown\" src=\"../images/down.gif\" alt=\"next problem\"/></a>";
    private static final String HP_1 = "<a href=\"#p";
    private static final String PREV_P = "\"><img class=\"updown\" src=\"../images/up.gif\" alt=\"previous problem\"/></a>";
    private static final String SPAN_STRONG = "<span class=\"strong\">";
    private static final String END_TAG = "\">";
    private static final String A_END = "</a>";
    private static final String END_SPAN_N = "</span>\n";
    private static final String SPAN_CLASS = "<span class=\"";
    // Issue classes.
    private static final String PROBLEM = "problem";
    private static final String POSSIBLE = "possible";
    private static final String WARNING = "warning";
    /**
     * Followed by the final problem number and END_ANCHOR: with three problem pieces this yields
     * ids p0 and p4, the targets of the first piece's previous link and the last piece's next
     * link.
     */
    private static final String P0_LINK = "<p><span class=\"strong\"><a id=\"p0\"></a><a id=\"p";
    private static final String P_STRONG = "\n<p><span class=\"strong\">";
    private static final String BACK_TO_SUMMARY = "\"><img src=\"../images/left.gif\" alt=\"\"/> Back to website summary</a></span></p>\n";
    private static final String END_TABLE = "<tr><td class=\"nowrapl\"></td></tr></tbody></table>\n";
    private static final String XHTML_USED = "<tr><td class=\"nowrapl\">HTML used for this page:</td><td class=\"rhs\">";
    private static final String END_ROW = "</td></tr>\n";
    private static final String TOTAL_WARNINGS = "<tr><td class=\"nowrapl\"><input type=\"image\" class=\"collToggle subColWarn\" src=\"../images/expand.gif\" alt=\"Show Warnings Breakdown\"/> Total warnings found:</td><td class=\"rhs\">";
    private static final String TOTAL_ERRORS = "<tr><td class=\"nowrapl\"><input type=\"image\" class=\"collToggle subColError\" src=\"../images/expand.gif\" alt=\"Show Errors Breakdown\"/> Total errors found:</td><td class=\"rhs\">";
    private static final String PAGE_CHECKED = "<tr><td class=\"nowrapl\">Page checked:</td><td class=\"rhs\">";
    private static final String TABLE_TITLE = "<table title=\"Summary of results\"><tbody>";
    private static final String SUMMARY_HEADER = "<h2><a id=\"content\"></a><a id=\"summary\"></a><input type=\"image\" class=\"collToggle subSummary\" src=\"../images/contract.gif\" alt=\"Hide Summary Section\"/> Summary</h2>\n<div class=\"collBlock subSummary\">\n";
    /*
     * Validator types.
     */
    private static final String PARSING = " Parsing";
    private static final String HTML = " HTML";
    private static final String CSS = " CSS";
    private static final String SECTION508 = " Section 508";
    private static final String WAI1A = " WCAG 1.0 A";
    private static final String WAI1AA = " WCAG 1.0 AA";
    private static final String WAI1AAA = " WCAG 1.0 AAA";
    private static final String WAI2A = " WCAG 2.0 A";
    private static final String WAI2AA = " WCAG 2.0 AA";
    private static final String WAI2AAA = " WCAG 2.0 AAA";
    private static final String SPELL_CHECK = " Spell Check";
    private static final String LINK_PROBS = " Link";
    /**
     * Logged together with the number of a problem that has a long message but matches none of the
     * known problem classes.
     */
    private static final String NOT_ASSIGNED_TO_COUNT = " not assigned to count";
    private static final String EMPTY_STRING = "";
    /**
     * Special encoded '&gt;'.
     */
    private static final String ENC_GT = "&gt;";
    /**
     * '&gt;\n'.
     */
    private static final String GT_N = "&gt;\n";
    /**
     * Preformatted end.
     */
    private static final String PRE_END = "</code></pre>\n";
    private static final String END_ANCHOR = "\"></a>";
    private static final String END_SPAN_SPAN = "</span></span></span>";
    private static final String HOVER_PARENT = "<span class=\"hoverparent\">";
    private static final String HOVER_BLOCK = "<span class=\"hoverblock\">";
    /**
     * Each breakdown row sits in a collapsible block tied to the expand toggle in TOTAL_WARNINGS
     * or TOTAL_ERRORS.
     */
    private static final String COLLAPSIBLE_WARNS = "<tr class=\"collBlock subColWarn\"><td class=\"nowrap\">";
    private static final String COLLAPSIBLE_ERRORS = "<tr class=\"collBlock subColError\"><td class=\"nowrap\">";
    /**
     * Indicates the start of the Short report if there is no data issue.
     */
    private static final String START_NO_DATA_ISSUE_1 = "<span class=\"collBlock sub";
    /**
     * An issue-free Data piece is wrapped in two spans, an outer one tied to the short-report
     * toggle and an inner one tied to the hide-content toggle; END_NO_DATA_ISSUE closes both.
     */
    private static final String START_NO_DATA_ISSUE_2 = "Short\"><span class=\"collBlock sub";
    private static final String START_NO_DATA_ISSUE_3 = "Content\">";
    /**
     * Opens one span around a run of issue-free non-Data pieces; END_NO_ISSUE closes it when a
     * problem piece arrives or the listing ends.
     */
    private static final String START_NO_ISSUE_1 = "<span class=\"collBlock sub";
    private static final String START_NO_ISSUE_2 = "Short\">";
    private static final String END_NO_ISSUE = "</span>";
    private static final String END_NO_DATA_ISSUE = "</span></span>";
    /**
     * Inserted between 'sub' and 'Short' or 'Content' in class names when a short report is
     * requested or content is not to be shown.
     */
    private static final String COLLAPSED = "Col";
    /**
     * Used by addSummary to link each problem number into its reference page: LINK,
     * REFERENCE_SITE, the page name, '#', the number and END_REF_TAG.
     */
    static final String LINK = "<a href=\"";
    /**
     * Each breakdown entry ends with CLOSE_BRACKET, and the last ', ' is cut off with setLength
     * after the loop.
     */
    static final String CLOSE_BRACKET = "), ";
    static final String CLOSE_BRACKET_TAG = "):</td><td class=\"rhs\">";
    static final String OPEN_BRACKET = " (";
    static final String END_REF_TAG = "\" target=\"ref\">";
    /**
     * The install folder.
     */
    static String INSTALL_FOLDER;
    /**
     * The install folder of reference files.
     */
    static String REFERENCE_SITE;
    /**
     * Maps each validator type label to its reference help page; the three WCAG 1.0 levels share
     * one page and the three WCAG 2.0 levels another, and the problem number is added as the
     * fragment.
     */
    static Map<String, String> reference = new HashMap<String, String>();

    static {
        reference.put(PARSING, "parsing.html");
        reference.put(HTML, "xhtml.html");
        reference.put(CSS, "css.html");
        reference.put(SECTION508, "section508.html");
        reference.put(WAI1A, "wai1.html");
        reference.put(WAI1AA, "wai1.html");
        reference.put(WAI1AAA, "wai1.html");
        reference.put(WAI2A, "wai2.html");
        reference.put(WAI2AA, "wai2.html");
        reference.put(WAI2AAA, "wai2.html");
        reference.put(SPELL_CHECK, "spelling.html");
        reference.put(LINK_PROBS, "links.html");

        try {
            // Built once when the class loads; if the URL cannot be formed the exception is
            // ignored and INSTALL_FOLDER stays null.
            INSTALL_FOLDER = FileUtils.getAbsoluteInstallFolder().toURI().toURL().toString();
        }
        catch (MalformedURLException e) {
        }
        // Every reference link in the summary breakdowns is built from this base.
        REFERENCE_SITE = INSTALL_FOLDER + "help/reference/";
    }
    /**
     * The errors found. Key: Problem type, Key: ProblemID (occurrences).
     */
    private Map<String, Map<String, Integer>> errors = new LinkedHashMap<String, Map<String, Integer>>();
    /**
     * The error totals. Key: Problem type (occurrences).
     */
    private Map<String, Integer> errorTotals = new HashMap<String, Integer>();
    /**
     * The warnings found. Key: Problem type, Key: ProblemID (occurrences).
     */
    private Map<String, Map<String, Integer>> warnings = new LinkedHashMap<String, Map<String, Integer>>();
    /**
     * The warning totals. Key: Problem type (occurrences).
     */
    private Map<String, Integer> warningTotals = new HashMap<String, Integer>();
    /**
     * The total number of errors found.
     */
    private int errorTotal = 0;
    /**
     * The total number of warnings found.
     */
    private int warningsTotal = 0;
    /**
     * The problem number.
     */
    private int problemNumber = 1;
    /**
     * The formatted report.
     */
    private String formatted;
    /**
     * The file to save results to.
     */
    private File saveFile;
    /**
     * The Real Doc Type.
     */
    private String realDocType;

    /**
     * Format the report page.
     *
     * @param pieces The list of pieces
     * @param page The page label.
     * @param linksTested The number of links tested.
     * @throws ValidationException If there is a problem
     */
    public String format(List<Piece> pieces, String page, MainReportPage mainReportPage,
            CommandLineParser cl, int linksTested, String docType, boolean isXml, boolean isPolyglot,
            long stopAfterCount, long problemPagesCount) throws ValidationException {
        // This runs before the '<', '>' and '"' replacements below, so the entities those add are
        // not passed through it.
        page = EntityEncoder.AMP_PATTERN.matcher(page).replaceAll("&amp;");
        // Only labels without spaces are treated as URIs; the three-argument URI constructor
        // quotes any illegal characters in the rebuilt string, and a label that fails to parse is
        // kept as it is.
        if (!page.contains(SPACE)) {
            try {
                URI u = new URI(page);
                page = new URI(u.getScheme(), u.getSchemeSpecificPart(), u.getFragment()).toString();
            }
            catch (URISyntaxException e) {
            }
        }
        // The label is later placed both in an href attribute and as link text, so these three
        // characters are escaped.
        page = page.replace("<", ENC_LT).replace(">", ENC_GT).replace("\"", "&quot;");
        if (docType != null) {
            // Left untouched when docType is null, so a value from an earlier call may remain; it
            // is cleared again once the summary has been built.
            realDocType = SupportedDTDs.getDTDNameFromDocType(docType, isXml, isPolyglot);
        }
        // A page is built only when some piece has a positive problem count or success pages are
        // requested; otherwise formatted keeps whatever it held before, null for a new instance,
        // and that is what gets returned.
        if (somethingToDo(pieces) || cl.isShowSuccess()) {
            StringBuilder output = new StringBuilder();
            // Setup
            output.append("<!DOCTYPE html>\n" + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en-GB\" lang=\"en-GB\">\n" + "<head>\n"
                    + "\t<meta charset=\"UTF-8\" />\n"
                    + "\t<link rel=\"shortcut icon\" href=\"https://www.pagechecker.example/favicon.ico\" type=\"image/x-icon\" />\n"
                    + "\t<title>Page Checker Results</title>\n"
                    + "\t<meta name=\"author\" content=\"Page Checker\" />\n" + "\t<script type=\"text/javascript\" src=\"").append(PARENT_FOLDER);
            output.append("images/jquery.js\"></script>\n" + "\t<script type=\"text/javascript\" src=\"").append(PARENT_FOLDER);
            output.append("images/jquery-ui.min.js\"></script>\n" + "\t<script type=\"text/javascript\" src=\"").append(PARENT_FOLDER);
            output.append("images/tv.js\"></script>\n" + "\t<link rel=\"stylesheet\" href=\"").append(PARENT_FOLDER);
            output.append("images/jquery-ui.min.css\" />\n" + "\t<link rel=\"stylesheet\" href=\"").append(PARENT_FOLDER);
            output.append("images/jquery-ui.theme.min.css\" />\n" + "\t<link rel=\"stylesheet\" href=\"").append(PARENT_FOLDER);
            output.append("images/mainstyle.css\" />\n" + "</head>\n" + "<!--[if lt IE 9 ]> <body class=\"ie\"> <![endif]-->\n"
                    + "<!--[if IE 9 ]> <body class=\"ie\"> <![endif]-->\n" + "<!--[if (gt IE 9)|!(IE)]><!--> <body> <!--<![endif]-->\n" + "<div id=\"alert\"></div>\n"
                    + "<div class=\"main\" id=\"top\"><div id=\"skip\"><a href=\"#content\">Skip navigation</a></div>\n" + "<div class=\"pagehead\">\n" + "<h1><a href=\"https://www.pagechecker.example/index.html\"><img src=\"").append(PARENT_FOLDER);
            output.append("images/tvheader2.gif\" alt=\"Page Checker\"/></a>\n" + "<br/>HTML5 / XHTML / WCAG / Section 508 / CSS / Links / Spelling</h1></div>"
                    + "<div class=\"topnavbar\"><map id=\"navbar\" name=\"navbar\" title=\"Navigation Bar\"><p>" + "<a href=\"");
            // Extension users get hosted help links; otherwise Help and Reference point into the
            // local install folder.
            if (cl.isExtension()) {
                output.append("https://www.pagechecker.example/support/extension.html\">Help</a> | <a href=\"https://www.pagechecker.example/index.html\">Website</a> | <a href=\"https://www.pagechecker.example/validator/FeedbackForm\">Feedback</a></p></map></div>");
            }
            else {
                output.append(INSTALL_FOLDER).append("help/help.html\">Help</a> | <a href=\"").
                        append(INSTALL_FOLDER).append("help/reference/index.html\">Reference</a> | <a href=\"https://www.pagechecker.example/index.html\">Website</a> | <a href=\"https://www.pagechecker.example/validator/FeedbackForm\">Feedback</a></p></map></div>");
            }
            // The summary depends on totals that exist only after formatPieces, so this header end
            // is kept as the offset where addSummary inserts it.
            int headerLength = output.length();
            boolean isContent = formatPieces(output, pieces, cl,
                    cl.isShortReport(), !cl.isShortestReport(), cl.isUS508(), stopAfterCount);
            // Summary and page layout
            addSummary(mainReportPage, output, headerLength,
                    mainReportPage.getSummaryPage(), page, cl, isContent);
            realDocType = null;
            // Footer
            output.append("<div class=\"footer\">\n" + "<p class=\"footer\">Copyright 2005-2016 Page Checker.\n" + "All rights reserved.</p>\n" + "</div>\n").append(DIV).append("</body>\n" + "</html>");
            formatted = output.toString();
        }
        // Runs even when no page was built, so the main report always receives this page's totals.
        updateMainReport(page, mainReportPage);
        return formatted;
    }

    /**
     * Update the main report details.
     *
     * @param page The page label
     * @param mainReportPage The main report
     */
    private void updateMainReport(String page, MainReportPage mainReportPage) {
        StringBuilder summary = new StringBuilder();
        // Errors come first and warnings follow after a line break; with neither, the success
        // badge is used. For example, 2 errors and 1 warning give the error text, '<br/>', then
        // the warning text.
        if (errorTotal != 0) {
            summary.append(buildTotalErrorsString());
            if (warningsTotal != 0) {
                summary.append(BREAK_LINE).append(buildTotalWarningsString());
            }
        }
        else {
            if (warningsTotal != 0) {
                summary.append(buildTotalWarningsString());
            }
            else {
                summary.append(SUCCESS);
            }
        }
        // The third argument is the combined count of errors and warnings.
        mainReportPage.setPageDetails(page, summary.toString(), errorTotal + warningsTotal);
    }

    /**
     * Add the page layout details.
     *
     * @param mainReportPage The main report
     * @param output The StringBuilder for writing the output string
     * @param headerLength The length of the report header
     * @param summaryLink The link to the main report page
     * @param page The page label
     * @param cl The command line parser
     * @param isContent Indicates if there is any content to be hidden
     */
    private void addSummary(MainReportPage mainReportPage, StringBuilder output,
            int headerLength, String summaryLink, String page, CommandLineParser cl,
            boolean isContent) {
        // Every block is inserted at the same offset, so each insert lands before the one made
        // just before it; the blocks are therefore added in reverse of their reading order, ending
        // with the back link that reads first. The first-problem link is added only when at least
        // one problem was counted.
        if ((errorTotal + warningsTotal) > 0) {
            output.insert(headerLength, FIRST_PROBLEM);
        }
        output.insert(headerLength, LINE_NUMBERS);
        // With no problems counted, the display controls are left out.
        if ((errorTotal + warningsTotal) > 0) {
            String shortReportStatus = cl.isShortReport() ? COLLAPSED : "";
            String showContentStatus = cl.isShowContent() ? "" : COLLAPSED;
            String hide = HIDE_2A;
            // The shortest report lists no issue-free pieces, so the checkboxes that collapse them
            // are left out.
            if (!cl.isShortestReport()) {
                hide += HIDE_2B + shortReportStatus + HIDE_2C
                        + shortReportStatus;
                // The hide-content checkbox appears only when formatPieces wrote some issue-free
                // Data piece; otherwise an empty span with the same class is written.
                hide += (isContent ? (HIDE_2D + showContentStatus + HIDE_2E) : HIDE_2D1);
            }
            hide += HIDE_2F;
            String moreInfoText = EMPTY_STRING;
            String detailsDefault = cl.getDetailsDefault();
            // If the default matches none of the three options, moreInfoText stays empty and no
            // controls are written.
            if (detailsDefault.equals(CommandLineParser.getDetailsOptions()[0])) {
                // Hover
                moreInfoText += HOVER + CHECKED + SHOW + HIDE_1 + hide;
            }
            else if (detailsDefault.equals(CommandLineParser.getDetailsOptions()[1])) {
                // Show all
                moreInfoText += HOVER + SHOW + CHECKED + HIDE_1 + hide;
            }
            else if (detailsDefault.equals(CommandLineParser.getDetailsOptions()[2])) {
                // Hide all
                moreInfoText += HOVER + SHOW + HIDE_1 + CHECKED + hide;
            }
            output.insert(headerLength, moreInfoText);
        }
        output.insert(headerLength, PAGE_LAYOUT);
        output.insert(headerLength, END_SPAN_P);
        // problemNumber is now one past the last problem anchor written, so this anchor receives
        // the last problem's next link.
        output.insert(headerLength, P0_LINK + problemNumber + END_ANCHOR);
        if ((errorTotal + warningsTotal) == 0) {
            output.insert(headerLength, NO_PROBLEMS);
        }
        output.insert(headerLength, END_TABLE);
        // The HTML row appears only when format derived a doc type name.
        if (realDocType != null) {
            output.insert(headerLength, XHTML_USED + realDocType + END_ROW);
        }
        if (warningsTotal != 0) {
            StringBuilder warningsRows = new StringBuilder();
            for (String warningType : warnings.keySet()) {
                // Types with a zero total get no row; the insertion order from initialiseCountMaps
                // fixes the row order.
                if (warningTotals.get(warningType) > 0) {
                    warningsRows.append(COLLAPSIBLE_WARNS).append(warningType).
                            append(OPEN_BRACKET);
                    warningsRows.append(warningTotals.get(warningType)).
                            append(CLOSE_BRACKET_TAG);
                    Map<String, Integer> countMap = warnings.get(warningType);
                    String referencePage = reference.get(warningType);
                    // Each entry reads as a linked problem number followed by its count, for
                    // example 'X1 (2), X2 (1)' for a type total of 3.
                    for (String probNumber : countMap.keySet()) {
                        warningsRows.append(LINK).append(REFERENCE_SITE).
                                append(referencePage).append('#').append(probNumber).
                                append(END_REF_TAG);
                        warningsRows.append(probNumber).append(A_END).
                                append(OPEN_BRACKET).
                                append(countMap.get(probNumber)).
                                append(CLOSE_BRACKET);
                    }
                    // Removes the ', ' left by the last entry; a type with a positive total has at
                    // least one entry, since each increment adds to both the total and the
                    // per-number count.
                    warningsRows.setLength(warningsRows.length() - 2);
                    warningsRows.append(END_ROW);
                }
            }
            output.insert(headerLength, warningsRows);
            // Inserted after the rows so that the total row reads above them.
            output.insert(headerLength, TOTAL_WARNINGS + warningsTotal + END_ROW);
        }
        // Same layout as the warnings block; because it is inserted afterwards, the error rows
        // read above the warning rows.
        if (errorTotal != 0) {
            StringBuilder errorsRows = new StringBuilder();
            for (String errorType : errors.keySet()) {
                if (errorTotals.get(errorType) > 0) {
                    errorsRows.append(COLLAPSIBLE_ERRORS).append(errorType).
                            append(OPEN_BRACKET);
                    errorsRows.append(errorTotals.get(errorType)).
                            append(CLOSE_BRACKET_TAG);
                    String referencePage = reference.get(errorType);
                    Map<String, Integer> countMap = errors.get(errorType);
                    for (String probNumber : countMap.keySet()) {
                        errorsRows.append(LINK).append(REFERENCE_SITE).append(referencePage).
                                append('#').append(probNumber).append(END_REF_TAG);
                        errorsRows.append(probNumber).append(A_END).append(OPEN_BRACKET).
                                append(countMap.get(probNumber)).append(CLOSE_BRACKET);
                    }
                    errorsRows.setLength(errorsRows.length() - 2);
                    errorsRows.append(END_ROW);
                }
            }
            output.insert(headerLength, errorsRows);
            output.insert(headerLength, TOTAL_ERRORS + errorTotal + END_ROW);
        }
        output.insert(headerLength, END_ROW);
        // An uploaded page has no address, so its label is shown without a link.
        String pageLink = "Uploaded Page".equals(page) ? page
                : LINK + page + END_TAG + page + A_END;
        output.insert(headerLength, pageLink);
        output.insert(headerLength, PAGE_CHECKED);
        output.insert(headerLength, TABLE_TITLE);
        if (mainReportPage.isNoHtmlValidation()) {
            output.insert(headerLength, "<p><span class=\"strong\">Note: Invalid HTML is an" +
                    " Accessibility failure, and no HTML validation was selected.</span></p>\n");
        }
        if (cl.getOption().isFree()) {
            output.insert(headerLength, "<p>Upgrade to <a href=\"https://www.pagechecker.example/tools/protool.html\">" +
                    "Page Checker Pro</a> to validate an entire site in one go</p>\n");
        }
        output.insert(headerLength, SUMMARY_HEADER);
        // Inserted last, so the link back to the site summary is the first thing after the header.
        output.insert(headerLength, "\n<p><span class=\"strong\"><a href=\"" + summaryLink + BACK_TO_SUMMARY);
    }

    /**
     * Builds the main-report warning text and is called only when warningsTotal is non-zero. With
     * 2 HTML and 1 CSS warnings it gives '&nbsp;&nbsp;3 Warnings:  HTML (2),  CSS (1)', the double
     * space coming from the leading space in each type label.
     */
    private String buildTotalWarningsString() {
        StringBuilder totalWarningsMessage = new StringBuilder();
        totalWarningsMessage.append(DOUBLE_SPACE).append(warningsTotal).
                append((warningsTotal == 1) ? WARNING_1 : WARNINGS);
        for (String warningType : warnings.keySet()) {
            if (warningTotals.get(warningType) > 0) {
                totalWarningsMessage.append(warningType).append(OPEN_BRACKET);
                totalWarningsMessage.append(warningTotals.get(warningType)).
                        append(CLOSE_BRACKET);
            }
        }
        // Cuts the ', ' left after the last type.
        totalWarningsMessage.setLength(totalWarningsMessage.length() - 2);
        return totalWarningsMessage.toString();
    }

    /**
     * Same shape as the warning text; exactly one error selects the singular ' Error: '.
     */
    private String buildTotalErrorsString() {
        StringBuilder totalErrorsMessage = new StringBuilder();
        totalErrorsMessage.append(DOUBLE_SPACE).append(errorTotal).
                append((errorTotal == 1) ? ERROR_1 : ERRORS);
        for (String errorType : errors.keySet()) {
            if (errorTotals.get(errorType) > 0) {
                totalErrorsMessage.append(errorType).append(OPEN_BRACKET);
                totalErrorsMessage.append(errorTotals.get(errorType)).
                        append(CLOSE_BRACKET);
            }
        }
        totalErrorsMessage.setLength(totalErrorsMessage.length() - 2);
        return totalErrorsMessage.toString();
    }

    /**
     * True as soon as any piece has a positive count in any slot of its problem counts; false for
     * an empty list.
     */
    private boolean somethingToDo(List<Piece> pieces) {
        for (Piece piece : pieces) {
            for (int problemCount : piece.getProblemCounts()) {
                if (problemCount > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the source listing inside PRE and fills the count maps and totals as it goes. Returns
     * true only when an issue-free Data piece was written in the long report, which tells
     * addSummary to offer the hide-content checkbox.
     */
    private boolean formatPieces(StringBuilder output, List<Piece> pieces,
            CommandLineParser cl, boolean shortReport, boolean longReport,
            boolean section508, long stopAfterCount) throws ValidationException {
        // Document pieces
        boolean isContent = false;
        // An empty list writes only a note, and the count maps are left as they were.
        if (pieces.size() == 0) {
            output.append(NOTHING_TO_PROCESS);
        }
        else {
            EntityEncoder ee = new EntityEncoder();
            ee.addBasics();
            // The per-type maps are reset on each call that has pieces, while errorTotal,
            // warningsTotal and problemNumber carry on from earlier calls.
            initialiseCountMaps(errors, errorTotals, warnings, warningTotals);
            output.append(PRE);
            int indentLevel = 0;
            String shortReportStatus = shortReport ? COLLAPSED : "";
            String showContentStatus = cl.isShowContent() ? "" : COLLAPSED;
            boolean noIssue = false;
            for (Piece piece : pieces) {
                List<Integer> problemCounts = piece.getProblemCounts();
                // Slots 0 and 1 are both counted as errors and slot 2 as warnings; these totals
                // come from the piece, not from the per-type tallies made below.
                int errorCount = problemCounts.get(0) + problemCounts.get(1);
                int warningCount = problemCounts.get(2);
                // Once the running total reaches stopAfterCount, later pieces are treated as
                // issue-free, and a limit of 0 turns this off. The check is made before adding, so
                // the last counted piece can pass the limit: limit 5, total 4 and a piece with 3
                // give 7.
                if (stopAfterCount > 0 && (errorTotal + warningsTotal) >= stopAfterCount) {
                    errorCount = 0;
                    warningCount = 0;
                }
                // Update totals
                errorTotal += errorCount;
                warningsTotal += warningCount;
                // Issue-free implicit pieces are skipped unless FINE logging is on. An implicit
                // start tag is skipped before it can raise the indent, but an implicit end tag of
                // a shown start tag must still lower it, or everything after would stay one level
                // too deep.
                if (errorCount == 0 && warningCount == 0 &&
                        !GeneralUtils.LOGGER.isLoggable(Level.FINE) && piece.isVirtual()) {
                    // Implicit tag so don't show unless we are debugging
                    if (piece instanceof Tag && longReport && piece.isEndTag() &&
                            piece.hasMatchingTag() && !piece.getMatchingTag().
                            isVirtual() && --indentLevel < 0) {
                        indentLevel = 0;
                    }
                    continue;
                }
                // End tags with a matching start tag reduce the indent
                boolean endTag = piece.isEndTag();
                boolean matchingTag = piece.hasMatchingTag();
                // End tags step back before they are written so they line up with their start tag;
                // the level never goes below 0.
                if (longReport && endTag && matchingTag && --indentLevel < 0) {
                    indentLevel = 0;
                }
                if (errorCount > 0 || warningCount > 0) {
                    // Closes the span around the preceding run of issue-free pieces before a
                    // problem piece is written.
                    if (noIssue) {
                        output.append(END_NO_ISSUE);
                        noIssue = false;
                    }
                    output.append(formatNumber(piece.getLineNumber()));
                    ValidationProblem[] messages = piece.getMessages();
                    boolean firstMessage = true;
                    // The first message carries the numbered anchor and the navigation arrows;
                    // later ones are indented and get two blank images in their place.
                    for (ValidationProblem message : messages) {
                        if (firstMessage) {
                            firstMessage = false;
                            // On first use this gives the piece id p1 and a next link to p2, while
                            // problemNumber - 2 gives a previous link to p0, the anchor placed in
                            // the summary.
                            output.append(PROBLEM_ANCHOR).append(problemNumber++).append(NEXT_P_LINK).append(problemNumber).append(NEXT_P);
                            output.append("<a href=\"#p").append(problemNumber - 2).append(PREV_P);
                        }
                        else {
                            output.append(PADDING);
                            output.append(NULL_IMAGE).append(NULL_IMAGE);
                        }
                        output.append(HOVER_PARENT);
                        output.append(SPAN_STRONG);
                        CoreProblem coreProblem = message.getCoreProblem();
                        String probNumber = coreProblem.getProblemNumber();
                        // Problems with a long message are tallied by class, and the first
                        // matching test wins. An accessibility problem goes to Section 508 only
                        // when section508 is set and the problem is also a Section508Problem.
                        if (coreProblem.hasLongMessage()) {
                            if (coreProblem instanceof ParsingError) {
                                incrementErrorCounts(PARSING, probNumber);
                            }
                            else if (coreProblem instanceof SpellingError) {
                                incrementErrorCounts(SPELL_CHECK, probNumber);
                            }
                            else if (coreProblem instanceof CssError) {
                                incrementErrorCounts(CSS, probNumber);
                            }
                            else if (coreProblem instanceof LinkError) {
                                incrementErrorCounts(LINK_PROBS, probNumber);
                            }
                            else if (coreProblem instanceof HtmlError) {
                                incrementErrorCounts(HTML, probNumber);
                            }
                            else if (coreProblem instanceof WaiAError) {
                                if (section508 && coreProblem instanceof Section508Problem) {
                                    incrementErrorCounts(SECTION508, probNumber);
                                }
                                else {
                                    incrementErrorCounts(WAI1A, probNumber);
                                }
                            }
                            else if (coreProblem instanceof WaiA2Error) {
                                incrementErrorCounts(WAI2A, probNumber);
                            }
                            else if (coreProblem instanceof WaiAAError) {
                                if (section508 && coreProblem instanceof Section508Problem) {
                                    incrementErrorCounts(SECTION508, probNumber);
                                }
                                else {
                                    incrementErrorCounts(WAI1AA, probNumber);
                                }
                            }
                            else if (coreProblem instanceof WaiAA2Error) {
                                incrementErrorCounts(WAI2AA, probNumber);
                            }
                            else if (coreProblem instanceof WaiAAAError) {
                                incrementErrorCounts(WAI1AAA, probNumber);
                            }
                            else if (coreProblem instanceof WaiAAA2Error) {
                                incrementErrorCounts(WAI2AAA, probNumber);
                            }
                            else if (coreProblem instanceof ParsingWarning) {
                                incrementWarnCounts(PARSING, probNumber);
                            }
                            else if (coreProblem instanceof CssWarning) {
                                incrementWarnCounts(CSS, probNumber);
                            }
                            else if (coreProblem instanceof LinkWarning) {
                                incrementWarnCounts(LINK_PROBS, probNumber);
                            }
                            else if (coreProblem instanceof HtmlWarning) {
                                incrementWarnCounts(HTML, probNumber);
                            }
                            else if (coreProblem instanceof WaiAWarning) {
                                if (section508 && coreProblem instanceof Section508Problem) {
                                    incrementWarnCounts(SECTION508, probNumber);
                                }
                                else {
                                    incrementWarnCounts(WAI1A, probNumber);
                                }
                            }
                            else if (coreProblem instanceof WaiAAWarning) {
                                incrementWarnCounts(WAI1AA, probNumber);
                            }
                            else if (coreProblem instanceof WaiAAAWarning) {
                                if (section508 && coreProblem instanceof Section508Problem) {
                                    incrementWarnCounts(SECTION508, probNumber);
                                }
                                else {
                                    incrementWarnCounts(WAI1AAA, probNumber);
                                }
                            }
                            else if (coreProblem instanceof WaiA2Warning) {
                                incrementWarnCounts(WAI2A, probNumber);
                            }
                            else if (coreProblem instanceof WaiAA2Warning) {
                                incrementWarnCounts(WAI2AA, probNumber);
                            }
                            else if (coreProblem instanceof WaiAAA2Warning) {
                                incrementWarnCounts(WAI2AAA, probNumber);
                            }
                            else {
                                // Such a problem is still shown and still counted in errorTotal or
                                // warningsTotal, but it appears in no per-type breakdown.
                                GeneralUtils.LOGGER.info(probNumber + NOT_ASSIGNED_TO_COUNT);
                            }
                        }
                        else {
                            // Problems without a long message are counted as link problems.
                            if (probNumber.charAt(0) == 'E' || probNumber.charAt(0) == 'P') {
                                incrementErrorCounts(LINK_PROBS, probNumber);
                            }
                            else {
                                incrementWarnCounts(LINK_PROBS, probNumber);
                            }
                        }
                        output.append(probNumber).append(' ');
                        String issueClass = POSSIBLE;
                        // Level 0 maps to 'problem', level 2 to 'warning' and any other level to
                        // 'possible'.
                        switch (coreProblem.getProblemLevel()) {
                            case 0:
                                issueClass = PROBLEM;
                                break;
                            case 2:
                                issueClass = WARNING;
                                break;
                        }
                        String shortMessage = message.getShortMessage();
                        // A long spelling message is passed width 0, which wrapLines treats as no
                        // wrapping, so it stays on one line; other messages wrap at 110 minus the
                        // 9-character PADDING3, that is 101.
                        if (ValidationProblem.SPELL_CHECK.equals(coreProblem) &&
                                shortMessage.length() > "Spelling mistakes: ".length()) {
                            output.append(wrapLines(shortMessage, EMPTY_STRING,
                                    "              ", 0, false, issueClass)).
                                    append(END_SPAN_N);
                        }
                        else {
                            output.append(wrapLines(shortMessage, EMPTY_STRING,
                                    "              ", WRAP_AMT - PADDING3.length(), false,
                                    issueClass)).append(END_SPAN_N);
                        }
                        // Problems without a long message get no hover block.
                        if (coreProblem.hasLongMessage()) {
                            output.append(HOVER_BLOCK).append(coreProblem.getLongMessage()).
                                    append(END_SPAN_SPAN);
                        }
                    }
                    String indent = indent(indentLevel);
                    // Tags and CData are indented one PADDING deeper than their nesting level, and
                    // their text is written between an added '&lt;' and '&gt;'.
                    if (piece instanceof Tag || piece instanceof CData) {
                        indent += PADDING;
                        int malformed = piece.getMalformed();
                        // malformed values 3 and 5 suppress the leading "&lt;". Values 2 and 4
                        // suppress the closing "&gt;" appended on the next line.
                        boolean addStartTag = !(malformed == ValidationProblem.MISSING_START || malformed == ValidationProblem.EXTRA_END);
                        output.append(wrapLines(SpellingValidation.format(ee.encode(piece.getMarkedText())), indent, indent, WRAP_AMT, addStartTag, EMPTY_STRING));
                        output.append((malformed == ValidationProblem.MISSING_END || malformed == ValidationProblem.EXTRA_START) ? EMPTY_STRING : ENC_GT);
                    }
                    else if (piece instanceof Data) {
                        // Data text uses a fixed six-space indent whatever the nesting level, and
                        // wraps one column earlier, at 109.
                        indent = "      ";
                        output.append(wrapLines(SpellingValidation.format(ee.encode(piece.getMarkedText())), indent, indent, WRAP_AMT - 1, false, EMPTY_STRING));
                    }
                    else {
                        indent += PADDING;
                        output.append(wrapLines(ee.encode(piece.getMarkedText()), indent, indent, WRAP_AMT, false, EMPTY_STRING));
                    }
                    output.append(END_SPAN_N);
                    // In the shortest report a blank line separates problem pieces, since nothing
                    // else is written between them.
                    if (!longReport) {
                        output.append('\n');
                    }
                }
                else if (longReport) {
                    // No errors
                    if (piece instanceof Data) {
                        // Each issue-free Data piece opens its own pair of spans, which are closed
                        // right after its text.
                        output.append(START_NO_DATA_ISSUE_1).append(shortReportStatus);
                        output.append(START_NO_DATA_ISSUE_2).append(showContentStatus);
                        output.append(START_NO_DATA_ISSUE_3);
                        isContent = true;
                    }
                    else if (!noIssue) {
                        output.append(START_NO_ISSUE_1).append(shortReportStatus);
                        output.append(START_NO_ISSUE_2);
                        noIssue = true;
                    }
                    output.append(formatNumber(piece.getLineNumber()));
                    String indent = indent(indentLevel);
                    // Issue-free pieces use getText rather than the marked text, and wrapped lines
                    // after the first gain an extra PADDING. The width shrinks by the indent, so
                    // deep nesting still fits in 110 columns.
                    if (piece instanceof Tag) {
                        output.append(wrapLines(ee.encode(piece.getText()), indent,
                                indent + PADDING, WRAP_AMT - indent.length(), true, EMPTY_STRING));
                        output.append(GT_N);
                    }
                    else if (piece instanceof CData) {
                        output.append(wrapLines(ee.encode(piece.getText()), indent,
                                indent + PADDING, WRAP_AMT - indent.length(), true, EMPTY_STRING));
                        output.append(GT_N);
                        output.append('\n').append(END_NO_DATA_ISSUE);
                    }
                    else {
                        output.append(wrapLines(ee.encode(piece.getText()), indent,
                                indent + PADDING, WRAP_AMT - indent.length(), false, EMPTY_STRING));
                        output.append('\n');
                        if (piece instanceof Data) {
                            output.append(END_NO_DATA_ISSUE);
                        }
                    }
                }
                // Start tags with a matching end tag increase the indent
                if (longReport && !endTag && matchingTag) {
                    // A start tag with a matching end tag raises the level after it is written, so
                    // its children are indented by two more spaces.
                    ++indentLevel;
                }
            }
            // Closes a run that is still open because the last pieces were issue-free.
            if (noIssue) {
                output.append(END_NO_ISSUE);
            }
            output.append(PRE_END);
            // UP_LINK also closes the layout block opened by PAGE_LAYOUT.
            output.append(UP_LINK);
        }
        return isContent;
    }

    /**
     * Resets the error and warning maps to zero.
     *
     * @param errors A Map holding all the errors
     * @param errorTotals A Map holding all the error totals
     * @param warnings A Map holding all the warnings
     * @param warningTotals A Map holding all the warning totals
     */
    public static void initialiseCountMaps(
            Map<String, Map<String, Integer>> errors,
            Map<String, Integer> errorTotals,
            Map<String, Map<String, Integer>> warnings,
            Map<String, Integer> warningTotals) {
        // Initialise
        errors.put(PARSING, new TreeMap<String, Integer>());
        // put replaces any earlier map with an empty one, and a LinkedHashMap keeps a replaced key
        // in its first position, so the first call fixes the summary order. TreeMap keeps problem
        // numbers in string order, where 'X10' comes before 'X9'.
        errorTotals.put(PARSING, 0);
        errors.put(SPELL_CHECK, new TreeMap<String, Integer>());
        errorTotals.put(SPELL_CHECK, 0);
        errors.put(LINK_PROBS, new TreeMap<String, Integer>());
        errorTotals.put(LINK_PROBS, 0);
        errors.put(HTML, new TreeMap<String, Integer>());
        errorTotals.put(HTML, 0);
        errors.put(CSS, new TreeMap<String, Integer>());
        errorTotals.put(CSS, 0);
        errors.put(SECTION508, new TreeMap<String, Integer>());
        errorTotals.put(SECTION508, 0);
        errors.put(WAI1A, new TreeMap<String, Integer>());
        errorTotals.put(WAI1A, 0);
        errors.put(WAI1AA, new TreeMap<String, Integer>());
        errorTotals.put(WAI1AA, 0);
        errors.put(WAI1AAA, new TreeMap<String, Integer>());
        errorTotals.put(WAI1AAA, 0);
        errors.put(WAI2A, new TreeMap<String, Integer>());
        errorTotals.put(WAI2A, 0);
        errors.put(WAI2AA, new TreeMap<String, Integer>());
        errorTotals.put(WAI2AA, 0);
        errors.put(WAI2AAA, new TreeMap<String, Integer>());
        errorTotals.put(WAI2AAA, 0);

        // Warnings have no Spell Check slot, and the shown code never counts a spelling warning.
        warnings.put(PARSING, new TreeMap<String, Integer>());
        warningTotals.put(PARSING, 0);
        warnings.put(LINK_PROBS, new TreeMap<String, Integer>());
        warningTotals.put(LINK_PROBS, 0);
        warnings.put(HTML, new TreeMap<String, Integer>());
        warningTotals.put(HTML, 0);
        warnings.put(CSS, new TreeMap<String, Integer>());
        warningTotals.put(CSS, 0);
        warnings.put(SECTION508, new TreeMap<String, Integer>());
        warningTotals.put(SECTION508, 0);
        warnings.put(WAI1A, new TreeMap<String, Integer>());
        warningTotals.put(WAI1A, 0);
        warnings.put(WAI1AA, new TreeMap<String, Integer>());
        warningTotals.put(WAI1AA, 0);
        warnings.put(WAI1AAA, new TreeMap<String, Integer>());
        warningTotals.put(WAI1AAA, 0);
        warnings.put(WAI2A, new TreeMap<String, Integer>());
        warningTotals.put(WAI2A, 0);
        warnings.put(WAI2AA, new TreeMap<String, Integer>());
        warningTotals.put(WAI2AA, 0);
        warnings.put(WAI2AAA, new TreeMap<String, Integer>());
        warningTotals.put(WAI2AAA, 0);
    }

    /**
     * The type must have been set up by initialiseCountMaps, otherwise the null total fails on
     * unboxing. The call adds one to the type total and one to the count for this problem number,
     * which starts at 1 the first time the number is seen.
     */
    private void incrementErrorCounts(String type, String probNumber) {
        Integer count = errorTotals.get(type);
        errorTotals.put(type, count + 1);
        Map<String, Integer> countMap = errors.get(type);
        count = countMap.get(probNumber);
        if (count == null) {
            count = 0;
        }
        count = count + 1;
        countMap.put(probNumber, count);
    }

    /**
     * Same as incrementErrorCounts, applied to the warning maps.
     */
    private void incrementWarnCounts(String type, String probNumber) {
        Integer count = warningTotals.get(type);
        warningTotals.put(type, count + 1);
        Map<String, Integer> countMap = warnings.get(type);
        count = countMap.get(probNumber);
        if (count == null) {
            count = 0;
        }
        count = count + 1;
        countMap.put(probNumber, count);
    }

    /**
     * Newlines become spaces first, so the only line breaks in the result are the ones inserted
     * here. A wrap width below 10 disables wrapping. The first line gets indent1 and later lines
     * indent2, and "&lt;" is added to the first line only. With an issue class, each line gets its
     * own span so the class applies line by line inside the preformatted block.
     */
    private String wrapLines(String source, String indent1, String indent2,
            int wrapAmount, boolean addStartTag, String issueClass) {
        source = source.replace('\n', SPC);
        // Wrap lines
        if (wrapAmount < 10) {
            // With the width set to the full length, the loop below never runs and the text comes
            // out as one line.
            wrapAmount = source.length();
        }
        String indent = indent1;
        // The limit is widened for the entities and tags in the text still to be written, and it
        // is recomputed after each break because that text changes.
        int wrap = encodedExtra(source, wrapAmount);
        StringBuilder result = new StringBuilder();
        while (source.length() > wrap) {
            int index = findWrapPoint(source, wrap);
            result.append(indent);
            if (issueClass.length() > 0) {
                result.append(SPAN_CLASS).append(issueClass).append(END_TAG);
            }
            if (addStartTag) {
                result.append(ENC_LT);
                addStartTag = false;
            }
            // Text before the break point goes on this line; the rest, trimmed, starts the next
            // line under indent2.
            result.append(SPAN_PATTERN.matcher(source.substring(0, index)).replaceAll(SPAN_ERROR));
            if (issueClass.length() > 0) {
                result.append(END_SPAN);
            }
            result.append('\n');
            source = source.substring(index).trim();
            wrap = encodedExtra(source, wrapAmount);
            indent = indent2;
        }
        result.append(indent);
        if (issueClass.length() > 0) {
            result.append(SPAN_CLASS).append(issueClass).append(END_TAG);
        }
        if (addStartTag) {
            result.append(ENC_LT);
            addStartTag = false;
        }
        result.append(SPAN_PATTERN.matcher(source).replaceAll(SPAN_ERROR));
        return result.toString();
    }

    /**
     * Find the wrapping point.
     *
     * @param source The source document being wrapped
     * @param wrapPoint The point to wrap the string at
     * @return the point to wrap at
     */
    private int findWrapPoint(String source, int wrapPoint) {
        // Prefers the last space at or before the limit.
        int newWrapPoint = source.lastIndexOf(SPC, wrapPoint);
        if (newWrapPoint != -1) {
            // If that space lies inside a tag, meaning a '<' before it whose '>' is at or after
            // it, the break moves to just before the '<'.
            int tagStart = source.lastIndexOf(LT, newWrapPoint
                    - 1);
            if (tagStart != -1) {
                int tagEnd = source.indexOf(GT, tagStart);
                if (tagEnd != -1 && tagEnd >= newWrapPoint) {
                    // A tag at the very start cannot be broken before, so the break goes just
                    // after its '>' when at least two characters follow; otherwise the space stays
                    // the break point.
                    if (tagStart == 0) {
                        if (tagEnd + 2 < source.length()) {
                            // Tag starts the text, so wrap after it
                            newWrapPoint = tagEnd + 1;
                        }
                    }
                    else {
                        newWrapPoint = tagStart;
                    }
                }
            }
        }
        else {
            // No space lies at or before the limit, so any space found here is past it and the
            // text is cut at the limit itself.
            newWrapPoint = source.indexOf(SPC, wrapPoint);
            if (newWrapPoint == -1 || newWrapPoint > wrapPoint) {
                newWrapPoint = wrapPoint;
                // Check for entities
                int ampIndex = source.lastIndexOf(AMP, newWrapPoint
                        - 1);
                // A cut inside an entity such as '&amp;' moves back to its '&', provided the '&'
                // and the ';' are less than ten characters apart.
                if (ampIndex != -1) {
                    int semiIndex = source.indexOf(SEMI, ampIndex);
                    if (semiIndex != -1 && semiIndex >= newWrapPoint
                            && (semiIndex - ampIndex) < 10) {
                        newWrapPoint = ampIndex;
                    }
                }
                // Check for tags
                int tagStart = source.lastIndexOf(LT, newWrapPoint
                        - 1);
                // The same tag rule as above is then applied to the cut point.
                if (tagStart != -1) {
                    int tagEnd = source.indexOf(GT, tagStart);
                    if (tagEnd != -1 && tagEnd >= newWrapPoint) {
                        if (tagStart == 0) {
                            if (tagEnd + 2 < source.length()) {
                                // Tag starts the text, so wrap after it
                                newWrapPoint = tagEnd + 1;
                            }
                        }
                        else {
                            newWrapPoint = tagStart;
                        }
                    }
                }
            }
        }
        return newWrapPoint;
    }

    /**
     * Widens the wrap limit so markup does not count against it. Each entity whose ';' falls
     * within the limit adds its length minus one: "&amp;" at index 5 with limit 110 gives 114, so
     * it counts as one character. Each tag adds its full length, so "<span>" adds 6 and takes no
     * width. Scanning stops at the first '&' without a ';' in range, or the first '<' without a
     * '>'.
     */
    private int encodedExtra(String source, int wrap) {
        // Take account of encoded characters
        int newWrap = wrap;
        int endIndex = 0;
        int ampIndex;
        while ((source.length() > newWrap)
                && (ampIndex = source.indexOf(AMP, endIndex)) != -1
                && ampIndex < newWrap) {
            // An entity counts only if its ';' falls within the widened limit, and the scan then
            // resumes from that ';'.
            if ((endIndex = source.indexOf(SEMI, ampIndex)) != -1
                    && endIndex <= newWrap) {
                newWrap += (endIndex - ampIndex);
            }
            else {
                break;
            }
        }
        // Tags are scanned from the start again, against the limit already widened for entities.
        endIndex = 0;
        int ltIndex;
        while ((source.length() > newWrap)
                && (ltIndex = source.indexOf(LT, endIndex)) != -1
                && ltIndex < newWrap) {
            if ((endIndex = source.indexOf(GT, ltIndex)) != -1) {
                // Adds the whole tag length, '<' and '>' included.
                newWrap += (endIndex - ltIndex + 1);
            }
            else {
                break;
            }
        }
        return newWrap;
    }

    /**
     * Format the line number.
     *
     * @param lineNumber The number of the line
     * @return the formatted line number
     */
    private String formatNumber(int lineNumber) {
        StringBuilder sb = new StringBuilder();
        // Pads to four columns and adds a space: 7 gives '   7 ', 42 gives '  42 ' and 1234 gives
        // '1234 '; numbers of five or more digits push the text to the right.
        if (lineNumber < 1000) {
            sb.append(SPACE);
        }
        if (lineNumber < 100) {
            sb.append(SPACE);
        }
        if (lineNumber < 10) {
            sb.append(SPACE);
        }
        sb.append(lineNumber).append(SPACE);
        return sb.toString();
    }

    /**
     * Build the indent for a nesting level.
     *
     * @param indentLevel The nesting level
     * @return the indent string
     */
    private String indent(int indentLevel) {
        StringBuilder indent = new StringBuilder();
        // Two spaces per level: level 3 gives six spaces, and level 0 or below gives an empty
        // string.
        for (int i = 0; i < indentLevel; i++) {
            indent.append(TWO_SPACES);
        }
        return indent.toString();
    }

    /**
     * Return the total number of errors.
     *
     * @return the total number of errors
     */
    public int getErrorTotal() {
        return errorTotal;
    }

    /**
     * Return the total number of warnings.
     *
     * @return the total number of warnings
     */
    public int getWarningsTotal() {
        return warningsTotal;
    }

    /**
     * Return the errors summary.
     *
     * @return the errors summary
     */
    public Map<String, Map<String, Integer>> getErrors() {
        // Returns the live map, so changes made through it alter what a later summary shows.
        return errors;
    }

    /**
     * Return the error totals.
     *
     * @return the error totals
     */
    public Map<String, Integer> getErrorTotals() {
        return errorTotals;
    }

    /**
     * Return the warnings summary.
     *
     * @return the warnings summary
     */
    public Map<String, Map<String, Integer>> getWarnings() {
        return warnings;
    }

    /**
     * Return the warning totals.
     *
     * @return the warning totals
     */
    public Map<String, Integer> getWarningTotals() {
        return warningTotals;
    }

    /**
     * Save the results.
     *
     * @param outputDir The directory to save the results to.
     * @return the name of the file saved.
     */
    public String saveResults(String outputDir) throws ValidationException {
        String fileName = null;
        try {
            // createTempFile adds a unique part between 'page' and '.html', so each call writes a
            // new file; outputDir must already exist, and an IOException is wrapped in a
            // ValidationException.
            saveFile = File.createTempFile(PAGE, HTML_SUFFIX, new File(
                    outputDir));
        }
        catch (IOException e) {
            throw new ValidationException(e);
        }
        // Only the bare file name is returned, without the directory.
        fileName = saveFile.getName();
        PrintWriter pw = null;
        pw = FileUtils.getUTF8PrintWriter(saveFile);
        pw.print(formatted);
        // The text is dropped after writing, so format must run again before another save.
        formatted = null;
        pw.flush();
        pw.close();
        pw = null;
        return fileName;
    }

    /**
     * Null before any doc type is given and after a page has been built, since format clears it
     * once the summary has used it.
     */
    public String getRealDocType() {
        return realDocType;
    }
}
