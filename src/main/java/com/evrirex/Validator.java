/*
 * Runs one validation session: `main` turns command-line arguments into a configured
 * `CommandLineParser`, and `validate` opens the starting page, prepares the results folders and a
 * `MainReportPage`. It then validates the first page with `processSource` and passes the queue in
 * `pagesToCheck` to the option's `recurse` method. For each page, `processSource` splits the
 * source into pieces and settles on a DTD, trying a best fit when needed. `preprocess` inserts
 * implied tags, works out nesting and runs `HTMLValidation`, after which link, CSS, spelling,
 * accessibility and basic checks run in a thread pool. Each page's `TagReport` totals are merged
 * into run-wide counters that feed the summary report and the exit status. Cancellation is shared
 * through a volatile flag plus shutting down the current pool, and progress goes out as
 * `ActionEvent`s to a single listener.
 */
package com.evrirex;

import com.evrirex.app.AuthenticationDialog;
import com.evrirex.app.InfoPanelFactory;
import com.evrirex.app.WaitFrame;
import com.evrirex.exceptions.CancelledException;
import com.evrirex.exceptions.ValidationException;
import com.evrirex.options.Option;
import com.evrirex.options.OptionFactory;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.parser.DTDParser;
import com.evrirex.parser.RuleParser;
import com.evrirex.parser.TagParser;
import com.evrirex.reports.MainReportPage;
import com.evrirex.reports.TagReport;
import com.evrirex.sgml.Data;
import com.evrirex.sgml.Element;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.SupportedDTDs;
import com.evrirex.sgml.Tag;
import com.evrirex.spelling.SpellCheck;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.utils.GetFile;
import com.evrirex.utils.PageReference;
import com.evrirex.utils.TVCookieHandler;
import com.evrirex.utils.TVProxySelector;
import com.evrirex.utils.TVReader;
import com.evrirex.validations.AccessibilityValidation;
import com.evrirex.validations.BasicValidation;
import com.evrirex.validations.HTMLValidation;
import com.evrirex.validations.LinkValidation;
import com.evrirex.validations.SpellingValidation;
import com.evrirex.validations.problem.ValidationProblem;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Extends `Thread` so that `kill` can interrupt it. In extension mode `main` registers the
 * instance as its own listener, so the progress events it raises are also handled here.
 */
public class Validator extends Thread implements Cancellor,ActionListener {

	/**
	 * The file that results will be saved in.
	 */
	static final String RESULTS_FILE = "EvriRex";
	
	/**
	 * Each name in `IMAGES` is copied from this folder under the installation folder into the
	 * results images folder once the summary report is closed.
	 */
	private static final String IMAGE_FOLDER = "images/";
	private static final String[] IMAGES = new String[] {"mainstyle.css", "jquery.js", "jquery-ui.min.js", "jquery-ui.min.css", "jquery-ui.theme.min.css", "tv.js",
		"up.gif", "down.gif", "left.gif", "right.gif", "right_sm.gif", "contract.gif", "expand.gif", "null.gif", "tvheader2.gif", "ln_validated.gif", "sn_validated.gif"};
	
	/**
	 * The name of the directory where the results will be stored.
	 */
	private static final String OUTPUT_DIR = "Results";
    
    /**
     * An HTML fragment; `BIG_PROBLEM` extends it and ends with an open `pre` element, so whatever
     * uses it must append the error text and close that element.
     */
    public static final String PROBLEM_MESSAGE = "<h2>Problem with service</h2><p><span class=\"error\">You may need to check your parameters and try again.</span></p>";
    
    public static final String BIG_PROBLEM = PROBLEM_MESSAGE + "<p><span class=\"error\">If this was not a user error and you have specified an email address you will be contacted when the following error has been corrected: </span></p><pre>";

	/**
	 * The `ValidationException` message used when no input stream could be opened for the first
	 * page.
	 */
	private static final String NO_STARTING_WEB_PAGE = "No Starting Web Page";

    /**
     * Used by `lastSlash` to find where the origin part of a URL ends.
     */
    private static final String SLASH = "/";

    /**
     * Printed before each page's URL unless standard output is reserved for the results path or
     * the results themselves.
     */
    private static final String VALIDATING = "Validating ";

    /**
     * The element names from here on are compared with `getStrippedElement` while implied `html`,
     * `head` and `body` tags are added.
     */
    private static final String HTML = "html";

    private static final String BODY = "body";

    private static final String HEAD = "head";

    private static final String DOCTYPE = "!doctype";

    private static final String ISINDEX = "isindex";

    /**
     * `TITLE` through `OBJECT` are treated as head content, and the first start tag that matches
     * none of them marks where an implied body begins.
     */
    private static final String TITLE = "title";
    
    private static final String META = "meta";

    private static final String LINK = "link";

    private static final String BASE = "base";

    private static final String STYLE = "style";

    private static final String NEXTID = "nextid";

    private static final String TEMPLATE = "template";

    private static final String SCRIPT = "script";

    private static final String ITEMREF = "itemref";

    private static final String NOSCRIPT = "noscript";

    private static final String OBJECT = "object";

    private static final String NOFRAMES = "noframes";

    private static final String FRAMESET = "frameset";

    /**
     * End-tag names carry a leading slash and become the text of virtual end tags.
     */
    private static final String HTML_END = "/html";

    private static final String HEAD_END = "/head";

    private static final String BODY_END = "/body";
    
    public static final String UPLOADED_PAGE = "Uploaded Page";

	/**
	 * Separates the problem-page count from the page name in the action command of a progress
	 * event; `actionPerformed` splits on it again.
	 */
	static final String SEP = " ";

	/**
	 * The directory this application will create to store the results in.
	 */
	private String outputDir = OUTPUT_DIR;
    
    /**
     * A table that has the links that have already been tested in it.
     * This is so that no link should be tested twice.
     */
	private ConcurrentMap<String,List<ValidationProblem>> linksTested = new ConcurrentHashMap<String,List<ValidationProblem>>();
    
    /**
     * The total_validator works by validating pages then following the links on the page, and
     * on any the pages.  The links to be followed should be contained in this table. 
     */
	private LinkedList<PageReference> pagesToCheck = new LinkedList<PageReference>();
	
    /**
     * The output contains the results of running this application.
     */
	private String results;
    
    /**
     * The number of errors found.
     */
	private long totalErrors = 0;
	
    /**
     * Adds up every page's warning total, just as `totalErrors` does for errors.
     */
    private long totalWarnings = 0;
	
    /**
     * Maps each problem type to counts keyed by problem number. `TagReport.initialiseCountMaps`
     * seeds it and `updateTotals` only adds to types already present as keys.
     */
    private Map<String,Map<String,Integer>> errors = new LinkedHashMap<String,Map<String,Integer>>();
	/**
	 * Run total for each error type, with the same keys as `errors`.
	 */
	private Map<String,Integer> errorTotals = new HashMap<String,Integer>();
	/**
	 * Warning counterparts of `errors` and `errorTotals`, kept the same way.
	 */
	private Map<String,Map<String,Integer>> warnings = new LinkedHashMap<String,Map<String,Integer>>();
	private Map<String,Integer> warningTotals = new HashMap<String,Integer>();

    /**
     * The number of pages that have been validated so far.
     */
	private int pageCount = 0;
	
	/**
	 * Counts pages whose report had at least one error or warning. It is sent with each progress
	 * event and passed to `recurse` and to the summary.
	 */
	private long problemPagesCount = 0;

	/**
	 * The name of the file that the results will be stored in.
	 */
	private String resultsFile = RESULTS_FILE;
    
    /**
     * The folder that the results will be stored under.
     */
    private String tmpDirectory = "";

    /**
	 * Used to parse the command line parameters that are passed in.
	 */
	private CommandLineParser commandLine;

	/**
	 * Created and populated on the first `validate` call and then shared by every instance. It
	 * serves as the encoder until a DTD parser supplies its own.
	 */
	private static EntityEncoder defaultEncoder;
	
	/**
	 * Progress window shown only in extension mode; `cancelFrame` and `actionPerformed` dispose of
	 * it and set it back to null.
	 */
	private static WaitFrame pleaseWait;
	
