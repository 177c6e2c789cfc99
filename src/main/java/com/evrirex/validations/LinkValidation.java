/*
 * Finds the links in one parsed page and checks them on worker threads. The constructor reads its
 * settings from the command line parser and picks the executors. run walks the page's pieces and
 * turns tag attributes and CSS references into candidate links. Each candidate is resolved and
 * de-duplicated through testLink, and each new one is submitted as a file or HTTP test whose
 * future is kept in testLinksMap. run then waits on those futures and queues followable pages of a
 * valid content type into pagesToCheck until the page limit stops the check; last, it copies
 * results of already-tested links onto the pieces that reused them. linksTested and pagesToCheck
 * are shared with the caller, and form matching writes each form's method and name/value pairs
 * back into the parser.
 */
package com.evrirex.validations;

import com.evrirex.Validator;
import com.evrirex.options.Option;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.RealAttribute;
import com.evrirex.sgml.Tag;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.Form;
import com.evrirex.utils.PageReference;
import com.evrirex.validations.http.Link;
import com.evrirex.validations.http.LinkResult;
import com.evrirex.validations.http.TestFileLink;
import com.evrirex.validations.http.TestHttpLink;
import com.evrirex.validations.http.TestLink;
import com.evrirex.validations.problem.ValidationProblem;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Pattern;

import static com.evrirex.utils.GeneralUtils.LOGGER;

/**
 * A Runnable, so the caller can run it on its own thread; interrupting that thread makes
 * isCancelled stop both executors and end the run.
 */
public class LinkValidation implements Runnable {

    /**
     * File links go to a single-thread executor; HTTP links go to an executor whose size is chosen
     * in the constructor.
     */
    private ExecutorService httpExecutor, fileExecutor;

    /**
     * Insertion-ordered, so futures are waited on in the order their links were found; run removes
     * each entry once it has been waited on or dropped.
     */
    private Map<Future<LinkResult>, TestLink> testLinksMap = new LinkedHashMap<Future<LinkResult>, TestLink>();
    private String urlOrigin;
    private List<PageReference> pagesToCheck;
    /**
     * Shared map from tidied link to its problems; putIfAbsent on it decides which occurrence of a
     * link is the one actually tested.
     */
    private ConcurrentMap<String, List<ValidationProblem>> linksTested;
    /**
     * Pieces whose link was already claimed in linksTested, each with that link; once all tests
     * are done, the problems recorded for the link are copied onto the piece.
     */
    private ConcurrentMap<Piece,String> notTested = new ConcurrentHashMap<Piece,String>();
    private int timeOut;
    /**
     * Base for resolving relative links; starts as the page URL and is replaced by a base tag's
     * href when that href contains a slash.
     */
    private String baseUrl;
    private boolean reportBroken;
    private EntityEncoder ee;
    private Validator validator;
    private CommandLineParser cl;
    /**
     * Stays null for file: pages.
     */
    private String referer;
    private boolean noQuery, noSession;
    /**
     * A limit of 1, or the SingleThread system property, selects one HTTP thread; a limit above 0
     * gives a fixed pool of that size, and 0 or below an unbounded cached pool.
     */
    private int concurrencyLimit;
    private String cssLevel;
    /**
     * Page limit; 0 or less means no limit, and a value of 1 makes checkLink skip every form
     * action.
     */
    private int maxPages;
    /**
     * Once true, processLink queues nothing more and run drops tests that have not started.
     */
    private boolean stopLinkCheck;
    /**
     * Delay handed to each HTTP test; it is read from the parser only in single-thread mode and
     * stays 0 otherwise.
     */
    private long pause = 0;
    private List<Piece> pieces;
    private Option option;
    /**
     * Set when single sign-on is on and the page is not on the origin host; processLink then
     * queues only form actions and meta refreshes and drops every other link.
     */
    private boolean skipIdpLinks;
    /**
     * Forms seen without an action attribute; a formaction control inside one removes it, and run
     * matches the rest against an empty action after all tags are seen.
     */
    private Set<Piece> formsWithoutActions = new HashSet<Piece>();
    /**
     * Form numbers already bound to a tag, so each configured form is matched at most once per
     * page.
     */
    private Set<Integer> formsFound = new HashSet<Integer>();

    /**
     * Static, so the count logged by processLink runs on across every instance.
     */
    private static int linkCount = 0;
    /**
     * Schemes that validType rejects with an unsupported-protocol problem on the tag.
     */
    private static Set<String> protocols = new HashSet<String>(); 
    /**
     * Schemes that validType skips without reporting anything.
     */
    private static Set<String> okProtocols;

    private static final String SLASH = "/", LINK_COUNT = "Link Count: ", W3C_CSS_VALIDATOR = "jigsaw.w3.org/css-validator",
        W3C_VALIDATOR = "validator.w3.org/check", TV_REVALIDATE = "webcheck.example/validator/revalidate",
        TV_VALIDATE_1 = "webcheck.example/validator/validate&", TV_VALIDATE_2 = "webcheck.example/validator/validate",
        TV_FEEDBACK_1 = "webcheck.example/validator/feedback&", TV_FEEDBACK_2 = "webcheck.example/validator/feedback",
        HASH = "#", ID = "id", JAVASCRIPT = "javascript:", FILE = "file:/", QUOTE_COLON = "':", AMP = "&",
        LINK_TO_FOLLOW = "Found link to follow: ", LINK_CONTENT_TYPE = " with content type: ",
        URL_ORIGIN = " and urlOrigin: ", TESTING_LINK = "Testing link ", OF = " of ";    
    private static final Pattern AMP_PATTERN = Pattern.compile("&amp;");

