/*
 * Supplies the paid edition's behaviour: its usage text, a timestamped results folder name for
 * each run, a breadth-first crawl that validates queued pages, and CSS parsing, validation and
 * link lookup handed to the com.evrirex.css classes. recurse drives the crawl. It takes pages from
 * the front of the shared queue, opens each through getPage, waits between pages through pause,
 * and passes each page to the Validator, which may append more pages to the same queue. The
 * Validator's pagesLeft counter is lowered for every queued page that ends up not validated. The
 * CSS methods only forward: parseCSS builds the pieces and getCSSValidation checks them against
 * the rule set from getRuleParser.
 */
package com.evrirex.options;

import com.evrirex.Validator;
import com.evrirex.css.CSSParser;
import com.evrirex.css.CSSPiece;
import com.evrirex.css.CSSRuleParser;
import com.evrirex.css.CSSValidation;
import com.evrirex.exceptions.CancelledException;
import com.evrirex.exceptions.ValidationException;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.parser.DTDParser;
import com.evrirex.parser.RuleParser;
import com.evrirex.reports.MainReportPage;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.spelling.SpellCheck;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.Form;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.utils.PageReference;
import com.evrirex.utils.TVReader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * The paid edition: the command line, site crawls (-pages, -depth) and CSS validation.
 */
public class PaidOption extends Option {

    /**
     * Longest single sleep in pause, so a cancel request is noticed within about this many
     * milliseconds during a page pause.
     */
    private static final long PAUSE_STEP = 100;

    /**
     * Last name returned by getUniqueOutputDir, shared by all instances and read and written only
     * inside its synchronized block; each new name must sort after it.
     */
    private static String lastUniqueDir = "";

    /**
     * Joined with newlines into one block of help text, which getUsage returns as it is.
     */
    private static final String USAGE = String.join("\n",
            "Usage: java -cp evrirex.jar com.evrirex.Validator [options]",
            "",
            "What to validate (one of):",
            "  -url URL                 the web page to start from",
            "  -file FILE               a local page to start from",
            "  -properties FILE         read the options from FILE, one option=value a line",
            "                           (with no options at all, commandline.props in the data folder)",
            "",
            "Validations:",
            "  -dtd NAME                HTML/XHTML DTD: 'Auto-detect', 'Best-fit' or a name from the HTML validation list",
            "  -dtdprompt               ask for a DTD file",
            "  -accessibility LEVEL     508|A|AA|AAA|A2|AA2|AAA2",
            "  -css LEVEL               1|2.1|3",
            "  -ignorevendor            ignore CSS vendor extensions",
            "  -spellcheck              check spelling",
            "  -brokenlinks             check for broken links",
            "  -level N                 0 errors, warnings and possible problems; 1 errors and warnings; 2 errors only",
            "  -EN, -PN, -WN            ignore error, possible problem or warning number N",
            "  -IEN, -IPN, -IWN         check only these error, possible problem or warning numbers",
            "",
            "Site crawl:",
            "  -pages N                 validate up to N pages (0 for all)",
            "  -depth N                 follow links up to N levels from the starting page",
            "  -followbelow             follow only links below the starting page's folder",
            "  -followlinks             also follow links to other sites from the starting page",
            "  -includepath REGEX       follow links matching REGEX even when excluded",
            "  -excludepath REGEX       do not follow links matching REGEX (also -skippath)",
            "  -ignorecase              match paths ignoring case",
            "  -userobots               obey robots.txt",
            "  -noquery                 ignore query strings in links",
            "  -nosession               ignore session ids (;jsessionid=...) in links",
            "  -sso                     single sign-on: the site may redirect to a login site",
            "  -stopafter N             stop after N problems",
            "  -stopafterpg N           stop after N pages with problems",
            "  -ppause MS               pause before validating each page",
            "  -actionN URL             form N's action (N defaults to 1)",
            "  -actionregexN            form N's action is a regular expression",
            "  -submitN NAME            form N's submit button",
            "  -paramN NAME=VALUE       a parameter to send with form N",
            "",
            "Links:",
            "  -reportredirects         report redirected links",
            "  -timeout SECONDS         5 to 120",
            "  -linkmethod METHOD       DEFAULT|GET|HEAD",
            "  -concurrency N           links tested at once (0 for no limit)",
            "  -lpause MS               pause before testing each link",
            "  -validateerrors          validate error pages",
            "",
            "Spelling:",
            "  -uppercase, -mixedcase, -wordswithdigits, -punctuated",
            "                           also check such words",
            "  -includecode             also check code",
            "  -checkattrs              also check attribute values",
            "  -ignoresuggestions       do not suggest corrections",
            "  -usebritish              British English for 'en'",
            "  -defaultlangcode CODE    language of pages that do not give one",
            "  -ignorelangs CODES       languages not to check, separated by commas",
            "  -owndics FILES           own dictionaries, separated by commas",
            "  -savebadwords            save the misspelt words",
            "  -saveforeign             save the words of unchecked languages",
            "  -showlangcodes           show the language of each misspelt word",
            "  -correctionsfolder DIR   folder of saved words",
            "  -spellport PORT          port for adding words from the report",
            "",
            "Connection:",
            "  -identity NAME           the user agent to send (see identities.props)",
            "  -referer URL             the Referer header of the starting page",
            "  -user NAME, -password PWD        the site's user name and password",
            "  -interactiveauth         ask for user names and passwords",
            "  -cookiepolicy POLICY     ACCEPT_ALL|ACCEPT_SERVER|ACCEPT_SESSION|ACCEPT_NONE",
            "  -cookie NAME=VALUE       a cookie to send",
            "  -proxyhost HOST, -proxyport PORT, -proxysocks",
            "  -puser NAME, -ppassword PWD      the proxy's user name and password",
            "  -noproxyfor HOSTS        hosts reached without the proxy",
            "  -ignoreproxy             do not use the system proxy settings",
            "  -clientcert FILE, -clientcertpwd PWD    PKCS12 client certificate",
            "  -truststore FILE, -truststorepwd PWD    JKS trust store",
            "  -sslfix                  work around SSL host name problems",
            "",
            "Results:",
            "  -resultsfolder DIR       where results are saved",
            "  -uniquereport            keep the results of every run",
            "  -hideresults             do not display the results",
            "  -displaybrowser COMMAND  the browser that displays the results",
            "  -stdout                  print the report (with -hideresults, one page)",
            "  -showresultspath         print the path of the results",
            "  -suppressresults         save no results",
            "  -extendedstatus          exit status 4 for errors plus 2 for warnings",
            "  -showsuccess             also list pages without problems",
            "  -shortreport, -shortestreport, -hidecontent    shorter reports",
            "  -detailsdefault VALUE    HOVER|SHOW_ALL|HIDE_ALL",
            "  -sortbydefault VALUE     LINKS|PATH|MOST|LEAST",
            "",
            "Other:",
            "  -path DIR                the installation folder",
            "  -debug                   log everything",
            "  -help                    show this text");