	/**
	 * Volatile because `cancel` can run on another thread, such as the UI thread, while
	 * `checkCancelled` reads it on the validating one.
	 */
	private volatile boolean cancelled = false;

	private volatile boolean killed = false;

	/**
	 * Decremented by `updateCounts`; `actionPerformed` uses it to show how many pages are still
	 * queued.
	 */
	public int pagesLeft = 0;

	/**
	 * A single listener; `addActionListener` replaces any earlier one instead of adding to a list.
	 */
	private ActionListener listener;

	/**
	 * `getAge` measures elapsed time from this value.
	 */
	private long startTime = 0;

	private String startDate = "";

	/**
	 * The name of the last page report saved, which `validate` returns in place of the summary for
	 * single-page runs.
	 */
	private String subPage;
    
    private String sessionId;
	
    /**
     * The doc type the last page's `TagReport` reported, passed on to the summary.
     */
    private String lastRealDocType;

	/**
	 * Built once per `validate` call when CSS checking is on, then reused for every page's CSS
	 * validation.
	 */
	private RuleParser cssParser;
	
	/**
	 * A new pool is made for each page in `processSource`, and `cancel` shuts down whichever one
	 * is current.
	 */
	private ExecutorService pool;
	
	/**
	 * Entry point when run as an application.
	 */
	@SuppressWarnings("deprecation")
	public static void main(String[] args){
		// The returned flag selects extension mode, which shows a progress frame and leaves the
		// parser out of command-line mode.
		boolean extension = GeneralUtils.basicSettings1(args);
		// `-sslfix` is looked for before the arguments are parsed because `basicSettings2` needs
		// it straight away.
		boolean skipVerifier = false;
		for (String arg : args) {
			if (arg.equals("-sslfix")) {
				skipVerifier = true;
				break;
			}
		}
		GeneralUtils.basicSettings2(skipVerifier);
		CommandLineParser commandLine = null;
		Validator v = null;
		try {
			Option option = OptionFactory.getInstance();
			commandLine = new CommandLineParser(option);
			if (!extension) {
				commandLine.setCommandLine(true);
			}
			commandLine.processArgs(args);
			if (commandLine.useSystemProxy()) {
				System.setProperty("java.net.useSystemProxies", "true");
			}
			((TVProxySelector)ProxySelector.getDefault()).setProxyDetails(commandLine.getProxyDetails());
			AuthenticationDialog.resetCount();
			// If the system look and feel cannot be set, the default one is kept and the run
			// carries on.
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) ;
			} catch (Exception e) {
			}
			v = new Validator();
			v.setCommandLineParser(commandLine);
			if (extension) {
				try {
					// Registering `v` as its own listener routes progress events from `validate`
					// to the panel. A `HeadlessException` is only logged and validation goes on
					// with no frame.
					pleaseWait = new WaitFrame(null, InfoPanelFactory.getProgressPanel(v),"Validating", true, 0);
					pleaseWait.show();
					v.addActionListener(v);
				} catch (HeadlessException he) {
					GeneralUtils.LOGGER.severe(System.getProperty("java.awt.headless"));
					GeneralUtils.LOGGER.log(Level.SEVERE, "Please Wait Frame", he);
				}
			}
			// `validate` returns the path of the results file to open or report.
			String resultsFile = v.validate();
			// The browser opens unless results are hidden. Report text is printed to standard
			// output only for single-page runs.
			if (!commandLine.isHideResults()) {
				GeneralUtils.launchBrowser(new File(resultsFile).toURI().toURL().toString());
			} else if (commandLine.isResultsToStdout() && commandLine.getMaxPages()==1) {
				String results = v.getResults();
				if (results != null) {
					System.out.println(results);
				}
			}
		} catch (Throwable t) {
			GeneralUtils.LOGGER.log(Level.SEVERE, "Validation Failed", t);
			if (commandLine != null && commandLine.isInteract()) {
				cancelFrame();
				JOptionPane.showMessageDialog(new Frame(), t.getMessage()==null ? "Error - No Message" : t.getMessage(), "Validation Error", JOptionPane.ERROR_MESSAGE);
			}
			System.exit(1);
		}
		cancelFrame();
		// Extended status adds 4 when there are errors and 2 when there are warnings. For example,
		// both give 6 and a clean run gives 0.
		int exitStatus = 0;
		if (v!=null && commandLine != null && commandLine.isExtendedStatus()) {
			exitStatus += v.getTotalErrors() > 0 ? 4 : 0;
			exitStatus += v.getTotalWarnings() > 0 ? 2: 0;
		}
		System.exit(exitStatus);
	}

	/**
	 * Synchronized on the class, and setting the field to null makes later calls do nothing.
	 */
	private static synchronized void cancelFrame() {
		if (pleaseWait != null) {
			pleaseWait.dispose();
			pleaseWait = null;
		}
	}

	/**
	 * Runs the whole session and returns the path of the results file: SSL settings, DTD, starting
	 * reader, output folders, first page, queued pages and, last, the summary and images.
	 */
	public String validate() throws Exception {
		// A key store is set up as PKCS12 with an optional JKS trust store. Without one, all six
		// properties are cleared so values from an earlier run in the same JVM do not carry over.
		if (commandLine.getKeyStore() != null) {
			System.setProperty("javax.net.ssl.keyStoreType","pkcs12");
			System.setProperty("javax.net.ssl.keyStore",commandLine.getKeyStore());
			System.setProperty("javax.net.ssl.keyStorePassword",commandLine.getKeyStorePwd());
			if (commandLine.getTrustStore() != null) {
				System.setProperty("javax.net.ssl.trustStoreType","jks");
				System.setProperty("javax.net.ssl.trustStore",commandLine.getTrustStore());
				System.setProperty("javax.net.ssl.trustStorePassword",commandLine.getTrustStorePwd());
			}
		} else {
			System.clearProperty("javax.net.ssl.keyStoreType");
			System.clearProperty("javax.net.ssl.keyStore");
			System.clearProperty("javax.net.ssl.keyStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
		// The parser is null when no DTD is named and none is picked from the prompt; `docType` is
		// then null as well.
		DTDParser parser = getDTD(commandLine.getDtdName());
		commandLine.setParser(parser);
		String docType = parser == null ? null : parser.getOrigDocType();
		TVReader reader = new TVReader();
		String theUrl = commandLine.getTheUrl();
		URL url = null;
		URL origUrl = null;
		boolean httpStream = false;
		String addOnHttpUrl = commandLine.getAddOnHttpUrl();
		if (theUrl != null) {
			// In add-on mode, `theUrl` names a local file whose content is read. The add-on URL
			// becomes the page address, and content type, language, script and style headers come
			// from the command line rather than from a response.
			if (addOnHttpUrl != null) {
				File sourceFile = new File(theUrl);
				reader.setInputStream(FileUtils.getLocalInputStream(sourceFile.getAbsolutePath()));
				String contentType = commandLine.getAddOnHttpContentType();
				if (contentType != null) {
					reader.setContentTypeHeader(commandLine.getAddOnHttpContentType());
					FileUtils.setReaderCharacterSet(reader, commandLine);
				}
				reader.setScriptLanguageHeader(commandLine.hasAddOnHttpContentScript());
				reader.setStyleLanguageHeader(commandLine.hasAddOnHttpContentStyle());
				String contentLanguage = commandLine.getAddOnHttpContentLanguage();
				if (contentLanguage != null) {
					reader.setContentLanguageHeader(commandLine.getAddOnHttpContentLanguage());
				}
				httpStream = true;
				theUrl = addOnHttpUrl;
			}
			try {
				// A failure to normalise and a failure to parse both end in the same
				// `ValidationException`.
				theUrl = FileUtils.normaliseUrl(theUrl);
			} catch (URISyntaxException e1) {
				throw new ValidationException("Invalid URL supplied");
			}
			try {
				url = new URL(theUrl);
				origUrl = url;
			} catch (MalformedURLException e) {
				throw new ValidationException("Invalid URL supplied");
			}
			// The cookie handler and authenticator are installed for the starting URL before the
			// first fetch.
			CookieHandler.setDefault(new TVCookieHandler(commandLine.getCookiePolicy(), commandLine.getCookies(), theUrl));
			GeneralUtils.getAuthenticator().addServerAuthentication(commandLine.getUserName(), commandLine.getPassword(), theUrl, null);
			GeneralUtils.getAuthenticator().addProxyAuthentication(commandLine.getProxyDetails());
			GeneralUtils.logProxies(url);
			if (addOnHttpUrl == null) {
				// `getReader` uses a two-slot array. Slot 0 goes in as the requested URL and comes
				// back as the one the reader ended on, and a non-null slot 1 marks an HTTP stream.
				URL[] urls = new URL[2];
				urls[0] = url;
				reader  = FileUtils.getReader(urls, true, commandLine, commandLine.getReferer(), true, null);
				url = urls[0];
				httpStream = urls[1] != null;
			}
		} else if (commandLine.getFileUri() == null) {
			// With neither URL nor file given, interactive users pick a local page. If they
			// cancel, the stream stays null and the check below throws.
			if (commandLine.isInteract()) {
				GetFile fileChooser = new GetFile();
				fileChooser.browse("Select a Web Page", new String[]{".htm",".html"});
				if (fileChooser.getInputStream() != null) {
					reader.setInputStream(fileChooser.getInputStream());
					reader.setContentType(FileUtils.getContentType(fileChooser.getFile()));
					File sourceFile = fileChooser.getFile();
					url = sourceFile.toURI().toURL();
					origUrl = url;
				}
			}
		} else {
			File sourceFile = new File(commandLine.getFileUri());
			reader.setInputStream(FileUtils.getLocalInputStream(sourceFile.getAbsolutePath()));
			reader.setContentType(FileUtils.getContentType(sourceFile));
			url = sourceFile.toURI().toURL();
			origUrl = url;
		}
		if (reader.getInputStream() == null) {
			throw new ValidationException(NO_STARTING_WEB_PAGE);
		}
		theUrl = url.toString();
		int index = lastSlash(theUrl);
		String urlOrigin = theUrl.substring(0, index);
		String idpOrigin = urlOrigin;
		String theOrigUrl = origUrl.toString();
		if (commandLine.isSso()) {
			index = lastSlash(theOrigUrl);
			urlOrigin = theOrigUrl.substring(0, index);
		}
		GeneralUtils.LOGGER.info(theOrigUrl + " : " + theUrl + " : " + urlOrigin);

		String thePageName = null;

		String imagesDir = null;
		String imagesSubDir = null;
		MainReportPage mainReportPage = null;
		try {
			outputDir = OUTPUT_DIR;
			// The results folder is created only when results are not suppressed.
			tmpDirectory = commandLine.getResultsFolder(!commandLine.getOption().isSuppressResults());
			// With unique results, the output folder gets a unique name and the results file
			// shares it. Otherwise the file is `tmpDirectory` + `EvriRex.html`.
			if (commandLine.isUniqueResultsFile()) {
				outputDir = commandLine.getOption().getUniqueOutputDir(outputDir);
				resultsFile = outputDir;
			}
			resultsFile = tmpDirectory + resultsFile + ".html";
			// The page name is the original URL from the command line if given, otherwise the URL
			// for HTTP streams, or else the absolute path of the local file.
			thePageName = commandLine.getOrigUrl();
			if (thePageName == null) {
				if (httpStream) {
					thePageName = theUrl;
				} else {
					thePageName = new File(new URI(theUrl)).getAbsolutePath();
				}
			}
			mainReportPage = new MainReportPage(thePageName, outputDir, resultsFile, commandLine.getOptionValues());
			// Seeds the run-wide maps so that `updateTotals` has every problem type as a key.
			TagReport.initialiseCountMaps(errors, errorTotals, warnings, warningTotals);
			// For example, `/tmp/Results` leads to `/tmp/Results/../images` and
			// `/tmp/Results/../images/images` for the copied assets.
			outputDir = tmpDirectory + outputDir;
			imagesDir = outputDir + "/../images";
			imagesSubDir = imagesDir + "/images";
			if (!commandLine.getOption().isSuppressResults()) {
				// Only the page-report folder is emptied first, so reports from an earlier run do
				// not mix in. The images folders are kept.
				createOutputDirectory(outputDir, true);
				createOutputDirectory(imagesDir, false);
				createOutputDirectory(imagesSubDir, false);
			}			
			checkCancelled();
		} catch (Exception e) {
			// On failure, an HTTP stream is read to the end before it is closed. Errors from
			// reading or closing are swallowed so that the original exception is the one rethrown.
			try {
				if (httpStream) {
					InputStream is = reader.getInputStream();
					while (is.read() != -1) {
					}
				}
			} catch (IOException e1) {
			} finally {
				try {
					reader.getInputStream().close();
				} catch (IOException e1) {
				}
			}
			throw e;
		}
		Map<String,SpellCheck> spellCheckers = null;
		// Spell checkers are built once per run and shared by all pages; `finishUp` below closes
		// them off.
		if (commandLine.isSpellCheck()) {
			spellCheckers = SpellingValidation.populateSpellCheckers(commandLine.getOwnDics(), commandLine.isUseBritish(), commandLine.getIgnoreLangs());
		}
		
		try {
			synchronized (this) {
				if (defaultEncoder==null) {
					defaultEncoder = new EntityEncoder();
					defaultEncoder.populateDefault();
				}
			}
			// The start URL is recorded as already tested, so later link counts use
			// `linksTested.size() - 1` to leave it out.
			linksTested.put(theUrl, new ArrayList<ValidationProblem>());
			// Links are checked when crawling more than one page or when broken-link checking is
			// asked for. Robots rules are read only for HTTP crawls beyond one page.
			boolean checkLinks = commandLine.getMaxPages() != 1 || commandLine.isBrokenLinks();
			if (checkLinks && httpStream && commandLine.isUseRobots() && commandLine.getMaxPages() != 1) {
				
				FileUtils.readRobots(theUrl, commandLine, urlOrigin);
			}
			boolean bestFit = parser == null ? false : parser.isBestFit();
			if (commandLine.isCss()) {
				cssParser = commandLine.getOption().getRuleParser(commandLine);
			}
			// Sends the starting URL as the first live message, with event ID 0.
			setStartingPage(theUrl);
			long[] problems = processSource(theUrl, reader, httpStream,
					parser, docType, thePageName, bestFit, urlOrigin, idpOrigin, checkLinks, mainReportPage, spellCheckers);
			// `problems[0]`, the running problem total after the first page, is handed to the
			// crawl over the queued pages.
			commandLine.getOption().recurse(commandLine, pagesToCheck, this, docType, parser, this, bestFit, urlOrigin, idpOrigin, checkLinks,
					mainReportPage, problems[0], problemPagesCount, spellCheckers);
		} catch (CancelledException ce) {
		}
		long wordsTested = 0;
		if (commandLine.isSpellCheck()) {
			// The corrections folder defaults to `dics` under the results folder, except for the
			// free option or suppressed results, following the same rule as `processSource`.
			String correctionsFolder = commandLine.getCorrectionsFolder();
			if (correctionsFolder == null && !commandLine.getOption().isFree() && !commandLine.getOption().isSuppressResults()) {
				correctionsFolder = commandLine.getResultsFolder(true) + "dics";
			}
			wordsTested = SpellingValidation.finishUp(spellCheckers, correctionsFolder); 
		}
		CookieHandler handler = CookieHandler.getDefault(); 
		if (handler instanceof TVCookieHandler) {
			TVCookieHandler tvHandler = (TVCookieHandler)handler;
			tvHandler.finish();
			tvHandler = null;
		}
		if (!commandLine.getOption().isSuppressResults()) {
			// `linksTested.size() - 1` leaves out the start URL recorded before the crawl.
			mainReportPage.close(linksTested.size()-1, ++pageCount, totalErrors, totalWarnings, commandLine.getOptionNames(), commandLine.getOptionValues(), cancelled,
					commandLine.isExtension(), commandLine.getOption(), lastRealDocType, problemPagesCount, wordsTested, commandLine.getSpellPort(), commandLine.getDetailsDefault(),
					commandLine.getSortByDefault(), errors, errorTotals, warnings, warningTotals);
		}
		if (!commandLine.getOption().isSuppressResults()) {
			for (String image : IMAGES) {
				image = FileUtils.getInstallationFolder() + IMAGE_FOLDER + image;
				FileUtils.copyFile(image, imagesDir);
			}
			FileUtils.copyFolder(FileUtils.getInstallationFolder() + IMAGE_FOLDER + "images/", imagesSubDir);
		}
		// `results` still holds the last page's report text. Only when that is null does it fall
		// back to the summary, and with results suppressed it may stay null.
		if (results == null) {
			if (!commandLine.getOption().isSuppressResults()) {
				results = mainReportPage.getReport();
			}
		}
		// The path is printed only when standard output is not being used for the results
		// themselves.
		if (commandLine.isShowResultsPath() && !commandLine.isResultsToStdout()) {
			System.out.println(new File(resultsFile).getAbsolutePath());
		}
		// A single-page run returns that page's own report file instead of the summary.
		if (commandLine.getMaxPages()==1 && subPage!=null) {
			resultsFile = new File(new File(outputDir), subPage).getAbsolutePath();
		}
        // Dropping `commandLine` means the instance needs `setCommandLineParser` again before
        // another `validate`.
        linksTested.clear();
		commandLine = null;
		if (GeneralUtils.isMacOSX()) {
			GeneralUtils.unQuarantine(outputDir);
		}
		return resultsFile;
	}

	private int lastSlash(String theUrl) {
		int index = theUrl.lastIndexOf(SLASH);
		// The three tests cover `:/`, `://` and `:///` forms. The appended slash changes only the
		// local copy, and the index it returns equals the caller's string length.
		if (index - theUrl.indexOf(":/")==1 || index - theUrl.indexOf("://")==2 || index - theUrl.indexOf(":///")==3) {
			theUrl += "/";
			index = theUrl.lastIndexOf(SLASH);
		}
		return index;
	}

	/**
	 * A named DTD is read from the installation folder as name + `.object`. With no name, the
	 * chooser appears only when prompting is on. Null is returned when no DTD is requested or
	 * chosen.
	 */
	private DTDParser getDTD(String dtdName) throws ValidationException {
		DTDParser parser = null;
		InputStream dtd = null;
		if (dtdName == null) {
			if(!commandLine.isDtdPrompt()) {
				return null;
			}
			GetFile fileChooser = new GetFile();
			fileChooser.browse("Select a DTD, if required", new String[]{".dtd.object"});
			dtd = fileChooser.getInputStream();
			if (dtd != null) {
				dtdName = fileChooser.getFile().getName();
			}
		} else {
			dtd = FileUtils.getLocalInputStream(FileUtils.getInstallationFolder() + dtdName + ".object");
		}
		if (dtd != null) {
			parser = DTDParser.getParser(dtd, dtdName);
		}
		return parser;
	}

	/**
	 * A failed delete is logged at FINE and ignored; `mkdirs` then creates any missing parent
	 * folders.
	 */
	private void createOutputDirectory(String outputDirectory, boolean deleteFirst) {
		File outputDir = new File(outputDirectory);
		if (deleteFirst) {
			try {
			    FileUtils.deleteFile(outputDir, true);
			} catch (IOException e) {
				GeneralUtils.LOGGER.log(Level.FINE, "Failed to delete folder: " + outputDir.getAbsoluteFile(), e);
				//This error is of no consequence.
			}
		}
		outputDir.mkdirs();
	}

	/**
	 * Validates one page and returns the run's running problem total (errors plus warnings) and
	 * problem-page count. Along the way it updates `results`, `subPage`, `lastRealDocType` and the
	 * run-wide totals.
	 */
	public long[] processSource(String theUrl, TVReader reader,
			boolean httpStream, DTDParser parser, String inputDocType, String thePageName, boolean bestFit, String urlOrigin,
			String idpOrigin, boolean checkLinks, MainReportPage mainReportPage, Map<String,SpellCheck> spellCheckers) throws ValidationException,
			CancelledException {
		String docType = inputDocType;
		if (!commandLine.isShowResultsPath() && !commandLine.isResultsToStdout()) {
			System.out.println(VALIDATING + theUrl);
		}
		// The content type is trimmed and lowercased so that a value such as `Text/CSS;
		// charset=utf-8` still marks a CSS page.
		String contentType = reader.getContentType();
		if (contentType != null) {
			contentType = contentType.trim().toLowerCase(Locale.ENGLISH);
		}
		boolean cssPage = contentType != null && contentType.startsWith("text/css");
		/*
		 * Generate lists of pieces, ie tags or segments of data.
		 */
		EntityEncoder encoder = defaultEncoder;
		TagParser tagParser = new TagParser();
		// Returns two piece lists, index 0 for pre-HTML5 handling and index 1 for HTML5, or null
		// for a source treated as binary. The fourth argument is true only when a DTD is set, no
		// doc type was supplied and the DTD is not best fit.
		List<List<Piece>> pieceLists = tagParser.parseFile(reader, httpStream, parser, parser != null && inputDocType == null && !bestFit, commandLine, encoder, cssPage);
		List<Piece> pieces = new ArrayList<Piece>();
		List<Piece> piecesH5 = new ArrayList<Piece>();
		boolean isHtml5 = false;
		if (pieceLists != null) {
			pieces = pieceLists.get(0);
			piecesH5 = pieceLists.get(1);
		}
		// A single virtual `Data` piece carrying the problem goes into both lists, so the report
		// still has an entry for the page.
		if (pieceLists == null) {
			Data dataPiece = new Data("", 0, defaultEncoder, commandLine.getIgnoreMessages(),commandLine.getIncludeMessages(), commandLine.getValidationLevel());
			dataPiece.setVirtual(true);
			dataPiece.setProblem(ValidationProblem.BINARY_FILE);
			pieces.add(dataPiece);
			piecesH5.add(dataPiece);
		} else if (pieces.size() > 0) {
			pool = Executors.newCachedThreadPool();
			List<Future<?>> validations = new ArrayList<Future<?>>();
			// CSS pages only get link and CSS checks, and only when CSS checking is on; otherwise
			// no task is submitted.
			if (cssPage) {
				if (commandLine.isCss()) {
					if (checkLinks) {
						validations.add(pool.submit(new LinkValidation(commandLine, theUrl, urlOrigin, idpOrigin, pagesToCheck, linksTested, encoder, this, pieces)));
					}
					validations.add(pool.submit(commandLine.getOption().getCSSValidation(cssParser, commandLine.getValidationLevel(), commandLine.isIgnoreVendor(), commandLine.getIgnoreMessages(),
							commandLine.getIncludeMessages(), encoder, pieces)));
				}
			} else {
				// When a DTD was set, the tag parser's own parser and doc type replace it. If the
				// tag parser has none, a best-fit search picks one.
				boolean bestfit = false;
				if (parser != null) {
					parser = tagParser.getParser();
					docType = tagParser.getParserDocType();
					if (parser == null) {
						bestfit = true;
					}
				}
				// Frameset pages are tried only against frameset DTDs and all others against
				// non-frameset DTDs.
				if (bestfit) {
					if (tagParser.isFrameset()) {
						parser = getBestParser(SupportedDTDs.framesetDTDs, pieces, piecesH5, reader);
						docType = parser.getOrigDocType();
					} else {
						parser = getBestParser(SupportedDTDs.nonFramesetDTDs, pieces, piecesH5, reader);
						docType = parser.getOrigDocType();
					}
				}
				// HTML5 documents use the HTML5 piece list for preprocessing and for every check
				// submitted below.
				isHtml5 = SupportedDTDs.isHTML5(docType);
				preprocess(parser, docType, isHtml5 ? piecesH5 : pieces, bestfit, reader, true);
				// The parser's encoder replaces the default for all tasks submitted after this
				// point.
				if (parser != null) {
					encoder = parser.getEncoder();
				}
				if (commandLine.isSpellCheck()) {
					boolean saveBadWords = commandLine.isSaveBadWords() && !commandLine.getOption().isSuppressResults();
					boolean saveForeignWords = commandLine.isSaveForeign() && !commandLine.getOption().isSuppressResults();
					String correctionsFolder = commandLine.getCorrectionsFolder();
					if (correctionsFolder == null && !commandLine.getOption().isFree() && !commandLine.getOption().isSuppressResults()) {
						correctionsFolder = commandLine.getResultsFolder(true) + "dics";
					}
					// The spell port is left null for the free option.
					validations.add(pool.submit(new SpellingValidation(spellCheckers, encoder, commandLine.getSpellOptions(), 
						saveBadWords, saveForeignWords, commandLine.isShowLangCodes(),
						isHtml5 ? piecesH5 : pieces, commandLine.getOption().isFree() ? null : commandLine.getSpellPort(), correctionsFolder, commandLine.getDefaultLangCode(),
						commandLine.getIgnoreLangs(), reader.getContentLanguageHeader())));
				}
				if (checkLinks) {
					validations.add(pool.submit(new LinkValidation(commandLine, theUrl, urlOrigin, idpOrigin, pagesToCheck, linksTested, encoder, this, isHtml5 ? piecesH5 : pieces)));
				}
				if (commandLine.isCss()) {
					validations.add(pool.submit(commandLine.getOption().getCSSValidation(cssParser, commandLine.getValidationLevel(), commandLine.isIgnoreVendor(), commandLine.getIgnoreMessages(),
							commandLine.getIncludeMessages(), encoder, isHtml5 ? piecesH5 : pieces)));
				}
				if (commandLine.isAccessibility()) {
					validations.add(pool.submit(new AccessibilityValidation(commandLine.getAccessibilityLevel(), parser, docType,commandLine.isUS508(), commandLine.isWCAG2(), theUrl, encoder, isHtml5 ? piecesH5 : pieces)));
				}
				// `BasicValidation` runs on every non-CSS page that has pieces.
				validations.add(pool.submit(new BasicValidation(isHtml5 ? piecesH5 : pieces)));
			}
			// The tasks work concurrently on the same piece list and are awaited in order. The
			// first failure shuts the pool down and is rethrown wrapped in a
			// `ValidationException`.
			for (Future<?> validation : validations) {
				try {
					validation.get();
				}
				catch (Exception e) {
					GeneralUtils.LOGGER.log(Level.SEVERE, "Failed waiting for validation.get()", e);
					pool.shutdownNow();
					throw new ValidationException(e);
				}
				finally {
					validation = null;
				}
			}
			validations.clear();
			pool.shutdownNow();
			// Turning the flag off means remote links are followed only from the first page that
			// checked links.
			if (checkLinks && commandLine.isFollowRemoteLinks()) {
				commandLine.setFollowRemoteLinks(false);
			}
		} else {
			// The page parsed but produced no pieces, so a virtual `NO_TAGS` piece stands for it
			// in both lists.
			Data dataPiece = new Data("", 0, defaultEncoder, commandLine.getIgnoreMessages(),commandLine.getIncludeMessages(), commandLine.getValidationLevel());
			dataPiece.setVirtual(true);
			dataPiece.setProblem(ValidationProblem.NO_TAGS);
			pieces.add(dataPiece);
			piecesH5.add(dataPiece);
		}
		/*
		 * Generate the report and save it to a subdirectory,
		 * then update the totals.
		 */
		TagReport tagReport = new TagReport();
		// A detected doc type is reported only when none was supplied and a parser was found.
		String detectedDocType = inputDocType == null && parser != null ? docType : null;
		boolean isXml = parser == null ? false : parser.isXml();
		boolean isPolyglot = parser == null ? false : parser.isPolyglot();
		// The stop limit is turned into what remains for this page; for example, a limit of 100
		// with 70 problems so far passes 30. Zero means no limit and is left as it is.
		long stopAfterCount = commandLine.getStopAfterProblems();
		if (stopAfterCount != 0) {
			stopAfterCount = stopAfterCount - totalErrors - totalWarnings;
		}
		// A null report sends the page to the summary only when show-success is on; otherwise its
		// report is saved and its counts are merged.
		results = tagReport.format(isHtml5 ? piecesH5 : pieces, thePageName, mainReportPage, commandLine, linksTested.size() - 1, detectedDocType, isXml, isPolyglot, stopAfterCount, problemPagesCount);
		lastRealDocType = tagReport.getRealDocType();
		if (results != null) {
			if (!commandLine.getOption().isSuppressResults()) {
				subPage = tagReport.saveResults(outputDir);

				mainReportPage.reportPage(subPage);
			}
			// The page counts as a problem page when its report has at least one error or warning.
			if (tagReport.getErrorTotal()+tagReport.getWarningsTotal() > 0) {
				problemPagesCount++;
			}
			updateTotals(tagReport);
		} else if (commandLine.isShowSuccess()) {
			mainReportPage.reportPage(null);
		}
		long[] problems = new long[2]; 
		problems[0] = totalErrors + totalWarnings;
		problems[1] = problemPagesCount;
		return problems;
	}
	
	/**
	 * Merges one page's counts into the run totals, but only for types already keys in `errors` or
	 * `warnings`. Each such type must have a page total, because the value from `get` is unboxed.
	 * For example, run counts {12:3} plus page counts {12:1, 15:2} give {12:4, 15:2}, and the type
	 * total grows by 3.
	 */
	private void updateTotals(TagReport tr) {
		totalErrors += tr.getErrorTotal();
		Map<String,Map<String,Integer>> trErrors = tr.getErrors();
		Map<String,Integer> trErrorTotals = tr.getErrorTotals();
		for (String errorType : errors.keySet()) {
			if (trErrorTotals.get(errorType) > 0) {
				Integer count = errorTotals.get(errorType);
				errorTotals.put(errorType, count + trErrorTotals.get(errorType));
				Map<String,Integer> countMap = errors.get(errorType);
				Map<String,Integer> trCountMap = trErrors.get(errorType);
				for (String probNumber : trCountMap.keySet()) {
					count = countMap.get(probNumber);
					if (count == null) {
						count = 0;
					}
					count += trCountMap.get(probNumber);
					countMap.put(probNumber, count);
				}
			}
		}
		// Warnings are merged by the same steps as errors above.
		totalWarnings += tr.getWarningsTotal();
		Map<String,Map<String,Integer>> trWarnings = tr.getWarnings();
		Map<String,Integer> trWarningTotals = tr.getWarningTotals();
		for (String warningType : warnings.keySet()) {
			if (trWarningTotals.get(warningType) > 0) {
				Integer count = warningTotals.get(warningType);
				warningTotals.put(warningType, count + trWarningTotals.get(warningType));
				Map<String,Integer> countMap = warnings.get(warningType);
				Map<String,Integer> trCountMap = trWarnings.get(warningType);
				for (String probNumber : trCountMap.keySet()) {
					count = countMap.get(probNumber);
					if (count == null) {
						count = 0;
					}
					count += trCountMap.get(probNumber);
					countMap.put(probNumber, count);
				}
			}
		}
	}

	/**
	 * Tries each DTD in list order on a fresh copy of the pieces, because `preprocess` inserts
	 * tags and sets problems. The score for each DTD is the sum of the first two problem counts
	 * over all pieces, and the lowest score wins, with ties keeping the earlier DTD.
	 */
	private DTDParser getBestParser(List<String> listOfDTDs, List<Piece> pieces, List<Piece> piecesH5, TVReader reader) throws ValidationException, CancelledException {
		int minErrors = Integer.MAX_VALUE;
		DTDParser bestParser = null;
		boolean oneMore = false;
		for (String dtdName : listOfDTDs) {
			DTDParser parser = getDTD(dtdName);
			boolean isHtml5 = SupportedDTDs.isHTML5(parser.getOrigDocType());
			List<Piece> newPieces = makeCopy(isHtml5 ? piecesH5 : pieces);
			preprocess(parser, parser.getOrigDocType(), newPieces, false, reader, false);
			int errorCount = 0;
			for (Piece piece : newPieces) {
				errorCount += piece.getProblemCounts().get(0);
				errorCount += piece.getProblemCounts().get(1);
			}
			if (errorCount < minErrors) {
				bestParser = parser;
				minErrors = errorCount;
				oneMore = false;
				continue;
			}
			// An equal score neither wins nor counts as worse. The search stops at the second
			// worse score since the last improvement. For example, scores 5, 3, 4, 3, 6 keep the
			// second DTD and stop at the fifth.
			if (errorCount <= minErrors) {
				continue;
			}
			if (oneMore) {
				break;
			}
			oneMore = true;
		}
		return bestParser;
	}
	
	/**
	 * Each piece builds its own copy, given both the original list and the list being filled.
	 */
	private List<Piece> makeCopy(List<Piece> pieces) {
		List<Piece> newPieces = new ArrayList<Piece>();
		for (Piece piece : pieces) {
			newPieces.add(piece.makeCopy(pieces, newPieces));
		}
		return newPieces;
	}

	/**
	 * Miscellaneous stuff that involves more than one tag.
	 * @throws CancelledException 
	 */
	private void preprocess(DTDParser parser, String docType, List<Piece> pieces, boolean bestfit, TVReader reader, boolean finalParse) throws ValidationException, CancelledException {
		boolean isHtml5 = SupportedDTDs.isHTML5(docType);
		correctComments(pieces, isHtml5);
		if (parser != null && !parser.isXml()) {
			addImpliedTags(pieces, isHtml5);
			addImpliedEndTags(pieces, parser.getElements());
		}
		// `workOutNesting` walks an array snapshot by index.
		Piece[] tagArray = new Piece[pieces.size()];
		pieces.toArray(tagArray);
		workOutNesting(0, tagArray, null);
		tagArray = null;
		if (finalParse) {
			for (Piece p : pieces) {
				// For each well-formed start tag with local ignore settings, every piece from the
				// next one through its matching end tag inclusive receives those settings.
				if (!p.isMalformed() && !p.isEndTag() && p.hasMatchingTag() && p.hasLocalIgnoreOrType()) {
					int startIndex = pieces.indexOf(p)+1;
					Piece endTag = p.getMatchingTag();
					int endIndex = pieces.indexOf(endTag);
					for (int i = startIndex; i <= endIndex; i++) {
						Piece child = pieces.get(i);
						child.addLocalProblems(p.getIgnoreLocalProblems());
						child.addTypes(p.getIgnoreTypes());
					}
				}
			}
		}
		if (parser != null) {
			HTMLValidation validation = new HTMLValidation(parser, docType, bestfit, reader, commandLine.getHttpCharset(),
					commandLine.getBomCharset(), commandLine.getOtherCharset());
			validation.validate(pieces);
			if (!parser.isXml()) {
				removeXHTMLproblems(pieces, isHtml5);
			} else {
				removeHTMLproblems(pieces, isHtml5, parser.isPolyglot());
			}
		}
	}

	/**
	 * Before HTML5, `BAD_HTML5_COMMENT` is dropped, and a piece left with no messages after such a
	 * removal is taken out of the list through the iterator. For HTML5, the generic comment
	 * problems are swapped for their HTML5 forms.
	 */
	private void correctComments(List<Piece> pieces, boolean isHtml5) {
		Iterator<Piece> it = pieces.iterator();
		while (it.hasNext()) {
			Piece tag = it.next();
			// Loops over an array of the messages taken at this point, so changing the piece's
			// problems inside the loop does not affect the iteration.
			ValidationProblem[] messages = tag.getMessages();
			boolean removedOne = false;
			for (ValidationProblem message : messages) {
				if (!isHtml5) {
					if (message == ValidationProblem.BAD_HTML5_COMMENT) {
						tag.unsetProblem(ValidationProblem.BAD_HTML5_COMMENT);
						removedOne = true;
					}
				} else {
					if (message == ValidationProblem.BAD_HTML_COMMENT) {
						tag.unsetProblem(ValidationProblem.BAD_HTML_COMMENT);
						tag.setMalformed(0); //after unsetProblem
						tag.setProblem(ValidationProblem.BAD_HTML5_COMMENT);
						tag.setMalformed(1); //after setProblem
					} else if (message == ValidationProblem.BAD_COMMENT) {
						tag.unsetProblem(ValidationProblem.BAD_COMMENT);
						tag.setMalformed(0); //after unsetProblem
						tag.setProblem(ValidationProblem.BAD_COMMENT_ERROR);
						tag.setMalformed(1); //after setProblem
					}
				}
			}
			if (removedOne && tag.getMessages().length == 0) {
				it.remove();
			}
		}
	}

	/**
	 * Used for non-XML parsers. It always removes `INCOMPLETE_ENTITY` and
	 * `BAD_HEX_REPRESENTATION`, and for HTML5 it also removes the listed entity problems, with
	 * `getCoreProblem` matching their variants.
	 */
	private void removeXHTMLproblems(List<Piece> pieces, boolean isHtml5) {
		for (Piece tag : pieces) {
			ValidationProblem[] messages = tag.getMessages();
			for (ValidationProblem message : messages) {
				if (message == ValidationProblem.INCOMPLETE_ENTITY || message == ValidationProblem.BAD_HEX_REPRESENTATION) {
					tag.unsetProblem(message);
				} else if (isHtml5) {
					if (message == ValidationProblem.INCOMPLETE_HTML_ENTITY || message == ValidationProblem.INVALID_ENTITY5
							|| message.getCoreProblem() == ValidationProblem.NOT_ENTITY_ATTR
							|| message.getCoreProblem() == ValidationProblem.BAD_ENTITY5) {
						tag.unsetProblem(message);
					}
				}
			}
		}
	}

	/**
	 * Used for XML parsers. For HTML5 it removes the listed entity problems, and it removes a
	 * missing DOCTYPE unless polyglot mode is on.
	 */
	private void removeHTMLproblems(List<Piece> pieces, boolean isHtml5, boolean isPolyglot) {
		for (Piece tag : pieces) {
			ValidationProblem[] messages = tag.getMessages();
			for (ValidationProblem message : messages) {
				if (!isPolyglot && isHtml5 && message == ValidationProblem.MISSING_DOCTYPE) {
					tag.unsetProblem(message); //don't flag missing DOCTYPE unless Polyglot switch in use.
				} else if (isHtml5 && (message == ValidationProblem.INCOMPLETE_ENTITY || message == ValidationProblem.INCOMPLETE_HTML_ENTITY || message == ValidationProblem.INVALID_ENTITY5
						|| message.getCoreProblem() == ValidationProblem.NOT_ENTITY_ATTR
						|| message.getCoreProblem() == ValidationProblem.BAD_ENTITY5)) {
					tag.unsetProblem(message);
				}
			}
		}
	}

	/**
	 * The first pass records the first index of doctype, html, head, body and noframes, of their
	 * end tags and of the first body-type tag, and notes any frameset start. Malformed tags,
	 * `Data` pieces and pieces with no element are skipped. Virtual html, head and body tags are
	 * made in advance, and a real tag replaces one when found so that end tags pair with it.
	 */
	private void addImpliedTags(List<Piece> pieces, boolean isHtml5) {
		boolean head = false;
		boolean endHead = false;
		boolean body = false;
		boolean endBody = false;
		boolean frameset = false;
		boolean noFrames = false;
		boolean endNoFrames = false;
		boolean html = false;
		boolean endHtml = false;
		boolean firstBodyType = false;
		int endHtmlIndex = -1;
		int current = 0;
		int docIndex = -1;
		int htmlIndex = -1;
		int headIndex = -1;
		int bodyIndex = -1;
		int noFramesIndex = -1;
		int endNoFramesIndex = -1;
		int endHeadIndex = -1;
		int endBodyIndex = -1;
		int firstBodyTypeIndex = -1;
		Piece htmlTag = new Tag(HTML, 0, defaultEncoder, commandLine.getIgnoreMessages(),commandLine.getIncludeMessages(), commandLine.getValidationLevel());
		htmlTag.setVirtual(true);
		Piece bodyTag = new Tag(BODY, 0, defaultEncoder, commandLine.getIgnoreMessages(),commandLine.getIncludeMessages(), commandLine.getValidationLevel());
		bodyTag.setVirtual(true);
		Piece headTag = new Tag(HEAD, 0, defaultEncoder, commandLine.getIgnoreMessages(),commandLine.getIncludeMessages(), commandLine.getValidationLevel());
		headTag.setVirtual(true);
		for (Piece tag : pieces) {
			String element = tag.getStrippedElement();
			if (element != null && !tag.isMalformed() && !(tag instanceof Data)) {
				if (DOCTYPE.equals(element) && docIndex == -1) {
					docIndex = current;
				} else if (HTML.equals(element)) {
					if (tag.isEndTag()) {
						if (endHtmlIndex == -1) {
							endHtml = true;
							endHtmlIndex = current;
						}
					} else if (htmlIndex == -1) {
						html = true;
						htmlIndex = current;
						htmlTag = tag;
					}
				} else if (HEAD.equals(element)) {
					if (tag.isEndTag()) {
						if (endHeadIndex == -1) {
							endHeadIndex = current;
							endHead = true;
						}
					} else if (headIndex == -1) {
						head = true;
						headIndex = current;
						headTag = tag;
					}
				} else if (BODY.equals(element)) {
					if (tag.isEndTag()) {
						if (endBodyIndex == -1) {
							endBody = true;
							endBodyIndex = current;
						}
					} else {
						if (bodyIndex == -1) {
							body = true;
							bodyIndex = current;
							bodyTag = tag;
						}
					}
				} else if (FRAMESET.equals(element)) {
					if (!tag.isEndTag()) {
						frameset = true;
					}
				} else if (NOFRAMES.equals(element)) {
					if (tag.isEndTag()) {
						if (endNoFramesIndex == -1) {
							endNoFramesIndex = current;
							endNoFrames = true;
						}
					} else if (noFramesIndex == -1) {
						noFramesIndex = current;
						noFrames = true;
					}
				} else if (!firstBodyType && !tag.isEndTag() && !TITLE.equals(element) && !META.equals(element) && !LINK.equals(element) && !BASE.equals(element) && !ISINDEX.equals(element) && !STYLE.equals(element) && !NEXTID.equals(element) && !SCRIPT.equals(element) && !TEMPLATE.equals(element) && !ITEMREF.equals(element) && !(NOSCRIPT.equals(element) && isHtml5)&& !(OBJECT.equals(element) && !isHtml5)) {
					firstBodyType = true;
					firstBodyTypeIndex = current;
				}
			}
			current++;
		}
		// The second pass inserts what is missing, and each insertion moves every recorded index
		// at or after it along by one. For example, [doctype, title, p] becomes [doctype, html,
		// head, title, /head, body, p, /body, /html], with /head placed before p because p is the
		// first body-type tag.
		if (!html) {
			// With no doctype, `docIndex` is -1 and html goes in at 0.
			htmlIndex = docIndex + 1;
			pieces.add(htmlIndex, htmlTag);
			endHeadIndex++;
			firstBodyTypeIndex++;
			endBodyIndex++;
			endHtmlIndex++;
			headIndex++;
			bodyIndex++;
			noFramesIndex++;
			endNoFramesIndex++;
		}
		// A missing /html is appended at the end. Otherwise an existing /html is paired with the
		// html tag if that tag has no match yet.
		if (!endHtml) {
			Tag endTag = new Tag(HTML_END, 0, defaultEncoder, commandLine.getIgnoreMessages(),commandLine.getIncludeMessages(), commandLine.getValidationLevel());
			endTag.setVirtual(true);
			endTag.setMatchingTag(htmlTag);
			htmlTag.setMatchingTag(endTag);
			pieces.add(endTag);
			endHtmlIndex = pieces.size()-1;
		} else if (!htmlTag.hasMatchingTag()) {
			Piece endTag = pieces.get(endHtmlIndex);
			endTag.setMatchingTag(htmlTag);
			htmlTag.setMatchingTag(endTag);
		}
		if (!head) {
			headIndex = htmlIndex + 1;
			pieces.add(headIndex, headTag);
			endHeadIndex++;
			firstBodyTypeIndex++;
			endBodyIndex++;
			endHtmlIndex++;
			bodyIndex++;
			noFramesIndex++;
			endNoFramesIndex++;
		}
		if (!endHead) {
			Tag endTag = new Tag(HEAD_END, 0, defaultEncoder, commandLine.getIgnoreMessages(),commandLine.getIncludeMessages(), commandLine.getValidationLevel());
			endTag.setVirtual(true);
			endTag.setMatchingTag(headTag);
			headTag.setMatchingTag(endTag);
			// /head goes before an existing body. Without a body or frameset, it goes before the
			// first body-type tag or right after head. With a frameset and no body, it goes one
			// place before the first body-type tag.
			if (!body && !frameset) {
				bodyIndex = headIndex + 1;
				if (firstBodyType) {
					bodyIndex = firstBodyTypeIndex ;
				}
			}
			if (bodyIndex != -1) {
				endHeadIndex = bodyIndex;
			} else if (firstBodyType) {
				endHeadIndex = firstBodyTypeIndex - 1; 
			} else {
				endHeadIndex = headIndex+1;
			}
			pieces.add(endHeadIndex, endTag);
			endBodyIndex++;
			endHtmlIndex++;
			noFramesIndex++;
			endNoFramesIndex++;
		} else if (!headTag.hasMatchingTag()) {
			Piece endTag = pieces.get(endHeadIndex);
			endTag.setMatchingTag(headTag);
			headTag.setMatchingTag(endTag);
		}
		// Without a frameset, body is inserted right after /head and /body right before /html.
		if (!frameset) {
			if (!body) {
				bodyIndex = endHeadIndex + 1;
				pieces.add(bodyIndex, bodyTag);
				endBodyIndex++;
				endHtmlIndex++;
			}
			if (!endBody) {
				Tag endTag = new Tag(BODY_END, 0, defaultEncoder, commandLine.getIgnoreMessages(),commandLine.getIncludeMessages(), commandLine.getValidationLevel());
				endTag.setVirtual(true);
				endTag.setMatchingTag(bodyTag);
				bodyTag.setMatchingTag(endTag);
				pieces.add(endHtmlIndex, endTag);
			} else if (!bodyTag.hasMatchingTag()) {
				Piece endTag = pieces.get(endBodyIndex);
				endTag.setMatchingTag(bodyTag);
				bodyTag.setMatchingTag(endTag);
			}
		} else if (noFrames && endNoFrames) {
			if (!body) {
				bodyIndex = noFramesIndex + 1;
				pieces.add(bodyIndex, bodyTag);
				endBodyIndex++;
				endNoFramesIndex++;
			}
			if (!endBody) {
				Tag endTag = new Tag(BODY_END, 0, defaultEncoder, commandLine.getIgnoreMessages(),commandLine.getIncludeMessages(), commandLine.getValidationLevel());
				endTag.setVirtual(true);
				endTag.setMatchingTag(bodyTag);
				bodyTag.setMatchingTag(endTag);
				pieces.add(endNoFramesIndex, endTag);
			} else if (!bodyTag.hasMatchingTag()) {
				Piece endTag = pieces.get(endBodyIndex);
				endTag.setMatchingTag(bodyTag);
				bodyTag.setMatchingTag(endTag);
			}
		}
	}

	/**
	 * Positions are collected against the unchanged list and then inserted in ascending order,
	 * shifted by the number already inserted. For example, one tag at 3 and two at 5 go in at 3, 6
	 * and 7.
	 */
	private void addImpliedEndTags(List<Piece> pieces, Map<String, Element> elements) {
		Map<Integer,List<Tag>> endTags = new TreeMap<Integer,List<Tag>>();
		int size = pieces.size();
		for (int i = 0; i < size; i++) {
			Piece piece = pieces.get(i);
			if (piece instanceof Tag) {
				addVirtualEndTag(piece, i, pieces, elements, endTags);
			}
		}
		int count = 0;
		for (int i : endTags.keySet()) {
			List<Tag> tags = endTags.get(i);
			for (Tag t : tags) {
				pieces.add(i+count, t);
				count++;
			}
		}
	}

	/*
	 * Where an element's end tag has been omitted, an implied end tag is recorded for the position
	 * of the first following end tag or tag that the element may not contain, so that the element
	 * is treated as having just finished.
	 */
	private boolean addVirtualEndTag(Piece tag, int i, List<Piece> pieces, Map<String, Element> elements, Map<Integer,List<Tag>> endTags) {
		if (tag == null) {
			return false;
		}
		if (tag.getStrippedElement() == null) return false;
		if (tag.getStrippedElement().equals(DOCTYPE)) {
			return false;
		}
		if (tag.isEndTag()) {
			return false;
		}
		if (tag.isSingleton()) {
			return false;
		}
		if (tag.hasMatchingTag()) {
			return false;
		}
		String element = tag.getStrippedElement();
		Element e = elements.get(element);
		// Only elements whose end tag the DTD makes optional get an implied end tag.
		if (e == null || e.mustHaveEndTag() || e.mustntHaveEndTag()) {
			return false;
		}
		Piece matchingTag = null;
		int size = pieces.size();
		for (int j = i+1; j < size; j++) {
			Piece nextTag = pieces.get(j);
			if (nextTag instanceof Tag) {
				// After a nested start tag with a known match, pieces are skipped until that match
				// is reached.
				if (matchingTag != null) {
					if (matchingTag == nextTag) {
						matchingTag = null;
						continue;
					}
					continue;
				}
				if (nextTag.isEndTag() || !Piece.allowedWithin(e, nextTag.getStrippedElement())) {
					Tag newTag = new Tag("/" + tag.getStrippedElement(), 0, defaultEncoder, commandLine.getIgnoreMessages(),commandLine.getIncludeMessages(), commandLine.getValidationLevel());
					newTag.setVirtual(true);
					newTag.setMatchingTag(tag);
					tag.setMatchingTag(newTag);
					if (endTags.containsKey(j)) {
						endTags.get(j).add(newTag);
					} else {
						List<Tag> tags = new ArrayList<Tag>();
						tags.add(newTag);
						endTags.put(j, tags);
					}
					return true;
				} else if (!nextTag.isEndTag() && nextTag.hasMatchingTag()) {
					matchingTag = nextTag.getMatchingTag();
					if (!pieces.contains(matchingTag)) { //not added in yet
						for (int pos : endTags.keySet()) {
							List<Tag> tags = endTags.get(pos);
							for (Tag t : tags) {
								if (matchingTag == t) {
									// The match is a pending virtual end tag, so the scan resumes
									// at the position where that tag will be inserted.
									j = pos-1;
									matchingTag = null;
									break;
								}
							}
							//matchingTag may be reset, so another break in case the match was found
							if (matchingTag == null) {
								break;
							}
						}
					}
				} else {
					// A nested element without a match gets its own end tag first. Stepping back
					// re-examines that piece, which now has a match and so is skipped to its end.
					if (addVirtualEndTag(nextTag, j, pieces, elements, endTags)) {
						j--;
					}
				}
			}
		}
		// No end tag or disallowed tag follows, so the element is left without an implied end tag.
		return false;
	}

	/*
	 * Sets the parent of each piece to the enclosing start tag.
	 * Pieces at the top level have a null parent.
	 */
	private int workOutNesting(int index, Piece[] tagArray, Piece parent) {
		int size = tagArray.length;
		for (; index < size; index++) {
			if (tagArray[index].hasMatchingTag()) {
				if (tagArray[index].isEndTag()) {
					return index;
				}
				tagArray[index].setParent(parent);  //record parent
				index = workOutNesting(index+1, tagArray, tagArray[index]);	
				if (index < size) {  //encountered end tag
					tagArray[index].setParent(parent);  //set the parent anyway
				}
			} else {
				tagArray[index].setParent(parent);  //record parent
			}
		}
		return index;
	}

	/**
	 * Gets the results that have been generated.
	 * @return Returns the output.
	 */
	public String getResults() {
		return results;
	}
    
    public void setTmpDirectory(String tmpDirectory) {
        this.tmpDirectory = tmpDirectory;
    }

	/**
	 * Also gives the parser a reference back to this validator.
	 */
	public void setCommandLineParser(CommandLineParser commandLineParser) {
		this.commandLine = commandLineParser;
		commandLineParser.setValidator(this);
	}
	
	public CommandLineParser getCommandLineParser() {
		return commandLine;
	}
	
	/**
	 * Also stops the current page's pool and sets the parser's next URL to `End:`, then wakes any
	 * thread waiting on the parser's monitor.
	 */
	public void cancel() {
		cancelled = true;
		if (pool != null && !pool.isShutdown()) {
			pool.shutdownNow();
		}
		if (commandLine != null) {
			synchronized(commandLine) {
				commandLine.setNextUrl("End:");
				commandLine.notifyAll();
			}
		}
	}
	
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * A checkpoint the run calls between steps; `validate` catches the exception around the crawl.
	 */
	public void checkCancelled() throws CancelledException {
		if (cancelled) {
			throw new CancelledException();
		}
	}
	
	/**
	 * Unlike `cancel`, it also interrupts this thread.
	 */
	public void kill() {
		killed = true;
		cancel();
		interrupt();
	}

	public boolean isKilled() {
		return killed;
	}

	/**
	 * Event ID 0 carries the starting page name.
	 */
	public void setStartingPage(String startingPage) {
		if (listener != null) {
			ActionEvent event = new ActionEvent(this, 0, startingPage);
			listener.actionPerformed(event);
		}
	}
	
	/**
	 * The event ID is the page count and the command is the problem-page count, `SEP`, then the
	 * page name.
	 */
	public void updateCounts(int pageCount, String currentPage) {
		this.pageCount = pageCount;
		if (listener != null) {
			ActionEvent event = new ActionEvent(this, pageCount, problemPagesCount+ SEP + currentPage);
			listener.actionPerformed(event);
		}
		pagesLeft--;
	}

	/**
	 * Event ID -1 marks a plain status message.
	 */
	public void updateValidationMessage(String updateInfo) {
		if (listener != null) {
			ActionEvent event = new ActionEvent(this, -1, updateInfo);
			listener.actionPerformed(event);
		}
	}
	/**
	 * Events from a `Validator` update the progress panel: ID -1 is a status message, 0 is the
	 * starting page and a positive ID is the page count. Events from any other source close the
	 * frame and cancel the run.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() instanceof Validator) {
			int maxPages = commandLine.getMaxPages();
			int pageCount = event.getID();
			String updateInfo = event.getActionCommand();
			if (pageCount == -1) {
				InfoPanelFactory.setValidationMessage(updateInfo);
			} else {
				String[] liveMessages = new String[3];
				String problemPagesCount = "";
				int pagesLeft = 1;
				if (pageCount == 0) {
					liveMessages[0] = updateInfo;
					liveMessages[1] = "Pages with (problems/validated/queued)"; 
				} else {
					int mPages = maxPages-pageCount;
					StringTokenizer st = new StringTokenizer(updateInfo, SEP);
					problemPagesCount = st.nextToken();
					String currentPage = st.nextToken();
					liveMessages[0] = currentPage;
					liveMessages[1] = "Pages with (problems/validated/queued)"; 
					// With more than one page allowed, the queued figure is capped at the
					// remaining page budget. For example, max 10, count 4 and 8 left shows 6.
					pagesLeft = maxPages > 1 && this.pagesLeft > mPages ? mPages : this.pagesLeft;
				}
				InfoPanelFactory.setLiveMessages(liveMessages, problemPagesCount, pageCount, pagesLeft);
			}
		} else {
			synchronized(this) {
				if (pleaseWait != null) {
					pleaseWait.dispose();
					pleaseWait = null;
				}
			}
			cancel();
		}
	}

	public void addActionListener(ActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Whole seconds since `startTime`; for example, 125 gives `2m 5s` and 45 gives `45s`.
	 */
	public String getAge() {
		String time = "";
		long secs = (System.currentTimeMillis()-startTime)/1000;
		long mins = secs/60;
		if (mins > 0) {
			time = mins + "m " + secs%60 + "s";
		} else {
			time = secs + "s";
		}
		return time;
	}

	public String getStartDate() {
		return startDate;
	}
	
	public long getTotalErrors() {
		return totalErrors;
	}
	
	public long getTotalWarnings() {
		return totalWarnings;
	}

	public void setResultsFile(String resultsFile) {
		this.resultsFile = resultsFile;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

}