    /**
     * Element and attribute names, compared with equals against getStrippedElement and passed to
     * getAttr.
     */
    private static final String BACKGROUND = "background", DATA = "data", LONGDESC = "longdesc", PROFILE = "profile", SRC = "src",
        HREF = "href", CITE = "cite", ITEMTYPE = "itemtype", USEMAP = "usemap", MANIFEST = "manifest", ALTIMG = "altimg", ICON =
            "icon", POSTER = "poster", FORMACTION = "formaction", VOCAB = "vocab", ARIA_DESCRIBEDAT = "aria-describedat",
        DISABLED = "disabled", PING = "ping", A = "a", FRAME = "frame", IFRAME = "iframe", IMG = "img", BLOCKQUOTE =
            "blockquote", Q = "q", SCRIPT = "script", BASE = "base", BODY = "body", OBJECT = "object", INPUT = "input",
        AREA = "area", DEL = "del", INS = "ins", EMBED = "embed", AUDIO = "audio", SOURCE = "source", HTML = "html",
        MATH = "math", COMMAND = "command", MENUITEM = "menuitem", VIDEO = "video", META = "meta", HTTP_EQUIV = "http-equiv",
        CONTENT = "content", REFRESH = "refresh", URLEQ = "url=", FORM = "form", ACTION = "action", METHOD = "method",
        FORM_METHOD = "formmethod", GET = "get", POST = "post", BUTTON = "button", NAME = "name", TYPE = "type", SUBMIT =
            "submit", VALUE = "value", TEXTAREA = "textarea", PASSWORD = "password", TEXT = "text", HIDDEN = "hidden",
        CHECKBOX = "checkbox", CHECKED = "checked", RADIO = "radio", SELECT = "select", MULTIPLE = "multiple", OPTGROUP =
            "optgroup", OPTION = "option", SELECTED = "selected", STYLE = "style", TRACK = "track";


    /**
     * thisPage is the page being checked; it becomes the first base URL and, unless it is a file:
     * page, the referer.
     */
    public LinkValidation(CommandLineParser cl, String thisPage, String urlOrigin, String idpOrigin, List<PageReference> pagesToCheck,
            ConcurrentMap<String, List<ValidationProblem>> linksTested, EntityEncoder ee, Validator validator, List<Piece> pieces) {
        super();
        this.baseUrl = thisPage;

        // The scheme test is case-insensitive, so "FILE:/x" is treated as a file page as well.
        if (!thisPage.toLowerCase(Locale.ENGLISH).startsWith(FILE)) {
            this.referer = thisPage;
        }

        this.urlOrigin = urlOrigin;
        this.pagesToCheck = pagesToCheck;
        this.linksTested = linksTested;
        // Timeout in milliseconds per link as run uses it, doubled for the "Default" link method;
        // e.g. a timeout of 5000 becomes 10000.
        this.timeOut = cl.getTimeOut() * (cl.getLinkMethod().equals("Default") ? 2 : 1);
        this.reportBroken = cl.isBrokenLinks();
        this.cssLevel = cl.getCssLevel();
        this.ee = ee;
        this.validator = validator;
        this.cl = cl;
        this.noQuery = cl.isNoQuery();
        this.noSession = cl.isNoSession();
        this.concurrencyLimit = cl.getConcurrencyLimit();
        this.maxPages = cl.getMaxPages();
        this.stopLinkCheck = cl.isStopLinkCheck();
        this.option = cl.getOption();
        this.pieces = pieces;

        // With single sign-on, a page on a host other than the origin is handled as an identity
        // provider page.
        if (cl.isSso() && !TestLink.sameHost(thisPage, urlOrigin)) {
            urlOrigin = idpOrigin;
            skipIdpLinks = true;
        }

        // File tests run one at a time whatever the concurrency setting.
        fileExecutor = Executors.newSingleThreadExecutor();

        // e.g. a limit of 4 gives a fixed pool of 4 threads and a limit of 0 a cached pool; the
        // single-thread branch is also the only one that applies the link pause.
        if (!System.getProperty("SingleThread", "false").equals("true")
                && concurrencyLimit != 1) {
            if (concurrencyLimit > 0) {
                httpExecutor = Executors.newFixedThreadPool(concurrencyLimit);
            } else {
                httpExecutor = Executors.newCachedThreadPool();
            }
        } else {
            httpExecutor = Executors.newSingleThreadExecutor();
            pause = cl.getLinkPause();
        }
    }

    static {
        // Prefixes are matched with startsWith against the lower-cased link, so each keeps its
        // colon and cannot match a longer scheme name by accident.
        protocols.add("news:");
        protocols.add("snews:");
        protocols.add("dav:");
        protocols.add("h323:");
        protocols.add("imap:");
        protocols.add("ldap:");
        protocols.add("sftp:");
        protocols.add("ftps:");
        protocols.add("nntp:");
        protocols.add("pop:");
        protocols.add("rtsp:");
        protocols.add("sip:");
        protocols.add("sips:");
        protocols.add("snmp:");
        protocols.add("telnet:");
        protocols.add("ws:");
        protocols.add("wss:");

        okProtocols = new HashSet<String>();
        okProtocols.add("mailto:");
        okProtocols.add("data:");
        okProtocols.add("sms:");
        okProtocols.add("urn:");
        okProtocols.add("icon:");
        okProtocols.add("tel:");
        okProtocols.add("fax:");
    }