    @Override
    public boolean isFree() {
        return false;
    }

    @Override
    public String getTitle() {
        return "EvriRex Pro";
    }

    @Override
    public String getUsage() {
        return USAGE;
    }

    /**
     * Adds the date and time, so that each run keeps its own results.
     */
    @Override
    public String getUniqueOutputDir(String outputDir) {
        // Locks the class rather than the instance because lastUniqueDir is static, so two
        // instances calling at once still get distinct names.
        synchronized (PaidOption.class) {
            String unique;
            long time = System.currentTimeMillis();
            // Starts at the current millisecond and steps forward until the name sorts after the
            // last one; two calls in the same millisecond ending _123 give a name ending _123 and
            // then, after one failed test, one ending _124.
            do {
                // Every field of the pattern is fixed width and zero padded, so for one outputDir
                // compareTo orders the names by time.
                unique = outputDir + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date(time++));
            } while (unique.compareTo(lastUniqueDir) <= 0);
            lastUniqueDir = unique;
            return unique;
        }
    }

    /**
     * Validates the queued pages first in, first out, so pages nearer the starting page come
     * first. It stops when the queue is empty, at the page limit, at the problem limits, or when
     * cancelled. A page that cannot be read is logged and skipped.
     */
    @Override
    public void recurse(CommandLineParser cl, LinkedList<PageReference> pagesToCheck, Validator validator,
            String docType, DTDParser parser, Validator cancellor, boolean bestFit, String urlOrigin, String idpOrigin,
            boolean checkLinks, MainReportPage mainReportPage, long problems, long problemPagesCount,
            Map<String, SpellCheck> spellCheckers) throws ValidationException, CancelledException {
        // Read once per crawl; a value of 0 or less switches each limit off, since the checks
        // below only apply a limit when it is positive.
        int maxPages = cl.getMaxPages();
        int maxDepth = cl.getDepth();
        long stopAfterProblems = cl.getStopAfterProblems();
        long stopAfterPages = cl.getStopAfterPages();
        // depths.get(i) is the link depth of pagesToCheck.get(i); the pages queued so far are linked
        // from the starting page.
        LinkedList<Integer> depths = new LinkedList<>(Collections.nCopies(pagesToCheck.size(), 1));
        // The starting page counts as done, so with -pages 3 the loop validates two queued pages:
        // pagesDone goes 1, 2, 3 and the test 3 >= 3 breaks.
        int pagesDone = 1;
        try {
            while (!pagesToCheck.isEmpty()) {
                // Checked before each page so a cancel ends the crawl between pages; the
                // CancelledException still passes through the finally block below.
                cancellor.checkCancelled();
                // problems and problemPagesCount start as the caller's counts and are replaced by
                // the counts processSource returns after each page, so these limits see the latest
                // values.
                if (maxPages > 0 && pagesDone >= maxPages
                        || stopAfterProblems > 0 && problems >= stopAfterProblems
                        || stopAfterPages > 0 && problemPagesCount >= stopAfterPages) {
                    break;
                }
                // The queue and depths are removed from in step, which keeps each page paired with
                // its own depth.
                PageReference page = pagesToCheck.removeFirst();
                int pageDepth = depths.removeFirst();
                // A page deeper than -depth is dropped without being read, so its links are never
                // queued; with -depth 2, pages at depths 1 and 2 are validated and a depth-3 page
                // is discarded here.
                if (maxDepth > 0 && pageDepth > maxDepth) {
                    validator.pagesLeft--;
                    continue;
                }
                // The per-page pause wins when it is positive; otherwise the multi-page pause is
                // used, and a value of 0 or less means no wait.
                pause(cl.getPagePause() > 0 ? cl.getPagePause() : cl.getMultiPagePause(), cancellor);

                URL[] urls = new URL[2];
                TVReader reader;
                String theUrl;
                try {
                    // A malformed address also lands in the catch below, because
                    // MalformedURLException is an IOException.
                    reader = getPage(page, urls, cl);
                    theUrl = urls[0].toString();
                } catch (ValidationException | IOException e) {
                    GeneralUtils.LOGGER.log(Level.SEVERE, "Could not read " + page.getUrl(), e);
                    // A page that could not be read does not raise pagesDone, so it does not use
                    // up the -pages limit.
                    validator.pagesLeft--;
                    continue;
                }
                cancellor.checkCancelled();
                // A null urls[1] marks a source that was not read over HTTP, such as a local file.
                boolean httpStream = urls[1] != null;
                String thePageName;
                try {
                    // Local pages are named by their file path; if the URL is not a usable file
                    // URI the conversion throws, and the URL text is used instead.
                    thePageName = httpStream ? theUrl : new File(new URI(theUrl)).getAbsolutePath();
                } catch (Exception e) {
                    thePageName = theUrl;
                }
                // A page queued with its own origin keeps it; other pages use the origin of the
                // whole crawl.
                String pageOrigin = page.getUrlOrigin() == null ? urlOrigin : page.getUrlOrigin();

                validator.updateCounts(pagesDone, theUrl);
                long[] counts = validator.processSource(theUrl, reader, httpStream, parser, docType, thePageName,
                        bestFit, pageOrigin, idpOrigin, checkLinks, mainReportPage, spellCheckers);
                problems = counts[0];
                problemPagesCount = counts[1];
                pagesDone++;
                // Pages added to the queue while processSource ran are the ones without a depth
                // yet; each gets one more than the current page, which keeps depths as long as the
                // queue.
                while (depths.size() < pagesToCheck.size()) {
                    depths.add(pageDepth + 1);
                }
            }
        } finally {
            // pages left in the queue are not validated
            validator.pagesLeft -= pagesToCheck.size();
            // Also runs after a limit, a cancel or an exception, so the caller always gets back an
            // empty queue.
            pagesToCheck.clear();
        }
    }

    /**
     * Waits, waking every PAUSE_STEP ms to see if the run was cancelled.
     */
    private void pause(long pause, Validator cancellor) throws CancelledException {
        // Measured against a fixed end time, so time spent in checkCancelled or oversleeping
        // shortens later slices; a pause of 250 sleeps about 100, 100 and 50 ms.
        long end = System.currentTimeMillis() + pause;
        // A pause of 0 or less skips the loop entirely, so no cancel check is made.
        for (long left = pause; left > 0; left = end - System.currentTimeMillis()) {
            cancellor.checkCancelled();
            try {
                Thread.sleep(Math.min(left, PAUSE_STEP));
            } catch (InterruptedException e) {
                // An interrupt is treated as a cancel and ends the whole crawl.
                throw new CancelledException();
            }
        }
    }

    /**
     * Opens a queued page. A form submission sends the parameters of the form whose action it is,
     * in the body for POST, else in the query.
     *
     * @param urls urls[0] becomes the address read, urls[1] is set for HTTP
     */
    private TVReader getPage(PageReference page, URL[] urls, CommandLineParser cl) throws ValidationException, IOException {
        String url = page.getUrl();
        byte[] formContent = null;
        // Only pages marked as form submissions look for form parameters; other pages are fetched
        // by their own URL.
        if (page.isForm()) {
            for (Form form : cl.getForms().values()) {
                // The first form whose resolved action matches the URL exactly and has parameters
                // is used; if none matches, the page is fetched with no body and no added query.
                if (url.equals(form.getResolvedActionURL()) && form.getNVPairs() != null) {
                    String content = FileUtils.encodeNVPairs(form.getNVPairs());
                    if (form.isFormPost()) {
                        // The body bytes are UTF-8, and with POST the URL is left untouched.
                        formContent = content.getBytes(StandardCharsets.UTF_8);
                    } else if (content.length() > 0) {
                        // Joined with & when a query is already present, so a URL ending a?x=1
                        // with parameters q=2 becomes a?x=1&q=2; an empty GET parameter string
                        // leaves the URL as it was.
                        url = url + (url.indexOf('?') == -1 ? "?" : "&") + content;
                    }
                    break;
                }
            }
        }
        // urls[0] reaches FileUtils.getReader through the shared array, which recurse reads
        // afterwards for the page's address.
        urls[0] = new URL(url);
        return FileUtils.getReader(urls, true, cl, page.getReferer(), true, formContent);
    }

    // ---------------------------------------------------------------------------------------------
    // CSS: com.evrirex.css parses the style sheets into CSSPieces and validates them against the
    // rules of the run's CSS level.

    /**
     * The levels the CSS validation knows.
     */
    @Override
    public boolean checkCSSLevel(String level) {
        // Starts at index 1, so the entry at index 0 of CSS_LEVELS is never accepted; the match is
        // exact and case-sensitive.
        for (int i = 1; i < CSS_LEVELS.length; i++) {
            if (CSS_LEVELS[i].equals(level)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rules of cl.getCssLevel().
     */
    @Override
    public RuleParser getRuleParser(CommandLineParser cl) {
        // Looked up from CSSRuleParser on each call, by the run's -css level.
        return CSSRuleParser.getInstance(cl.getCssLevel());
    }

    /**
     * Validates the CSS pieces among the pieces and the style attributes of the tags. The pieces
     * filter their problems by the validation level and the ignored and included codes.
     */
    @Override
    public Runnable getCSSValidation(RuleParser ruleParser, int validationLevel, boolean ignoreVendor,
            Set<String> ignoreMessages, Set<String> includeMessages, EntityEncoder encoder, List<Piece> pieces) {
        // The cast needs the rule parser that getRuleParser returns; any other RuleParser fails
        // with ClassCastException.
        return new CSSValidation((CSSRuleParser) ruleParser, ignoreVendor, encoder, pieces);
    }

    /**
     * Parses the CSS text into pieces; the level is checked by the CSS validation.
     */
    @Override
    public List<Piece> parseCSS(String css, int startLine, Set<String> ignoreMessages, Set<String> includeMessages,
            int validationLevel, String cssLevel, boolean cssPage, Piece styleTag) {
        // The message sets and validationLevel go to the parser along with the text, so the
        // filtering the pieces apply is fixed when they are made.
        return CSSParser.parse(css, startLine, ignoreMessages, includeMessages, validationLevel, cssPage);
    }

    /**
     * The links (@import, url()) of CSS pieces; null for pieces that are not CSS.
     */
    @Override
    public Map<String, Boolean> checkCSSLinks(Piece piece, boolean reportBroken) {
        // reportBroken is handed to the piece; pieces that are not CSS give null, so callers must
        // check for null rather than for an empty map.
        return piece instanceof CSSPiece ? ((CSSPiece) piece).getLinks(reportBroken) : null;
    }

    /**
     * The url(...) links of a style attribute.
     */
    @Override
    public List<String> getCSSLinks(StringBuilder style, String cssLevel) {
        // Reads the builder's text once, so later changes to the builder do not change the
        // returned list.
        return CSSParser.getLinks(style.toString());
    }
}