    /**
     * Works in three phases: gather and submit links, wait on the futures, then copy shared
     * results to reusing pieces.
     */
    public void run() {

        // check tags' attr's for links...
        for (Piece piece : pieces) {
            // An interrupt ends the run at once; results already written to linksTested stay
            // there.
            if (isCancelled()) {
                return;
            }

            // Only well-formed start pieces that accept link-validation problems are scanned.
            if (!piece.isMalformed() && !piece.isEndTag() && !piece.isVirtual() &&
                    piece.canRecordType(ValidationProblem.LINK_VALIDATION)) {
                // Tags go through the attribute checks; other pieces go to the option for CSS link
                // extraction, whose map values become the dontFollow flags.
                if (piece instanceof Tag) {
                    checkLink(piece, pieces);
                } else {
                    Map<String,Boolean> links = option.checkCSSLinks(piece, reportBroken);

                    if (links != null) {
                        for (String link : links.keySet()) {
                            processLink(link, links.get(link), piece, pieces, null, 0, false);
                        }
                    }
                }
            }
        }
        
        // Now handle any forms without actions...
        for (Piece form : formsWithoutActions) {
            // Only after every tag is seen is it known which action-less forms had no formaction
            // control, so those are matched here against forms configured with no action URL.
            List<Link> linksToTest = new ArrayList<Link>();
            lookForMatchingForm("", linksToTest, form, ACTION, false);
            
            for (Link link : linksToTest) {
                processLink(link.getLink(), link.isDontFollow(), form, pieces, link.getAttribute(), link.getFormNumber(), false);
            }
        }

        // check the links...
        int totalLinks = testLinksMap.size();
        // Counts links for the progress message; totalLinks is fixed before any waiting, so the
        // message counts up to it.
        int linkCount = 0;
        int lastTimeAround = 0;

        // Each pass over the map waits on the tests that have started; if a pass removes nothing,
        // the next pass also takes an unstarted test, so the loop cannot spin without progress.
        while (testLinksMap.size() > 0) {
            if (isCancelled()) {
                return;
            }

            // True when the previous pass removed something; e.g. 5 entries before and 5 now gives
            // false, letting this pass wait on an unstarted test.
            boolean okayToContinue = testLinksMap.size() != lastTimeAround;
            lastTimeAround = testLinksMap.size();

            if (!okayToContinue) {
                LOGGER.fine("Looped through links");
            }

            // Gives worker threads a chance to start tests before the pass looks at start times.
            Thread.yield();
            Iterator<Future<LinkResult>> iterator = testLinksMap.keySet().iterator();            

            while (iterator.hasNext()) {
                if (isCancelled()) {
                    return;
                }

                Future<LinkResult> future = iterator.next();
                LinkResult linkResult = null;
                TestLink testLink = testLinksMap.get(future);

                // Tests not yet started are skipped while others can still be taken, so their
                // timeout does not run while they wait in the executor queue. Once the link check
                // has stopped, the executors are shut down and such tests never start: drop them.
                if (testLink.getStartTime() == 0 && (okayToContinue || stopLinkCheck)) {
                    if (stopLinkCheck) {
                        iterator.remove();
                    }
                    continue;
                }

                // Removed before waiting, so a test that times out or fails is never waited on
                // again.
                iterator.remove();
                // After one test is taken, unstarted tests are skipped again for the rest of this
                // pass.
                okayToContinue = true;
                // The timeout counts from when the test started, not from now; e.g. timeOut 10000
                // and a start 4000 ms ago leaves 6000. If nothing is left, get throws
                // TimeoutException unless the result is already there.
                long futureTimeOut = testLink.getStartTime() > 0 ? timeOut + testLink.getStartTime() - System.currentTimeMillis() : timeOut;

                try {
                    validator.updateValidationMessage(TESTING_LINK + (++linkCount) + OF + totalLinks);
                    Thread.yield();
                    linkResult = future.get(futureTimeOut, TimeUnit.MILLISECONDS);
                    future = null;
                } catch (TimeoutException e) {
                    // The test is interrupted and given a connection error; the loop goes on with
                    // the next link.
                    future.cancel(true);
                    LOGGER.log(Level.SEVERE, "Timed out (" + futureTimeOut + ") waiting for " + testLink.getUrl());
                    testLink.setConnectionError("Timed out");
                    future = null;
                } catch (Exception e) {
                    // Any other failure, such as an interrupt or an exception inside the test,
                    // ends the whole check and stops both executors.
                    future.cancel(true);
                    LOGGER.log(Level.SEVERE, "Exception waiting for testLink.get()", e);
                    fileExecutor.shutdownNow();
                    httpExecutor.shutdownNow();
                    future = null;
                    return;
                } finally {
                    future = null;
                }

                // Null after a timeout; only results that name a link to follow can add pages.
                if (linkResult != null) {
                    String linkToFollow = linkResult.getLinkToFollow();

                    if (linkToFollow != null) {
                        String type = linkResult.getContentType();
                        LOGGER.fine(LINK_TO_FOLLOW + linkToFollow + LINK_CONTENT_TYPE + type + URL_ORIGIN + urlOrigin);

                        // Only content types accepted by FileUtils are followed, with cl.isCss
                        // passed to that check.
                        if (FileUtils.validContentType(type, cl.isCss())) {
                            // Reads as stopLinkCheck || (!reportBroken && maxPages > 0 && limit
                            // reached). The flag is also set on cl so other link checks stop. The
                            // started futures are still drained; those not started are dropped.
                            if (stopLinkCheck || !reportBroken && maxPages > 0 && pagesToCheck.size() >= maxPages) {
                                stopLinkCheck = true;
                                cl.setStopLinkCheck(true);
                                fileExecutor.shutdownNow();
                                httpExecutor.shutdownNow();
                                continue;
                            }

                            // With remote following on, the page is queued with no origin; the
                            // last flag marks stylesheets by content type, e.g. "text/css;
                            // charset=utf-8" after trimming and lower-casing.
                            pagesToCheck.add(new PageReference(linkToFollow, cl.isFollowRemoteLinks() ? null : urlOrigin, referer,
                                    false, type.trim().toLowerCase(Locale.ENGLISH).startsWith("text/css")));

                            // Keeps the validator's count of pending pages in step with
                            // pagesToCheck.
                            validator.pagesLeft++;
                        }
                    }
                }
            }
        }

        // Every future has been waited on or dropped by now, so this only releases the executor
        // threads.
        fileExecutor.shutdownNow();
        httpExecutor.shutdownNow();

        // copy the results of links that were already tested to the pieces that reuse them
        for (Piece piece : notTested.keySet()) {
            String link = notTested.get(piece);
            List<ValidationProblem> problems = linksTested.get(link);

            if (!problems.isEmpty()) {
                piece.addMessages(problems);
            }
        }
    }

    /**
     * Thread.interrupted clears the flag, so each interrupt is reported once; every caller returns
     * right after a true result.
     */
    private boolean isCancelled() {
        if (Thread.interrupted()) {
            LOGGER.info("Link Validation Cancelled");
            fileExecutor.shutdownNow();
            httpExecutor.shutdownNow();
            return true;
        }

        return false;
    }

    /**
     * Collects each link-bearing attribute of the tag into Link records, then hands each to
     * processLink. Links built with a third argument of true are dontFollow resources, checked
     * only when broken links are reported and never queued as pages.
     */
    private void checkLink(Piece tag, List<Piece> pieces) {
        String element = tag.getStrippedElement();

        if (element == null) {
            return;
        }

        List<Link> linksToTest = new ArrayList<Link>();

        if (element.equals(FRAME) || element.equals(IFRAME)) {
            linksToTest.add(new Link(SRC, tag.getAttr(SRC)));
            linksToTest.add(new Link(LONGDESC, tag.getAttr(LONGDESC)));

        } else if (element.equals(IMG)) {
            // Image sources and maps are dontFollow, while longdesc may be followed as a page.
            linksToTest.add(new Link(SRC, tag.getAttr(SRC), true));
            linksToTest.add(new Link(LONGDESC, tag.getAttr(LONGDESC)));
            linksToTest.add(new Link(USEMAP, tag.getAttr(USEMAP), true));

        } else if (element.equals(BLOCKQUOTE) || element.equals(Q) || element.equals(INS) || element.equals(DEL)) {
            linksToTest.add(new Link(CITE, tag.getAttr(CITE)));

        } else if (element.equals(INPUT)) {
            linksToTest.add(new Link(SRC, tag.getAttr(SRC), true));

            // Form actions add pages, so they are skipped when only one page is checked.
            if (maxPages != 1) {
                String action = tag.getAttr(FORMACTION);

                if (action != null) {
                    // A formaction match uses the enclosing form; whenever that form exists it is
                    // taken out of formsWithoutActions, so run does not match it again against an
                    // empty action.
                    Piece formParent = lookForMatchingForm(action, linksToTest, tag, FORMACTION, true);

                    if (formParent != null) {
                        formsWithoutActions.remove(formParent);
                    }
                }
            }

        } else if (element.equals(BUTTON)) {
            if (maxPages != 1) {
                String action = tag.getAttr(FORMACTION);

                if (action != null) {
                    Piece formParent = lookForMatchingForm(action, linksToTest, tag, FORMACTION, true);

                    if (formParent != null) {
                        formsWithoutActions.remove(formParent);
                    }
                }
            }

        } else if (element.equals(SCRIPT) || element.equals(INPUT) || element.equals(EMBED) || element.equals(AUDIO)
                || element.equals(SOURCE) || element.equals(TRACK)) {
            linksToTest.add(new Link(SRC, tag.getAttr(SRC), true));

        } else if (element.equals(BASE)) {
            // A base href replaces the resolution base for later tags only when it contains a
            // slash, e.g. "page.html" is ignored; it is checked for URI syntax but not tested as a
            // link.
            String base = tag.getAttr(HREF);

            if (base != null) {
                int index = base.lastIndexOf('/');

                if (index != -1) {
                    baseUrl = base;
                }

                validURI(base, false, tag, HREF);
            }

        } else if (element.equals(BODY)) {
            linksToTest.add(new Link(BACKGROUND, tag.getAttr(BACKGROUND), true));

        } else if (element.equals(OBJECT)) {
            linksToTest.add(new Link(DATA, tag.getAttr(DATA), true));
            linksToTest.add(new Link(USEMAP, tag.getAttr(USEMAP), true));

        } else if (element.equals(AREA) || element.equals(A)) {
            // ping holds whitespace-separated URLs, each checked on its own.
            String ping = tag.getAttr(PING);

            if (ping != null && ping.length() > 0) {
                StringTokenizer st = new StringTokenizer(ping);

                while (st.hasMoreTokens()) {
                    linksToTest.add(new Link(PING, st.nextToken(), true));
                }
            }

        } else if (element.equals(HTML)) {
            linksToTest.add(new Link(MANIFEST, tag.getAttr(MANIFEST)));
            
        } else if (element.equals(META)) {
            // For a refresh meta tag the text after "url=" in content is taken, e.g. "5;
            // url=next.html" gives "next.html"; without "url=" the whole content is used, and a
            // null content is passed on for validType to reject.
            String link = tag.getAttr(HTTP_EQUIV);

            if (link != null && link.equalsIgnoreCase(REFRESH)) {
                link = tag.getAttr(CONTENT);

                if (link != null && link.length() > 0) {
                    int index = link.toLowerCase(Locale.ENGLISH).indexOf(URLEQ);

                    if (index != -1) {
                        link = link.substring(index + URLEQ.length());
                    }
                }

                linksToTest.add(new Link(CONTENT, link));
            }
        } else if (element.equals(MATH)) {
            linksToTest.add(new Link(ALTIMG, tag.getAttr(ALTIMG), true));
            
        } else if (element.equals(MENUITEM) || element.equals(COMMAND)) {
            linksToTest.add(new Link(ICON, tag.getAttr(ICON), true));

        } else if (element.equals(VIDEO)) {
            linksToTest.add(new Link(SRC, tag.getAttr(SRC), true));
            linksToTest.add(new Link(POSTER, tag.getAttr(POSTER), true));

        } else if (element.equals(FORM) && maxPages != 1) {
            String action = tag.getAttr(ACTION);

            if (action != null) {   
                lookForMatchingForm(action, linksToTest, tag, ACTION, false);
            } else {
                formsWithoutActions.add(tag);
            }
        }

        // Inline style URLs are read with the configured CSS level, and only when broken links are
        // reported.
        if (cssLevel != null && reportBroken) {
            String style = tag.getAttr(STYLE);

            if (style != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(style);
                List<String> links = option.getCSSLinks(sb, cssLevel);

                if (links != null) {
                    for (String linkURL : links) {
                        if (linkURL != null) {
                            linksToTest.add(new Link(STYLE, linkURL, true));
                        }
                    }
                }
            }
        }

        if (tag.getAttr(VOCAB) != null) {
            linksToTest.add(new Link(VOCAB, tag.getAttr(VOCAB), true));            
        }
        
        if (tag.getAttr(ARIA_DESCRIBEDAT) != null) {
            linksToTest.add(new Link(ARIA_DESCRIBEDAT, tag.getAttr(ARIA_DESCRIBEDAT)));            
        }

        // The base href was handled above as the new base, so it is not tested as a link.
        if (!element.equals("base") && tag.getAttr(HREF) != null) {
            linksToTest.add(new Link(HREF, tag.getAttr(HREF)));
        }

        // itemtype and profile are whitespace-separated lists handled like ping.
        String itemType = tag.getAttr(ITEMTYPE);

        if (itemType != null && itemType.length() > 0) {
            StringTokenizer st = new StringTokenizer(itemType);

            while (st.hasMoreTokens()) {
                linksToTest.add(new Link(ITEMTYPE, st.nextToken(), true));
            }
        }

        String profile = tag.getAttr(PROFILE);

        if (profile != null && profile.length() > 0) {
            StringTokenizer st = new StringTokenizer(profile);

            while (st.hasMoreTokens()) {
                linksToTest.add(new Link(PROFILE, st.nextToken(), true));
            }
        }

        // dontFollow links are skipped unless broken links are reported; the metaRefresh flag is
        // true only for a meta content link.
        for (Link link : linksToTest) {
            if (reportBroken || !link.isDontFollow()) {
                processLink(link.getLink(), link.isDontFollow(), tag, pieces, link.getAttribute(), link.getFormNumber(), 
                            CONTENT.equals(link.getAttribute()));
            }
        }
    }

    /**
     * Matches an action against the forms configured on the command line, after the same query and
     * session trimming applied to links. The first unbound form whose action URL equals the
     * action, or matches it when flagged as a regex, is bound: its defaults are read from the page
     * and a Link carrying its form number is added. An empty action matches only a form configured
     * with no action URL and is tested as the page itself through referer. Returns the form tag,
     * or null when a formaction control has no enclosing form.
     */
    private Piece lookForMatchingForm(String action, List<Link> linksToTest, Piece tag, String attribute, boolean formaction) {
        action = action.trim();

        if (noQuery) {
            action = trimQuery(action);
        }

        if (noSession) {
            action = trimRewrite(action);
        }
        
        Piece formTag = tag;
        
        if (formaction) {
            formTag = ValidationTools.getParentItem(tag, FORM);
            
            if (formTag == null) {
                return null;
            }
        }

        Map<Integer, Form> forms = cl.getForms();

        for (int formNumber : forms.keySet()) {
            if (formsFound.contains(formNumber)) {
                continue;
            }

            String actionUrl = forms.get(formNumber).getActionURL();

            if (action.length() == 0) {
                if (actionUrl == null) {
                    setFormDefaults(formNumber, tag, formTag, pieces, formaction);
                    LOGGER.fine("Matching form action found: " + action);
                    // referer holds the page URL, or null for a file page.
                    linksToTest.add(new Link(attribute, referer, false, formNumber));
                    formsFound.add(formNumber);

                    break;
                }
            } else if (actionUrl != null) {
                boolean actionRegex = forms.get(formNumber).isActionRegex();
                
                if (((actionRegex && action.matches(actionUrl)) || action.equals(actionUrl))) {
                    setFormDefaults(formNumber, tag, formTag, pieces, formaction);
                    LOGGER.fine("Matching form action found: " + action);
                    linksToTest.add(new Link(attribute, action, false, formNumber));
                    formsFound.add(formNumber);

                    break;
                }
            }
        }

        return formTag;
    }

    /**
     * Rebuilds a configured form's name/value pairs from the page's controls. Disabled controls
     * are left out, checkboxes and radios count only when checked, and submit controls only when
     * no button was chosen or theirs is the chosen one. The method is POST only when the attribute
     * says post in any case; anything else means GET. The pairs are reset before the controls are
     * read and completed after.
     */
    private void setFormDefaults(int formNumber, Piece tag, Piece formTag, List<Piece> pieces, boolean formaction) {
        // A formaction control's own formmethod wins; without one the enclosing form's method is
        // used.
        String method = formaction ? tag.getAttr(FORM_METHOD) : tag.getAttr(METHOD);
        
        if (method == null && formaction) {
            method = formTag.getAttr(METHOD);
        }
        
        if (method != null && (method.equalsIgnoreCase(GET) || method.equalsIgnoreCase(POST))) {
            cl.setFormPost(formNumber, method.equalsIgnoreCase(POST));
        } else {
            cl.setFormPost(formNumber, false);
        }

        cl.resetNVPairs(formNumber);

        // the submit button chosen by the client, if any
        String submitButton = cl.getSubmitButton(formNumber);
        
        // a formaction button always submits itself
        if (formaction) {
            submitButton = tag.getAttr(NAME);
            
            if (submitButton == null) {
                submitButton = "";
            }
        }

        // An empty name means no button was chosen, so every named submit control is added; e.g. a
        // chosen "save" keeps only the control named "save".
        boolean checkSubmit = submitButton.length() > 0;

        /////////////////////////////////////////////////////////////////////////////////////////
        // get the buttons
        /////////////////////////////////////////////////////////////////////////////////////////

        List<Piece> buttonTags = ValidationTools.findInnerTags(formTag, pieces, BUTTON);

        // Buttons default to type submit; only named, enabled submit buttons contribute, with
        // their value or else their inner text.
        for (Piece buttonTag : buttonTags) {
            Map<String, RealAttribute> attrs = buttonTag.getAttributes();
            String name = buttonTag.getAttr(NAME);
            String type = buttonTag.getAttr(TYPE);

            if (type == null) {
                type = SUBMIT;
            }

            if (name != null) {
                if (type.equals(SUBMIT)) {
                    
                    if (!attrs.containsKey(DISABLED)) {
                        String value = buttonTag.getAttr(VALUE);

                        if (value == null) {
                            value = ValidationTools.findInnerText(buttonTag, pieces);
                        }

                        // only the chosen submit button, if one was given
                        if (!checkSubmit || submitButton.equals(name)) {
                            cl.addNVPair(formNumber, name, value, false);
                        }
                    }
                }
            }
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        // get the text areas
        /////////////////////////////////////////////////////////////////////////////////////////

        List<Piece> textAreaTags = ValidationTools.findInnerTags(formTag, pieces, TEXTAREA);

        // Text areas submit their inner text and are not filtered by the chosen button.
        for (Piece textArea : textAreaTags) {
            Map<String, RealAttribute> attrs = textArea.getAttributes();
            String name = textArea.getAttr(NAME);

            if (name != null) {
                if (!attrs.containsKey(DISABLED)) {
                    String value = ValidationTools.findInnerText(textArea, pieces);

                    cl.addNVPair(formNumber, name, value, false);
                }
            }
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        // get the input tags
        /////////////////////////////////////////////////////////////////////////////////////////

        List<Piece> inputTags = ValidationTools.findInnerTags(formTag, pieces, INPUT);

        // Inputs default to type text; text, hidden and password inputs submit only when they have
        // a value attribute, and types not listed here add nothing.
        for (Piece inputTag : inputTags) {

            Map<String, RealAttribute> attrs = inputTag.getAttributes();
            String name = inputTag.getAttr(NAME);
            String type = inputTag.getAttr(TYPE);

            if (type == null) {
                type = TEXT;
            }

            if (name != null) {
                if (!attrs.containsKey(DISABLED)) {
                    String value = inputTag.getAttr(VALUE);

                    if (TEXT.equals(type) || HIDDEN.equals(type) || PASSWORD.equals(type)) {
                        if (value != null) {
                            cl.addNVPair(formNumber, name, value, false);
                        }
                    } else if (SUBMIT.equals(type)) {
                        if (value != null && (!checkSubmit || submitButton.equals(name))) {
                            cl.addNVPair(formNumber, name, value, false);
                        }
                    } else if (CHECKBOX.equals(type)) {
                        if (attrs.containsKey(CHECKED) && value != null) {
                            cl.addNVPair(formNumber, name, value, false);
                        }
                    } else if (RADIO.equals(type)) {
                        if (attrs.containsKey(CHECKED) && value != null) {
                            // Radios pass true, the same flag processOption passes for a select
                            // without multiple.
                            cl.addNVPair(formNumber, name, value, true);
                        }
                    }
                }
            }
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        // get the selects and the options
        /////////////////////////////////////////////////////////////////////////////////////////

        List<Piece> selectTags = ValidationTools.findInnerTags(formTag, pieces, SELECT);

        for (Piece selectTag : selectTags) {
            Map<String, RealAttribute> attrs = selectTag.getAttributes();
            String name = selectTag.getAttr(NAME);

            if (name != null) {
                if (!attrs.containsKey(DISABLED)) {
                    // single is true unless the select has the multiple attribute, and is passed
                    // on with each selected option.
                    boolean single = !attrs.containsKey(MULTIPLE);

                    // need to step through the inner tags looking for optgroup's and option's
                    if (selectTag.hasMatchingTag()) {
                        // Walks indexes into pieces between the select and its end tag; indexOf
                        // finds the first equal piece.
                        int startIndex = pieces.indexOf(selectTag) + 1;
                        Piece endTag = selectTag.getMatchingTag();
                        int endIndex = pieces.indexOf(endTag);

                        for (int i = startIndex; i < endIndex; i++) {
                            Piece inner = pieces.get(i);

                            if (!inner.isEndTag()) {
                                String innerElement = inner.getStrippedElement();

                                if (innerElement != null) {
                                    Map<String, RealAttribute> innerAttrs = inner.getAttributes();

                                    // An enabled optgroup contributes the options findInnerTags
                                    // finds in it; a disabled one is passed over here.
                                    if (innerElement.equals(OPTGROUP) && (innerAttrs == null || !innerAttrs.containsKey(DISABLED))) {
                                        List<Piece> optionTags = ValidationTools.findInnerTags(inner, pieces, OPTION);

                                        for (Piece optionTag : optionTags) {
                                            processOption(optionTag, pieces, name, single, formNumber);
                                        }
                                    } else if (innerElement.equals(OPTION)) {
                                        processOption(inner, pieces, name, single, formNumber);
                                    } else if (innerElement.equals(SELECT)) {
                                        // skip all tags within this one
                                        if (inner.hasMatchingTag()) {
                                            // Jumps to the nested select's end tag; the loop's i++
                                            // then steps past it.
                                            i = pieces.indexOf(inner.getMatchingTag());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        cl.completeNVPairs(formNumber);
        LOGGER.fine(cl.getNVPairs(formNumber).toString());
    }

    /**
     * Adds an option's value, or its inner text when it has no value attribute, under the select's
     * name; an option with no attributes cannot be selected, so it adds nothing.
     */
    private void processOption(Piece optionTag, List<Piece> pieces, String name, boolean single, int formNumber) {

        Map<String, RealAttribute> attrs = optionTag.getAttributes();

        if (attrs != null) {
            // only enabled, selected options are submitted
            if (!attrs.containsKey(DISABLED) && attrs.containsKey(SELECTED)) {
                String value = optionTag.getAttr(VALUE);

                if (value == null) {
                    value = ValidationTools.findInnerText(optionTag, pieces);
                }

                cl.addNVPair(formNumber, name, value, single);
            }
        }
    }

    /**
     * Resolves a raw link through testLink and, if it is new and in scope, either queues it as a
     * page or submits a test. Form actions are queued straight into pagesToCheck, with the
     * resolved URL stored on the form, rather than tested here.
     */
    private void processLink(String link, boolean dontFollow, Piece piece, List<Piece> pieces, String attribute, int formNumber, boolean metaRefresh) {
        // e.g. with maxPages 10, 10 pages already queued and no broken-link reporting, nothing is
        // processed.
        if (!stopLinkCheck && (reportBroken || maxPages <= 0 || pagesToCheck.size() < maxPages)) {
            link = testLink(link, piece, pieces, attribute, false, baseUrl, formNumber);

            // On an identity provider page only form actions and meta refreshes are queued; every
            // other link is dropped untested.
            if (link != null && skipIdpLinks) {
                if (formNumber > 0) {
                    cl.getForms().get(formNumber).setResolvedActionURL(link);
                    pagesToCheck.add(new PageReference(link, urlOrigin, referer, true, false));
                    validator.pagesLeft++;
                    linksTested.putIfAbsent(link, new ArrayList<ValidationProblem>());
                    LOGGER.fine("Form added to list of pages to check: " + link);
                } else if (metaRefresh) {
                    pagesToCheck.add(new PageReference(link, urlOrigin, referer, false, false));
                    validator.pagesLeft++;
                    linksTested.putIfAbsent(link, new ArrayList<ValidationProblem>());
                    LOGGER.fine("Refresh added to list of pages to check: " + link);
                }

                return;
            }

            // In scope when remote links are followed, or when the link is not excluded and either
            // broken links are reported, it lies under the origin path, or, without follow-below,
            // it is on the origin host.
            if (link != null && (cl.isFollowRemoteLinks() ||
                    !excludedFolders(link) &&
                    (reportBroken || TestLink.subPath(link, urlOrigin, cl.isIgnoreCase()) ||
                    !cl.isFollowBelow() && TestLink.sameHost(link, urlOrigin)))) {
                LOGGER.fine(LINK_COUNT + (++linkCount));
                String lowerCaseLink = link.toLowerCase(Locale.ENGLISH);

                // Links to these validator services are marked as tested with no problems and
                // never requested.
                if (lowerCaseLink.indexOf(W3C_CSS_VALIDATOR) != -1 || lowerCaseLink.indexOf(W3C_VALIDATOR) != -1 ||
                        lowerCaseLink.indexOf(TV_REVALIDATE) != -1 || lowerCaseLink.indexOf(TV_VALIDATE_1) != -1 ||
                        lowerCaseLink.endsWith(TV_VALIDATE_2) || lowerCaseLink.indexOf(TV_FEEDBACK_1) != -1 || 
                        lowerCaseLink.endsWith(TV_FEEDBACK_2)) {
                    linksTested.putIfAbsent(link, new ArrayList<ValidationProblem>());
                } else {
                    if (formNumber > 0) {
                        cl.getForms().get(formNumber).setResolvedActionURL(link);
                        pagesToCheck.add(new PageReference(link, urlOrigin, referer, true, false));
                        validator.pagesLeft++;
                        linksTested.putIfAbsent(link, new ArrayList<ValidationProblem>());
                        LOGGER.fine("Form added to list of pages to check: " + link);
                    } else if (lowerCaseLink.startsWith(FILE)){
                        
                        // file: links run on the single file thread; every other link, including
                        // any scheme validType lets through, goes to the HTTP executor.
                        TestLink tl = new TestFileLink(link, piece, attribute, urlOrigin, dontFollow, linksTested, reportBroken, cl);
                        Future<LinkResult> future = fileExecutor.submit(tl);
                        testLinksMap.put(future, tl);
                    } else {
    
                        // The HTTP test is given this instance, the referer and the pause set for
                        // single-thread mode.
                        TestLink tl = new TestHttpLink(this, link, referer, piece, attribute, urlOrigin, dontFollow, linksTested, cl,
                                pause);

                        Future<LinkResult> future = httpExecutor.submit(tl);
                        testLinksMap.put(future, tl);
                    }
                }
            }

            return;
        }
    }    
    
    public boolean excludedFolders(String link) {
        if (cl.isIgnoreCase()) {
            link = link.toLowerCase(Locale.ENGLISH);
        }
        
        if (link.startsWith(FILE)) {
            link = FileUtils.getSchemeless(link);
        } else {
            try {
                // A link that java.net.URL cannot parse is matched as it stands.
                String linkHost = new URL(link).getHost();
                int index = link.indexOf(linkHost);
                
                if (index > 0) {
                    String newLink = link.substring(0, index) + linkHost.toLowerCase(Locale.ENGLISH);
                    index += linkHost.length();
                    
                    if (index < link.length()) {
                        newLink += link.substring(index);
                    }
                    
                    link = newLink;
                }
            } catch (MalformedURLException e) { }
        }

        for (Pattern folder : cl.getPatternsToInclude(urlOrigin)) {
            if (folder.matcher(link).matches()) {
                LOGGER.fine("Included " + link);
                return false;
            }
        }

        for (Pattern folder : cl.getPatternsToExclude(urlOrigin)) {
            if (folder.matcher(link).matches()) {
                LOGGER.fine("Excluded " + link);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the link is a fragment of this page, so testLink does not request it; a
     * bare "#" is always accepted. Otherwise the decoded fragment must equal a decoded name or id
     * of some tag, e.g. "#top%20bar" matches id="top bar", or the tag gets a bad-anchor problem,
     * the redirect variant when redirected is set. validType runs first and rejects null and empty
     * links, so the string has a first character.
     */
    private boolean localAnchor(String link, Piece tag, List<Piece> pieces, String attribute, boolean redirected) {
        if (link.charAt(0) != '#') {
            return false;
        }

        if (HASH.equals(link)) {
            return true;
        }

        link = link.substring(1, link.length());

        try {
            // A decoding failure is logged and the undecoded text is compared instead.
            link = URLDecoder.decode(link, "UTF-8");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "URL Decoder Failure", e);
        }

        if (pieces != null) {
            boolean foundMatching = false;

            for (Piece target : pieces) {
                if (!(target instanceof Tag)) {
                    continue;
                }

                String name = target.getAttr(NAME);

                if (name != null) {
                    try {
                        name = URLDecoder.decode(name, "UTF-8");
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "URL Decoder Failure", e);
                    }

                    if (name.equals(link)) {
                        foundMatching = true;
                        break;
                    }
                }

                String id = target.getAttr(ID);

                if (id == null) {
                    continue;
                }

                try {
                    id = URLDecoder.decode(id, "UTF-8");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "URL Decoder Failure", e);
                }

                if (id.equals(link)) {
                    foundMatching = true;
                    break;
                }
            }

            if (!foundMatching) {
                if (attribute != null) {
                    tag.setProblemValue(redirected ? ValidationProblem.BAD_REDIRECT_ANCHOR : ValidationProblem.BAD_ANCHOR, attribute);
                } else {
                    tag.setProblem(redirected ? ValidationProblem.BAD_REDIRECT_ANCHOR : ValidationProblem.BAD_ANCHOR);
                }
            }

            return true;
        }

        // Without pieces the fragment cannot be looked up and is accepted.
        return true;
    }

    /**
     * Returns true only for links that should be resolved and tested. Null and empty links and the
     * okProtocols schemes are skipped silently; the protocols schemes are skipped with a problem
     * on the tag. Any other text passes, including http, https, file and relative paths.
     */
    private static boolean validType(String link, Piece tag, String attribute) {
        if (link == null || link.length() == 0) {
            return false;
        }

        link = link.toLowerCase(Locale.ENGLISH);

        for (String protocol : okProtocols) {
            if (link.startsWith(protocol)) {
                return false;
            }
        }

        for (String protocol : protocols) {
            if (link.startsWith(protocol)) {
                if (attribute != null) {
                    tag.setProblemValue(ValidationProblem.UNSUPPORTED_PROTOCOL, attribute);
                } else {
                    tag.setProblem(ValidationProblem.UNSUPPORTED_PROTOCOL);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Turns a raw attribute value into the form used as a linksTested key, or null when it should
     * not be tested. Absolute http, https and file links are syntax-checked and normalised, the
     * origin itself is dropped and a trailing slash on a root path removed; anything else is
     * resolved against base. Then &amp; is undone, query and session parts are trimmed as the
     * options say, and the fragment is dropped.
     */
    private String tidyUpLink(String link, Piece tag, String attribute, boolean redirected, String base) {
        link = link.trim();

        // javascript links, don't test
        if (link.toLowerCase(Locale.ENGLISH).startsWith(JAVASCRIPT)) {
            return null;
        }

        // anything that isn't an absolute http, https or file link is resolved against the base
        if (!link.toLowerCase(Locale.ENGLISH).startsWith("http://") && !link.toLowerCase(Locale.ENGLISH).startsWith("https://") && !link.toLowerCase(Locale.ENGLISH).startsWith(FILE)) {
            // Relative links and other schemes are resolved here; a null result is reported as bad
            // characters.
            link = FileUtils.resolveRelativeUrl(link, base, ee);

            if (link == null) {
                logBadLink(link, redirected, tag, attribute);
                return null;
            }
        } else {
            if (!validURI(link, redirected, tag, attribute)) {
                return null;
            }

            try {
                // If normalisation fails the link is used as it was.
                link = FileUtils.normaliseUrl(link);

            } catch (URISyntaxException e) {

            }

            // don't test the origin url again
            if (link.equalsIgnoreCase(urlOrigin) || link.equalsIgnoreCase(urlOrigin + SLASH)) {
                // The origin is compared with and without a trailing slash, ignoring case.
                return null;
            }

            try {
                if (link.charAt(link.length() - 1) == '/' && SLASH.equals(new URL(link).getPath())) {
                    link = link.substring(0, link.length() - 1);
                }
            } catch (MalformedURLException e) {

            }
        }

        // Undoes &amp; left in attribute values.
        link = AMP_PATTERN.matcher(link).replaceAll(AMP);

        if (noQuery) {
            link = trimQuery(link);
        }

        if (noSession) {
            link = trimRewrite(link);
        }

        // The fragment is removed last, so links that differ only in their anchor share one test.
        return trimAnchors(link);
    }

    /**
     * Records a bad-character problem on the tag, against the attribute when one is named and with
     * the redirected variant when redirected is set; the link text itself goes only to the log.
     */
    private void logBadLink(String testLink, boolean redirected, Piece tag, String attribute) {
        if (attribute != null) {
            if (redirected) {
                tag.setProblemValue(ValidationProblem.newLinkError(ValidationProblem.BAD_REDIRECTED_CHAR_NUM, "Bad character(s) found in redirected link in attribute '" + attribute + "':"), attribute);
            } else {
                tag.setProblemValue(ValidationProblem.newLinkError(ValidationProblem.BAD_CHAR_NUM, "Bad character(s) found in link in attribute '" + attribute + "':"), attribute);
            }
        } else {
            if (redirected) {
                tag.setProblem(ValidationProblem.newLinkError(ValidationProblem.BAD_REDIRECTED_CHAR_NUM, "Bad character(s) found in redirected link:"));
            } else {
                tag.setProblem(ValidationProblem.newLinkError(ValidationProblem.BAD_CHAR_NUM, "Bad character(s) found in link:"));
            }
        }

        LOGGER.fine("BAD LINK : " + testLink);
    }

    /**
     * Accepts a link that java.net.URI can parse either as written or after entity decoding
     * through ee; one that fails both, such as a link with a raw space, is logged as bad.
     */
    private boolean validURI(String testLink, boolean redirected, Piece tag, String attribute) {
        try {
            new URI(testLink);
        } catch (Exception e) {
            // Only the first element of the decoder's result is kept.
            testLink = ee.decode(testLink, false, false)[0];

            try {
                new URI(testLink);
            } catch (Exception e2) {
                logBadLink(testLink, redirected, tag, attribute);
                return false;
            }
        }

        return true;
    }

    /**
     * Removes a session id added to the path after a ';' (e.g. ;jsessionid=xxxx),
     * keeping any query string.
     */
    private String trimRewrite(String url) {
        // hunt for & or ?
        int index1 = url.indexOf('&');

        // With no '&' or '?' the limit is the end of the string, so any ';' qualifies.
        if (index1 == -1) {
            index1 = url.length();
        }

        int index2 = -1;
        String suffix = "";

        if ((index2 = url.indexOf('?')) != -1) {
            suffix = url.substring(index2);
        }

        if (index2 == -1) {
            index2 = url.length();
        }

        // see if a ';' appears before this
        int index = -1;

        // The ';' must come before both the first '&' and the first '?'; e.g.
        // "/p;jsessionid=1?x=1" gives "/p?x=1", while "/p?x=1;y" is left alone.
        if ((index = url.indexOf(';')) != -1 && index < index1 && index < index2) {
            // now strip this stuff
            String prefix = url.substring(0, index);
            url = prefix + suffix;
        }

        return url;
    }

    /**
     * Drops everything from the first '?', fragment included; e.g. "a?b#c" gives "a".
     */
    private String trimQuery(String url) {
        // see if a '?' appears
        int index = -1;

        if ((index = url.indexOf('?')) != -1) {
            // now strip this stuff
            url = url.substring(0, index);
        }

        return url;
    }

    /**
     * Drops everything from the first '#', so "page#top" and "page" become the same key.
     */
    private String trimAnchors(String url) {
        // see if a '#' appears
        int index = -1;

        if ((index = url.indexOf('#')) != -1) {
            // now strip this stuff
            url = url.substring(0, index);
        }

        return url;
    }

    /**
     * Returns the tidied link when this call is the first to claim it in linksTested, meaning the
     * caller should test it. Returns null for skipped types, local anchors, links tidyUpLink
     * rejects and links already claimed; in the last case the piece is recorded in notTested so
     * run can copy the shared result onto it.
     */
    public String testLink(String link, Piece tag, List<Piece> pieces, String attribute, boolean redirected, String base, int formNumber) {
        String result = null;

        if (validType(link, tag, attribute) && !localAnchor(link, tag, pieces, attribute, redirected)) {
            link = tidyUpLink(link, tag, attribute, redirected, base);

            if (link != null) {
                // a form that submits to its own page is still tested once
                if (formNumber > 0 && link.equalsIgnoreCase(base) && !cl.isFormTested(link)) {
                    // If the page is already in linksTested the link is marked as a tested form,
                    // so a later submission to the same page is handled as an ordinary repeat;
                    // either way this form's link is returned.
                    if (linksTested.putIfAbsent(link, new ArrayList<ValidationProblem>()) != null) {
                        cl.addFormTested(link);
                    }
                    result = link;
                } else if (linksTested.putIfAbsent(link, new ArrayList<ValidationProblem>()) != null) {
                    // notTested holds one link per piece; if a piece reuses several links,
                    // putIfAbsent keeps only the first.
                    notTested.putIfAbsent(tag, link);
                } else {
                    result = link;
                }
            }
        }

        return result;
    }
}
