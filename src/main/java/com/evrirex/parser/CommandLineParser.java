/*
 * Turns command-line tokens, or tokens read from properties files, into the settings for one
 * validation run, and holds them with some run-time state. processArgs decides where the tokens
 * come from: the given array, a default or named properties file, or in add-on mode properties
 * files merged in front of the array. It then passes them to parseArgs, which checks each value
 * and calls setters. Most setters both store the setting and append a readable line to
 * optionValues under the option's name. After the loop, resolveInterdependencies reconciles
 * settings that depend on broken-link checking, and the proxy fields are packed into one
 * ProxyDetails. Include and exclude paths are compiled into regex patterns per URL origin on first
 * request and then cached.
 */
package com.evrirex.parser;

import com.evrirex.Validator;
import com.evrirex.exceptions.CommandLineException;
import com.evrirex.exceptions.ValidationException;
import com.evrirex.options.Option;
import com.evrirex.sgml.Attribute;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.SupportedDTDs;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.Form;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.utils.ProxyDetails;
import com.evrirex.utils.TVCookieHandler;
import com.evrirex.validations.problem.ValidationProblem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Each instance holds one run's parsed settings plus state set later in the run, such as charsets
 * found, the next or cancelled URL and which form links were already tried. Several flags live in
 * the shared Option object rather than here, so the methods for interact, hide results, shortest
 * report, extended status, results path and stdout read and write through to it.
 */
public class CommandLineParser {
   /**
    * Problem codes to leave out, built from -E, -P and -W as a letter plus three digits, so -W7
    * stores W007. Because this is a set, repeating an option adds nothing new.
    */
   private Set<String> ignoreMessages = new HashSet<>();
   /**
    * Problem codes to check exclusively, built from -IE, -IP and -IW in the same
    * letter-plus-three-digits form as ignoreMessages.
    */
   private Set<String> includeMessages = new HashSet<>();
   public final static String USER_AGENT_FILE = "identities.props";
   public final static String DEFAULT_UA_IDENTITY = "Total Validator";
   public final static String DEFAULT_UA_DETAILS = "EvriRex/6.0";
   /**
    * timeOut is compared against this after parsing. Only a different value gets a summary line,
    * and this value is restored when, in full mode, broken-link checking is off and only one page
    * is checked.
    */
   public final static int DEFAULT_TIMEOUT_MS = 20000;
   public final static int DEFAULT_CONCURRENCY = 100;
   public final static String DEFAULT_PROPS_FILE = "commandline.props";
   private final static String EXTENSION_PROPS_FILE = "extension.props";
   private final static String EQUALS = "=";
   private final static String EMPTY_STRING = "";
   private final static String TWO_ZEROES = "00";
   private final static String ZERO = "0";
   private final static String AUTO_DETECT = "Auto Detect";
   private final static String WILDCARD = ".*";
   private final static String BEST_FIT = "Best Fit";
   private final static String TWO_SLASHES = "://";
   /**
    * Regex text rather than a scheme. The optional s lets one pattern match both http and https,
    * so a filter built from an http root also matches the https form of the same site.
    */
   private final static String HTTPS = "https?";
   private final static String FILE = "file:/";
   public final static int DEFAULT_SPELL_PORT = 9890;
   private final static String HOVER_TEXT = "Hover";
   private final static String LINKS_TEXT = "Links";
   private final static String COMMA = ",";
   public final static String DIC_SUFFIX = ".dic";
   /**
    * Set when -path or -addon appears among the tokens. In that mode extra properties files are
    * merged in front of the tokens, and unknown options are skipped instead of rejected.
    */
   private boolean extension = false;
   private boolean shortReport;
   /**
    * Static and filled once in the static block, so every instance returns this same list from
    * getOptionNames. Its entries are keys that addOption uses.
    */
   private static List<String> optionNames = new ArrayList<>();
   /**
    * Readable summary lines keyed by option name and appended through addOption. A key can collect
    * several lines, for example one per -excludepath or per -param.
    */
   private Map<String, List<String>> optionValues;
   private String theUrl;
   private String dtdName;
   private boolean reportRedirects;
   private boolean brokenLinks;
   private int maxPages;
   private int depth;
   private int timeOut;
   private String linkMethod;
   private boolean showContent;
   private String userName;
   private String password;
   private boolean useSystemProxy;
   private ProxyDetails proxyDetails;
   private String proxyHost;
   private String proxyPort;
   private boolean socksProxy;
   private String proxyUserName;
   private String proxyPassword;
   private String noProxyFor;
   private Map<String, Boolean> spellOptions;
   private boolean interactiveAuth;
   private boolean dtdPrompt;
   private int validationLevel;
   private boolean saveBadWords;
   private boolean saveForeign;
   private boolean showLangCodes;
   private String ownDics;
   private String correctionsFolder;
   private String defaultLangCode;
   private boolean useBritish;
   private String ignoreLangs;
   private Set<String> pathsToInclude;
   private Set<String> pathsToExclude;
   /**
    * Robots-derived exclude and include folders are held here as regex text, keyed by URL origin.
    * Each site reached during a run therefore keeps its own folder filters.
    */
   private Map<String, Set<String>> foldersToExclude;
   /**
    * Compiled patterns per origin, filled on the first getPatternsToExclude or
    * getPatternsToInclude call for that origin and reused afterwards. Paths or folders added after
    * that first call do not reach the cached set.
    */
   private Map<String, Set<Pattern>> patternsToExclude;
   private Map<String, Set<String>> foldersToInclude;
   private Map<String, Set<Pattern>> patternsToInclude;
   private boolean showSuccess;
   private String userAgent;
   private boolean commandLine;
   private boolean css;
   private String cssLevel;
   private boolean accessibility;
   private boolean wcag2;
   private boolean us508;
   private String accessibilityLevel;
   private String cookiePolicy;
   private List<String> cookies;
   private String resultsFolder;
   private boolean uniqueResultsFile;
   private String detailsDefault;
   private String sortByDefault;
   private boolean followRemoteLinks;
   private boolean followBelow;
   private boolean sso;
   private boolean noQuery;
   private boolean noSession;
   private boolean validateErrors;
   private boolean ignoreCase;
   private URI fileUri;
   private boolean spellCheck;
   private String httpCharset;
   private String bomCharset;
   private String otherCharset;
   private String origUrl;
   private int concurrencyLimit;
   private boolean useRobots;
   /**
    * Per-form settings keyed by the number in -actionN, -submitN, -actionregexN and -paramN, with
    * a bare option name meaning form 1. It is a TreeMap, so iteration runs in ascending form
    * number.
    */
   private Map<Integer, Form> forms;
   /**
    * Links of forms already tried, read by isFormTested and filled by addFormTested.
    */
   private Set<String> formsTested;
   private long stopAfterProblems;
   private long stopAfterPages;
   private long linkPause;
   private long pagePause;
   private long multiPagePause;
   private boolean stopLinkCheck;
   private boolean ignoreVendor;
   private String keyStore;
   private String keyStorePwd;
   private String trustStore;
   private String trustStorePwd;
   private String spellPort;
   private String referer;
   private Option option;
   private String nextUrl;
   private String cancelledUrl;
   private String addOnHttpUrl;
   private String addOnHttpContentType;
   private boolean addOnHttpContentScript;
   private boolean addOnHttpContentStyle;
   private String addOnHttpContentLanguage;
   private String extType;
   private Validator validator;
   /**
    * Static, but replaced by every constructor call, so all instances share the encoder made by
    * the most recent one. It encodes include and exclude paths before they go into summary text.
    */
   private static EntityEncoder defaultEncoder;
   private final static String OLD_OPT_FOLLOW_LOCAL = "-followlocal";
   public final static String OPT_PAGES = "-pages";
   public final static String OPT_SSO = "-sso";
   public final static String OPT_XHTML = "-dtd";
   public final static String OPT_ACCESSIBILITY = "-accessibility";
   public final static String OPT_CSS = "-css";
   public final static String OPT_IGNORE_VENDOR = "-ignorevendor";
   public final static String OPT_SPELL_CHECK = "-spellcheck";
   public final static String OPT_BROKEN_LINKS = "-brokenlinks";
   public final static String OPT_VALIDATION_LEVEL = "-level";
   public final static String OPT_EXCLUDE_PATH = "-excludepath";
   public final static String OPT_INCLUDE_PATH = "-includepath";
   public final static String OPT_FOLLOW_BELOW = "-followbelow";
   public final static String OPT_FOLLOW_REMOTE = "-followlinks";
   public final static String OPT_IGNORE_CASE = "-ignorecase";
   public final static String OPT_USE_ROBOTS = "-userobots";
   private final static String OPT_EXCLUDE_ROBOTS_PATH = "excludeRobotsPath";
   private final static String OPT_INCLUDE_ROBOTS_PATH = "includeRobotsPath";
   public final static String OPT_VALIDATE_ERRORS = "-validateerrors";
   private final static String OPT_IGNORE_PROBLEMS = "ignoreProblems";
   private final static String OPT_INCLUDE_PROBLEMS = "includeProblems";
   public final static String OPT_DEPTH = "-depth";
   public final static String OPT_STOP_AFTER_PROBS = "-stopafter";
   public final static String OPT_STOP_AFTER_PAGES = "-stopafterpg";
   public final static String OPT_PAGE_PAUSE = "-ppause";
   public final static String OPT_IDENTITY = "-identity";
   public final static String OPT_NO_QUERY = "-noquery";
   public final static String OPT_NO_SESSION = "-nosession";
   public final static String OPT_REPORT_REDIRECTS = "-reportredirects";
   public final static String OPT_TIME_OUT = "-timeout";
   public final static String OPT_LINK_METHOD = "-linkmethod";
   public final static String OPT_CONCURRENCY = "-concurrency";
   public final static String OPT_LINK_PAUSE = "-lpause";
   public final static String OPT_UPPER_CASE = "-uppercase";
   public final static String OPT_MIXED_CASE = "-mixedcase";
   public final static String OPT_CHECK_NUMBERS = "-wordswithdigits";
   public final static String OPT_CHECK_PUNCTUATED = "-punctuated";
   public final static String OPT_CHECK_CODE = "-includecode";
   public final static String OPT_CHECK_ATTRS = "-checkattrs";
   public final static String OPT_IGNORE_SUGGESTIONS = "-ignoresuggestions";
   public final static String OPT_USE_BRITISH = "-usebritish";
   public final static String OPT_SAVE_MISSPELT = "-savebadwords";
   public final static String OPT_SAVE_FOREIGN = "-saveforeign";
   public final static String OPT_SHOW_LANG = "-showlangcodes";
   public final static String OPT_DEFAULT_LANG = "-defaultlangcode";
   public final static String OPT_IGNORE_LANG = "-ignorelangs";
   public final static String OPT_OWN_DICS = "-owndics";
   public final static String OPT_CORR_FOLDER = "-correctionsfolder";
   public final static String OPT_SPELL_PORT = "-spellport";
   public final static String OPT_LISTEN = "-listen";
   public final static String OPT_PROXY_USER = "-puser";
   public final static String OPT_PROXY_PASSWORD = "-ppassword";
   public final static String OPT_PROXY_HOST = "-proxyhost";
   public final static String OPT_PROXY_PORT = "-proxyport";
   public final static String OPT_PROXY_SOCKS = "-proxysocks";
   public final static String OPT_NO_PROXY_FOR = "-noproxyfor";
   public final static String OPT_COOKIE_POLICY = "-cookiepolicy";
   public final static String OPT_COOKIE = "-cookie";
   public final static String OPT_USER = "-user";
   public final static String OPT_PASSWORD = "-password";
   public final static String OPT_INTERACT_AUTH = "-interactiveauth";
   public final static String OPT_CLIENT_CERT = "-clientcert";
   public final static String OPT_CLIENT_CERT_PWD = "-clientcertpwd";
   public final static String OPT_TRUSTSTORE = "-truststore";
   public final static String OPT_TRUSTSTORE_PWD = "-truststorepwd";
   public final static String OPT_FORM_ACTION = "-action";
   public final static String OPT_FORM_SUBMIT = "-submit";
   public final static String OPT_FORM_REGEX = "-actionregex";
   public final static String OPT_FORM_PARAM = "-param";
   public final static String OPT_RESULTS_FOLDER = "-resultsfolder";
   public final static String OPT_UNIQUE_REPORT = "-uniquereport";
   public final static String OPT_DISPLAY_BROWSER = "-displaybrowser";
   public final static String OPT_HIDE_RESULTS = "-hideresults";
   public final static String OPT_DETAILS_DEFAULT = "-detailsdefault";
   public final static String OPT_SORT_BY_DEFAULT = "-sortbydefault";
   public final static String OPT_SHOW_SUCCESS = "-showsuccess";
   public final static String OPT_HIDE_CONTENT = "-hidecontent";
   public final static String OPT_SHORT_REPORT = "-shortreport";
   public final static String OPT_SEND_TO_STDOUT = "-stdout";
   public final static String OPT_SHOW_FOLDER = "-showresultspath";
   public final static String OPT_SUPPRESS_RESULTS = "-suppressresults";
   public final static String OPT_EXTENDED_STATUS = "-extendedstatus";
   public final static String OPT_SHORTEST_REPORT = "-shortestreport";
   public final static String OPT_DEBUG = "-debug";
   private final static String OPT_PROPERTIES = "-properties";
   public final static String OPT_PATH = "-path";
   public final static String OPT_ADDON = "-addon";
   public final static String OPT_INTERACT = "-interact";
   public final static String OPT_URL = "-url";
   public final static String OPT_FILE = "-file";
   private final static String OPT_ORIG_URL = "-origurl";
   public final static String OPT_REFERER = "-referer";
   private final static String OPT_IGNORE_PROXY = "-ignoreproxy";
   private final static String OPT_HELP = "-help";
   private final static String OPT_DTD_PROMPT = "-dtdprompt";
   public final static String OPT_SSL_FIX = "-sslfix";
   /**
    * Maps each display name in detailsOptions to the token that -detailsdefault accepts. Both are
    * filled in the static block.
    */
   private static Map<String, String> defaultDetailsMap;
   private static String[] detailsOptions;
   private final static String HOVER = "HOVER";
   private final static String SHOW_ALL = "SHOW_ALL";
   private final static String HIDE_ALL = "HIDE_ALL";
   /**
    * Maps each display name in sortByOptions to the token that -sortbydefault accepts.
    */
   private static Map<String, String> defaultSortByMap;
   private static String[] sortByOptions;
   private final static String LINKS = "LINKS";
   private final static String PATH = "PATH";
   private final static String MOST = "MOST";
   private final static String LEAST = "LEAST";
   private final static String DEFAULT_LINK_METHOD = "DEFAULT";
   public final static String HEAD = "HEAD";
   public final static String GET = "GET";
   /**
    * Maps each display name to the token that -linkmethod accepts. linkMethod stores the display
    * name, not the token, so the token DEFAULT is stored as Default.
    */
   private static Map<String, String> linkMethodMap;
   public final static String DEFAULT_LINK_METHOD_TEXT = "Default";
   private static String[] linkMethodOptions;

   /**
    * Starts every setting at its default. maxPages begins at -1 here, but processArgs sets it to 1
    * before parsing. The Option supplies the free-or-full mode and the flags kept outside this
    * class.
    */
   public CommandLineParser(Option option) {
      this.extension = false;
      this.optionValues = new HashMap<>();
      this.theUrl = null;
      this.dtdName = null;
      this.reportRedirects = false;
      this.brokenLinks = false;
      this.maxPages = -1;
      this.depth = -1;
      this.timeOut = DEFAULT_TIMEOUT_MS;
      this.linkMethod = "Default";
      this.showContent = true;
      this.userName = null;
      this.password = "";
      this.useSystemProxy = true;
      this.proxyDetails = null;
      this.proxyHost = null;
      this.proxyPort = "";
      this.socksProxy = false;
      this.proxyUserName = null;
      this.proxyPassword = "";
      this.noProxyFor = "";
      this.interactiveAuth = false;
      this.dtdPrompt = false;
      this.validationLevel = 0;
      this.pathsToInclude = new HashSet<>();
      this.pathsToExclude = new HashSet<>();
      this.foldersToExclude = new HashMap<>();
      this.patternsToExclude = new HashMap<>();
      this.foldersToInclude = new HashMap<>();
      this.patternsToInclude = new HashMap<>();
      this.showSuccess = false;
      this.userAgent = "EvriRex/6.0";
      this.commandLine = false;
      this.css = false;
      this.accessibility = false;
      this.wcag2 = false;
      this.us508 = false;
      this.accessibilityLevel = null;
      this.cookiePolicy = "ACCEPT_SERVER";
      this.cookies = new ArrayList<>();
      this.uniqueResultsFile = false;
      this.detailsDefault = "Hover";
      this.sortByDefault = "Links";
      this.followRemoteLinks = false;
      this.followBelow = false;
      this.sso = false;
      this.noQuery = false;
      this.noSession = false;
      this.validateErrors = false;
      this.ignoreCase = false;
      this.fileUri = null;
      this.spellCheck = false;
      this.concurrencyLimit = DEFAULT_CONCURRENCY;
      this.forms = new TreeMap<>();
      this.formsTested = new HashSet<>();
      this.stopAfterProblems = 0L;
      this.stopAfterPages = 0L;
      this.linkPause = 0L;
      this.pagePause = 0L;
      this.multiPagePause = 0L;
      this.stopLinkCheck = false;
      this.ignoreVendor = false;
      this.keyStorePwd = "";
      this.trustStorePwd = "";
      this.spellPort = "9890";
      this.nextUrl = "";
      this.cancelledUrl = "";
      this.option = option;
      defaultEncoder = new EntityEncoder();

      // A ValidationException from populateDefault is caught and dropped, so construction does not
      // fail because of it.
      try {
         defaultEncoder.populateDefault();
      } catch (ValidationException e) {
      }

   }

   /**
    * Chooses the token source, then hands the final array to parseArgs. setCommandLine must be
    * called first, because the free-mode check reads commandLine. The tokens come from a
    * properties file when the array is empty, or when it is exactly -properties followed by a file
    * name. Otherwise the given tokens are used, with properties files merged in front in add-on
    * mode. Any CommandLineException from reading or parsing reaches the caller.
    */
   public void processArgs(String[] args) throws CommandLineException {
      // One page is the starting value for every parse and only -pages changes it.
      // resolveInterdependencies relies on 1 meaning a single-page check.
      this.setMaxPages(1);
      if(this.commandLine && this.option.isFree()) {
         throw new CommandLineException("Command line operation not supported.");
      } else {
         // -debug is removed before anything else reads the array. It therefore counts neither as
         // an option nor toward the two-token -properties form: the array -debug, -properties, f
         // becomes -properties, f and takes the file branch.
         boolean foundDebug = false;
         for(String arg : args) {
            if(arg.equals("-debug")) {
               foundDebug = true;
               break;
            }
         }

         if(foundDebug) {
            int j = 0;
            String[] newArgs = new String[args.length - 1];

            for(int i = 0; i < args.length; ++i) {
               if(!args[i].equals("-debug")) {
                  newArgs[j++] = args[i];
               }
            }

            args = newArgs;
         }

         // Any other shape of array is treated as real options. This scan only looks for -path or
         // -addon and remembers the file name after -properties; the actual parsing happens later
         // in parseArgs.
         if(args.length != 0 && (args.length != 2 || !args[0].equals("-properties"))) {
            String propsFile = "";

            for(int i = 0; i < args.length; ++i) {
               if(!args[i].equals("-path") && !args[i].equals("-addon")) {
                  if(args[i].equals("-properties")) {
                     ++i;
                     propsFile = args[i];
                  }
               } else {
                  this.extension = true;
               }
            }

            // In add-on mode, extension.props from the data folder is placed before the tokens,
            // then the file named by -properties is placed before that. The final order is named
            // file, then extension.props, then command-line tokens. For a single-value option set
            // in all three, the command-line value is applied last and wins. A file that cannot be
            // read is only logged here.
            if(this.extension) {
               String[] localProps = null;

               try {
                  localProps = this.readProps(FileUtils.getDataFolder() + "extension.props");
               } catch (Exception e) {
                  GeneralUtils.LOGGER.fine("extension.props not found");
               }

               if(localProps != null && localProps.length > 0) {
                  String[] newArgs = new String[localProps.length + args.length];
                  System.arraycopy(localProps, 0, newArgs, 0, localProps.length);
                  System.arraycopy(args, 0, newArgs, localProps.length, args.length);
                  args = newArgs;
               }

               String[] extProps = null;

               try {
                  extProps = this.readProps(propsFile);
               } catch (Exception e) {
                  GeneralUtils.LOGGER.log(Level.SEVERE, propsFile, e);
               }

               if(extProps != null && extProps.length > 0) {
                  String[] newArgs = new String[extProps.length + args.length];
                  System.arraycopy(args, 0, newArgs, extProps.length, args.length);
                  System.arraycopy(extProps, 0, newArgs, 0, extProps.length);
                  args = newArgs;
               }
            }
         } else {
            // An empty array uses commandline.props in the data folder, moving it there from the
            // installation folder when it exists only there. A failed move is printed and logged,
            // and the read below is still tried. With -properties f, the named file is used
            // instead. A read failure is fatal here, unlike in add-on mode. The message falls back
            // to the exception's class name when the exception has no text.
            File propsFile = null;
            if(args.length == 0) {
               propsFile = new File(FileUtils.getDataFolder() + "commandline.props");
               if(!propsFile.exists()) {
                  File oldPropsFile = new File(FileUtils.getInstallationFolder() + "commandline.props");
                  if(oldPropsFile.exists()) {
                     try {
                        FileUtils.renameTo(oldPropsFile, propsFile);
                     } catch (Exception e) {
                        e.printStackTrace();
                        GeneralUtils.LOGGER.fine("Couldn\'t copy default props file into place");
                     }
                  }
               }
            } else {
               propsFile = new File(args[1]);
            }

            try {
               args = this.readProps(propsFile.getAbsolutePath());
            } catch (Exception e) {
               throw new CommandLineException("Invalid -properties option: " + (e.getMessage() != null?e.getMessage():e.getClass().getName()));
            }
         }

         this.parseArgs(args);
      }
   }

   /**
    * Turns a properties file into argument tokens. Only trimmed lines starting with '-' count, so
    * blank lines and # comments drop out. Each line splits at its first '=': -timeout=30 gives
    * -timeout and 30, while -spellcheck stays one token. -user= gives only -user, because nothing
    * follows the '='. A value may itself contain '=', since only the first one splits. The reader
    * is closed by try-with-resources.
    */
   private String[] readProps(String propsFile) throws Exception {
      try (BufferedReader br = FileUtils.getLocalUTF8Reader(propsFile)) {
         List<String> argsList = new ArrayList<>();

         String line = null;
         while((line = br.readLine()) != null) {
            line = line.trim();
            if(line.length() > 0 && line.charAt(0) != '#' && line.charAt(0) == '-') {
               int index = line.indexOf("=");
               if(index == -1) {
                  argsList.add(line);
               } else if(index != 0) {
                  argsList.add(line.substring(0, index));
                  if(index != line.length() - 1) {
                     argsList.add(line.substring(index + 1));
                  }
               }
            }
         }

         String[] args = new String[argsList.size()];
         argsList.toArray(args);
         return args;
      }
   }

   /**
    * Walks the tokens left to right, moving i past each option's value. Options before the isFree
    * check are accepted in every mode; the rest only in full mode, where an unrecognised token
    * fails unless add-on mode is on. A later single-value option overwrites an earlier one, while
    * cookies, paths, params and problem codes accumulate. After the loop, interdependent settings
    * are reconciled and the proxy details are built.
    */
   private void parseArgs(String[] args) throws CommandLineException {
      // The token list is logged only when FINE logging is on, one line per index. It is the
      // merged array produced by processArgs.
      if(GeneralUtils.LOGGER.isLoggable(Level.FINE)) {
         for(int i = 0; i < args.length; ++i) {
            // Values that follow a password option are logged masked
            boolean secret = i > 0 && (args[i - 1].equals("-password") || args[i - 1].equals("-ppassword")
                  || args[i - 1].equals("-clientcertpwd") || args[i - 1].equals("-truststorepwd"));
            GeneralUtils.LOGGER.fine("arg[" + i + "]=" + (secret?this.mask(args[i]):args[i]));
         }
      }

      for(int i = 0; i < args.length; ++i) {
         if(args[i].equals("-interact")) {
            this.setInteract(true);
         } else if(args[i].equals("-interactiveauth")) {
            this.setInteractiveAuth(true);
         } else {
            if(args[i].equals("-url")) {
               ++i;
               this.setTheUrl(this.getArgValue(args, i, true));
               continue;
            }

            if(args[i].equals("-file")) {
               ++i;
               String fileName = this.getArgValue(args, i, false);
               if(fileName.toLowerCase(Locale.ENGLISH).startsWith("file:///")) {
                  int index = -1;
                  if((index = fileName.indexOf('#')) != -1) {
                     fileName = fileName.substring(0, index);
                  }

                  try {
                     this.fileUri = new URI(fileName);
                  } catch (URISyntaxException e) {
                     throw new CommandLineException("Invalid -file option: invalid characters found");
                  }
               } else {
                  this.fileUri = (new File(fileName)).toURI();
               }
               continue;
            }

            if(args[i].equals("-origurl")) {
               ++i;
               this.setOrigUrl(this.getArgValue(args, i, true));
               continue;
            }

            if(args[i].equals("-referer")) {
               ++i;
               this.setReferer(this.getArgValue(args, i, true));
               continue;
            }

            if(args[i].equals("-dtd")) {
               ++i;
               String value = this.getArgValue(args, i, true);
               // SupportedDTDs.getDTD maps the user's text to a stored DTD name. A null result
               // means the text was not recognised, and parsing stops.
               String dtd = SupportedDTDs.getDTD(value);
               if(dtd == null) {
                  throw new CommandLineException("Invalid -dtd option: must be a supported DTD (see documentation)");
               }

               this.setDtdName(dtd);
               continue;
            }

            if(args[i].equals("-ignoreproxy")) {
               this.useSystemProxy = false;
               continue;
            }

            if(args[i].equals("-brokenlinks")) {
               this.setBrokenLinks(true);
               continue;
            }

            // parseInt gives -1 for non-numeric text, so -level abc fails the same range check as
            // -level 5. The value later indexes ValidationProblem.VALIDATION_LEVELS in
            // setValidationLevel, which is why only 0 to 2 pass.
            if(args[i].equals("-level")) {
               ++i;
               int level = this.parseInt(this.getArgValue(args, i, true));
               if(level < 0 || level > 2) {
                  throw new CommandLineException("Invalid -level option: must 0, 1, or 2");
               }

               this.setValidationLevel(level);
               continue;
            }

            if(args[i].equals("-spellcheck")) {
               this.setSpellCheck(true);
               continue;
            }

            if(args[i].equals("-accessibility")) {
               ++i;
               this.setAccessibility(this.getArgValue(args, i, true));
               // setAccessibility reports success only through the accessibility flag, which it
               // clears first. The flag is therefore read straight after the call.
               if(!this.accessibility) {
                  throw new CommandLineException("Invalid -accessibility option: 508|A|AA|AAA|A2|AA2|AAA2");
               }
               continue;
            }

            if(args[i].equals("-displaybrowser")) {
               ++i;
               this.setDisplayBrowser(this.getArgValue(args, i, true));
               continue;
            }

            // Everything from here on needs full mode. In free mode these tokens reach no branch,
            // are not consumed as values, and are passed over without an error.
            if(!this.option.isFree()) {
               if(args[i].equals("-help")) {
                  System.out.println(this.option.getUsage());
                  // -help prints the usage text and ends the JVM at once, so tokens after it are
                  // never parsed.
                  System.exit(0);
                  continue;
               }

               if(args[i].equals("-css")) {
                  ++i;
                  this.setCSS(this.getArgValue(args, i, true));
                  if(!this.css) {
                     throw new CommandLineException("Invalid -css option: 1|2.1|3");
                  }
                  continue;
               }

               if(args[i].equals("-sso")) {
                  this.setSso(true);
                  continue;
               }

               if(args[i].equals("-ignorevendor")) {
                  this.setIgnoreVendor(true);
                  continue;
               }

               if(args[i].equals("-showsuccess")) {
                  this.setShowSuccess(true);
                  continue;
               }

               if(args[i].equals("-user")) {
                  ++i;
                  this.setUserName(this.getArgValue(args, i, false));
                  continue;
               }

               if(args[i].equals("-password")) {
                  ++i;
                  this.setPassword(this.getArgValue(args, i, false));
                  continue;
               }

               if(args[i].equals("-puser")) {
                  ++i;
                  this.setProxyUserName(this.getArgValue(args, i, false));
                  continue;
               }

               if(args[i].equals("-ppassword")) {
                  ++i;
                  this.setProxyPassword(this.getArgValue(args, i, false));
                  continue;
               }

               if(args[i].equals("-proxyhost")) {
                  ++i;
                  this.setProxyHost(this.getArgValue(args, i, true));
                  continue;
               }

               // The port is range-checked as a number but stored as the original text. -proxyport
               // 8080 stores 8080, while 0, 70000 or abc fail.
               if(args[i].equals("-proxyport")) {
                  ++i;
                  String portStr = this.getArgValue(args, i, true);
                  int port = this.parseInt(portStr);
                  if(port < 1 || port > 65535) {
                     throw new CommandLineException("Invalid -proxyport option: must be an integer between 1 and 65535");
                  }

                  this.setProxyPort(portStr);
                  continue;
               }

               if(args[i].equals("-proxysocks")) {
                  this.setSocksProxy(true);
                  continue;
               }

               if(args[i].equals("-noproxyfor")) {
                  ++i;
                  this.setNoProxyFor(this.getArgValue(args, i, true));
                  continue;
               }

               if(args[i].equals("-clientcert")) {
                  ++i;
                  this.setKeyStore(this.getArgValue(args, i, false));
                  continue;
               }

               if(args[i].equals("-clientcertpwd")) {
                  ++i;
                  this.setKeyStorePwd(this.getArgValue(args, i, false));
                  continue;
               }

               if(args[i].equals("-truststore")) {
                  ++i;
                  this.setTrustStore(this.getArgValue(args, i, false));
                  continue;
               }

               if(args[i].equals("-truststorepwd")) {
                  ++i;
                  this.setTrustStorePwd(this.getArgValue(args, i, false));
                  continue;
               }

               if(args[i].equals("-cookiepolicy")) {
                  ++i;
                  if(!this.setCookiePolicy(this.getArgValue(args, i, true))) {
                     throw new CommandLineException("Invalid -cookiepolicy option: ACCEPT_ALL|ACCEPT_SERVER|ACCEPT_SESSION|ACCEPT_NONE");
                  }
                  continue;
               }

               if(args[i].equals("-detailsdefault")) {
                  ++i;
                  if(!this.setDetailsDefault(this.getArgValue(args, i, true))) {
                     throw new CommandLineException("Invalid -detailsdefault option: HOVER|SHOW_ALL|HIDE_ALL");
                  }
                  continue;
               }

               if(args[i].equals("-sortbydefault")) {
                  ++i;
                  if(!this.setSortByDefault(this.getArgValue(args, i, true))) {
                     throw new CommandLineException("Invalid -sortbydefault option: LINKS|PATH|MOST|LEAST");
                  }
                  continue;
               }

               // A prefix test, so any token starting with -cookie adds a cookie; -cookiepolicy
               // was matched earlier and never gets here. Each occurrence adds one entry, and the
               // value may start with '-'.
               if(args[i].startsWith("-cookie")) {
                  ++i;
                  this.addCookie(this.getArgValue(args, i, false));
                  continue;
               }

               if(args[i].equals("-hideresults")) {
                  this.setHideResults(true);
                  continue;
               }

               if(args[i].equals("-suppressresults")) {
                  this.option.setSuppressResults(true);
                  continue;
               }

               if(args[i].equals("-shortestreport")) {
                  this.setShortestReport(true);
                  continue;
               }

               if(args[i].equals("-identity")) {
                  ++i;
                  this.setUserAgent(this.getArgValue(args, i, false));
                  continue;
               }

               if(args[i].equals("-noquery")) {
                  this.setNoQuery(true);
                  continue;
               }

               if(args[i].equals("-nosession")) {
                  this.setNoSession(true);
                  continue;
               }

               if(args[i].equals("-shortreport")) {
                  this.setShortReport(true);
                  continue;
               }

               if(args[i].equals("-validateerrors")) {
                  this.setValidateErrors(true);
                  continue;
               }

               if(args[i].equals("-ignorecase")) {
                  this.setIgnoreCase(true);
                  continue;
               }

               if(args[i].equals("-followlinks")) {
                  this.setFollowRemoteLinks(true);
                  continue;
               }

               if(args[i].equals("-followbelow")) {
                  this.setFollowBelow(true);
                  continue;
               }

               if(args[i].equals("-followlocal")) {
                  throw new CommandLineException("The -followlocal option has been removed");
               }

               if(args[i].equals("-userobots")) {
                  this.setUseRobots(true);
                  continue;
               }

               if(args[i].equals("-stdout")) {
                  this.setResultsToStdout(true);
                  continue;
               }

               if(args[i].equals("-extendedstatus")) {
                  this.setExtendedStatus(true);
                  continue;
               }

               if(args[i].equals("-dtdprompt")) {
                  this.setDtdPrompt(true);
                  continue;
               }

               // A positive N caps the page count. 0 stores -1, the same value the constructor
               // starts with. Negative or non-numeric text fails.
               if(args[i].equals("-pages")) {
                  ++i;
                  int pages = this.parseInt(this.getArgValue(args, i, true));
                  if(pages > 0) {
                     this.setMaxPages(pages);
                     continue;
                  }

                  if(pages == 0) {
                     this.setMaxPages(-1);
                     continue;
                  }

                  throw new CommandLineException("Invalid -pages option: must be an integer");
               }

               if(args[i].equals("-depth")) {
                  ++i;
                  int depth = this.parseInt(this.getArgValue(args, i, true));
                  if(depth <= 0) {
                     throw new CommandLineException("Invalid -depth option: must be an integer greater than zero");
                  }

                  this.setDepth(depth);
                  continue;
               }

               // The stop and pause options use Long.parseLong. A NumberFormatException becomes 0,
               // so it is rejected by the same positive check. ++i sits inside the try, so the
               // index still advances. A missing value throws CommandLineException from
               // getArgValue, which this catch does not intercept.
               if(args[i].equals("-stopafter")) {
                  long stopAfter = 0L;

                  try {
                     ++i;
                     stopAfter = Long.parseLong(this.getArgValue(args, i, true));
                  } catch (NumberFormatException e) {
                     stopAfter = 0L;
                  }

                  if(stopAfter <= 0L) {
                     throw new CommandLineException("Invalid -stopafter option: must be a positive integer");
                  }

                  this.setStopAfterProblems(stopAfter);
                  continue;
               }

               if(args[i].equals("-stopafterpg")) {
                  long stopAfter = 0L;

                  try {
                     ++i;
                     stopAfter = Long.parseLong(this.getArgValue(args, i, true));
                  } catch (NumberFormatException e) {
                     stopAfter = 0L;
                  }

                  if(stopAfter <= 0L) {
                     throw new CommandLineException("Invalid -stopafterpg option: must be a positive integer");
                  }

                  this.setStopAfterPages(stopAfter);
                  continue;
               }

               if(args[i].equals("-hidecontent")) {
                  this.setShowContent(false);
                  continue;
               }

               // FileUtils.getFolder checks that the folder is writable. The stored path ends with
               // a separator, while correctionsFolder below is stored without one.
               if(args[i].equals("-resultsfolder")) {
                  try {
                     ++i;
                     File f = FileUtils.getFolder(this.getArgValue(args, i, false), true);
                     this.resultsFolder = f.getAbsolutePath() + File.separatorChar;
                     continue;
                  } catch (ValidationException e) {
                     throw new CommandLineException("Invalid -resultsfolder option: must be a writable folder");
                  }
               }

               if(args[i].equals("-uniquereport")) {
                  this.setUniqueResultsFile(true);
                  continue;
               }

               if(args[i].equals("-showresultspath")) {
                  this.setShowResultsPath(true);
                  continue;
               }

               // checkOwnDics returns null when every listed file is acceptable, otherwise an
               // error text. That text is not used here; one fixed message is thrown instead.
               if(args[i].equals("-owndics")) {
                  ++i;
                  String ownFiles = this.getArgValue(args, i, false);
                  String result = CommandLineParser.checkOwnDics(ownFiles);
                  if(result != null) {
                     throw new CommandLineException("Invalid -dics option: one or more files were invalid");
                  }

                  this.setOwnDics(ownFiles);
                  continue;
               }

               if(args[i].equals("-correctionsfolder")) {
                  try {
                     ++i;
                     File f = FileUtils.getFolder(this.getArgValue(args, i, false), true);
                     this.correctionsFolder = f.getAbsolutePath();
                     continue;
                  } catch (ValidationException e) {
                     throw new CommandLineException("Invalid -correctionsfolder option: must be a writable folder");
                  }
               }

               // These spelling flags only take effect after -spellcheck, because setSpellOption
               // does nothing while spellCheck is false. Given -uppercase then -spellcheck,
               // uppercase stays unset. The first five store false and the last two store true.
               if(args[i].equals("-uppercase")) {
                  this.setSpellOption("uppercase", false);
                  continue;
               }

               if(args[i].equals("-mixedcase")) {
                  this.setSpellOption("mixedcase", false);
                  continue;
               }

               if(args[i].equals("-wordswithdigits")) {
                  this.setSpellOption("wordswithdigits", false);
                  continue;
               }

               if(args[i].equals("-punctuated")) {
                  this.setSpellOption("punctuated", false);
                  continue;
               }

               if(args[i].equals("-includecode")) {
                  this.setSpellOption("code", false);
                  continue;
               }

               if(args[i].equals("-ignoresuggestions")) {
                  this.setSpellOption("ignoresuggestions", true);
                  continue;
               }

               if(args[i].equals("-checkattrs")) {
                  this.setSpellOption("checkattrs", true);
                  continue;
               }

               if(args[i].equals("-savebadwords")) {
                  this.setSaveBadWords(true);
                  continue;
               }

               if(args[i].equals("-saveforeign")) {
                  this.setSaveForeign(true);
                  continue;
               }

               if(args[i].equals("-showlangcodes")) {
                  this.setShowLangCodes(true);
                  continue;
               }

               if(args[i].equals("-defaultlangcode")) {
                  ++i;
                  String langCode = this.getArgValue(args, i, true);
                  if(Attribute.validLangCode(langCode, false)) {
                     this.setDefaultLangCode(langCode);
                     continue;
                  }

                  throw new CommandLineException("Invalid -defaultlangcode option: must be a valid language code");
               }

               if(args[i].equals("-usebritish")) {
                  this.setUseBritish(true);
                  continue;
               }

               if(args[i].equals("-ignorelangs")) {
                  ++i;
                  String ignoreLangs = this.getArgValue(args, i, true);
                  if(!checkLangs(ignoreLangs)) {
                     throw new CommandLineException("Invalid -ignorelangs option: one or more language codes are invalid");
                  }

                  this.setIgnoreLangs(ignoreLangs);
                  continue;
               }

               if(args[i].equals("-reportredirects")) {
                  this.setReportRedirects(true);
                  continue;
               }

               if(args[i].equals("-timeout")) {
                  ++i;
                  // Seconds from 5 to 120 are stored as milliseconds, so -timeout 30 stores 30000.
                  // resolveInterdependencies divides by 1000 again for the summary.
                  int seconds = this.parseInt(this.getArgValue(args, i, true));
                  if(seconds >= 5 && seconds <= 120) {
                     this.setTimeOut(seconds * 1000);
                     continue;
                  }

                  throw new CommandLineException("Invalid -timeout option: must be an integer between 5 and 120");
               }

               if(args[i].equals("-linkmethod")) {
                  ++i;
                  if(this.setLinkMethod(this.getArgValue(args, i, true))) {
                     continue;
                  }

                  throw new CommandLineException("Invalid -linkmethod option: DEFAULT|GET|HEAD");
               }

               // 0 is accepted and shown in the summary as unlimited. Only negative or non-numeric
               // values fail, since parseInt turns bad text into -1.
               if(args[i].equals("-concurrency")) {
                  ++i;
                  int concurrency = this.parseInt(this.getArgValue(args, i, true));
                  if(concurrency < 0) {
                     throw new CommandLineException("Invalid -concurrency option: must be a positive integer");
                  }

                  this.setConcurrencyLimit(concurrency);
                  continue;
               }

               if(args[i].equals("-lpause")) {
                  long pause = 0L;

                  try {
                     ++i;
                     pause = Long.parseLong(this.getArgValue(args, i, true));
                  } catch (NumberFormatException e) {
                     pause = 0L;
                  }

                  if(pause <= 0L) {
                     throw new CommandLineException("Invalid -lpause option: must be a positive integer");
                  }

                  this.setLinkPause(pause);
                  continue;
               }

               if(args[i].equals("-ppause")) {
                  long pause = 0L;

                  try {
                     ++i;
                     pause = Long.parseLong(this.getArgValue(args, i, true));
                  } catch (NumberFormatException e) {
                     pause = 0L;
                  }

                  if(pause <= 0L) {
                     throw new CommandLineException("Invalid -ppause option: must be a positive integer");
                  }

                  this.setPagePause(pause, true);
                  continue;
               }

               // Problem-code options carry the number inside the token. -E12 stores E012 via pad,
               // a bare -E is skipped, and -E0, -E1000 or -Exyz fail. The -IE, -IP and -IW forms
               // never reach these tests by accident, because they start with -I.
               if(args[i].startsWith("-E")) {
                  if(args[i].length() <= 2) {
                     continue;
                  }

                  int errorNumber = this.parseInt(args[i].substring(2));
                  if(errorNumber < 1 || errorNumber > 999) {
                     throw new CommandLineException("Invalid -E option: must be >0, <1000");
                  }

                  this.ignoreMessages.add("E" + this.pad(errorNumber));
                  continue;
               }

               if(args[i].startsWith("-P")) {
                  if(args[i].length() <= 2) {
                     continue;
                  }

                  int errorNumber = this.parseInt(args[i].substring(2));
                  if(errorNumber < 1 || errorNumber > 999) {
                     throw new CommandLineException("Invalid -P option: must be >0, <1000");
                  }

                  this.ignoreMessages.add("P" + this.pad(errorNumber));
                  continue;
               }

               if(args[i].startsWith("-W")) {
                  if(args[i].length() <= 2) {
                     continue;
                  }

                  int errorNumber = this.parseInt(args[i].substring(2));
                  if(errorNumber < 1 || errorNumber > 999) {
                     throw new CommandLineException("Invalid -W option: must be >0, <1000");
                  }

                  this.ignoreMessages.add("W" + this.pad(errorNumber));
                  continue;
               }

               // Works like -E, -P and -W, but reads the number after three characters and adds to
               // includeMessages, so -IW5 stores W005.
               if(args[i].startsWith("-IE")) {
                  if(args[i].length() <= 3) {
                     continue;
                  }

                  int errorNumber = this.parseInt(args[i].substring(3));
                  if(errorNumber < 1 || errorNumber > 999) {
                     throw new CommandLineException("Invalid -IE option: must be >0, <1000");
                  }

                  this.includeMessages.add("E" + this.pad(errorNumber));
                  continue;
               }

               if(args[i].startsWith("-IP")) {
                  if(args[i].length() <= 3) {
                     continue;
                  }

                  int errorNumber = this.parseInt(args[i].substring(3));
                  if(errorNumber < 1 || errorNumber > 999) {
                     throw new CommandLineException("Invalid -IP option: must be >0, <1000");
                  }

                  this.includeMessages.add("P" + this.pad(errorNumber));
                  continue;
               }

               if(args[i].startsWith("-IW")) {
                  if(args[i].length() <= 3) {
                     continue;
                  }

                  int errorNumber = this.parseInt(args[i].substring(3));
                  if(errorNumber < 1 || errorNumber > 999) {
                     throw new CommandLineException("Invalid -IW option: must be >0, <1000");
                  }

                  this.includeMessages.add("W" + this.pad(errorNumber));
                  continue;
               }

               // -excludepath and -skippath skip this whole block and fall to the shared handler
               // at its end, which takes the next token as the path.
               if(!args[i].equals("-excludepath") && !args[i].equals("-skippath")) {
                  if(args[i].equals("-includepath")) {
                     ++i;
                     this.addPathToInclude(this.getArgValue(args, i, true));
                     continue;
                  }

                  // -actionregex must be tested before -action, since every -actionregex token
                  // also starts with -action. It takes no value. A trailing number picks the form,
                  // so -actionregex3 marks form 3 and a bare -actionregex marks form 1. 0 passes,
                  // because only negative results fail.
                  if(args[i].startsWith("-actionregex")) {
                     int formNumber = 1;
                     if(args[i].length() > "-actionregex".length()) {
                        formNumber = this.parseInt(args[i].substring("-actionregex".length()));
                        if(formNumber < 0) {
                           throw new CommandLineException("Invalid -actionregexX option: X must be a positive integer");
                        }
                     }

                     this.setActionRegex(formNumber, true);
                     continue;
                  }

                  // -action2 followed by a URL sets form 2's action. Non-numeric text after
                  // -action parses to -1 and fails.
                  if(args[i].startsWith("-action")) {
                     int formNumber = 1;
                     if(args[i].length() > "-action".length()) {
                        formNumber = this.parseInt(args[i].substring("-action".length()));
                        if(formNumber < 0) {
                           throw new CommandLineException("Invalid -actionX option: X must be a positive integer");
                        }
                     }

                     ++i;
                     this.setActionURL(formNumber, this.getArgValue(args, i, true));
                     continue;
                  }

                  if(args[i].startsWith("-submit")) {
                     int formNumber = 1;
                     if(args[i].length() > "-submit".length()) {
                        formNumber = this.parseInt(args[i].substring("-submit".length()));
                        if(formNumber < 0) {
                           throw new CommandLineException("Invalid -submitX option: X must be a positive integer");
                        }
                     }

                     ++i;
                     this.setSubmitButton(formNumber, this.getArgValue(args, i, false));
                     continue;
                  }

                  if(args[i].startsWith("-param")) {
                     int formNumber = 1;
                     if(args[i].length() > "-param".length()) {
                        formNumber = this.parseInt(args[i].substring("-param".length()));
                        if(formNumber < 0) {
                           throw new CommandLineException("Invalid -paramX option: X must be a positive integer");
                        }
                     }

                     ++i;
                     String nvPair = this.getArgValue(args, i, false);
                     // "-param user=bob" gives name "user" and value "bob". "-param flag" gives
                     // value "". The name is trimmed; the value is not, and runs to the end, so
                     // "-param q=a=b" gives value "a=b".
                     int index = nvPair.indexOf('=');
                     String name = (index == -1?nvPair:nvPair.substring(0, index)).trim();
                     if(name.length() == 0) {
                        throw new CommandLineException("Invalid -paramX option: badly formed \'name=value\'");
                     }

                     String value = index == -1?"":nvPair.substring(index + 1);

                     this.addParam(formNumber, name, value);
                     continue;
                  }

                  if(args[i].equals("-spellport")) {
                     ++i;
                     String portStr = this.getArgValue(args, i, true);
                     int port = this.parseInt(portStr);
                     if(port < 1 || port > 65535) {
                        throw new CommandLineException("Invalid -spellport option: must be an integer between 1 and 65535");
                     }

                     this.setSpellPort(portStr);
                     continue;
                  }

                  // -properties was already handled by processArgs, so here it and its file name
                  // are skipped. When it is the last token, it falls through to the unknown-option
                  // check instead.
                  if(args[i].equals("-properties") && i + 1 < args.length) {
                     ++i;
                     continue;
                  }

                  // In add-on mode an unrecognised token is skipped without consuming a value. A
                  // value that followed it is then itself tested as an option on the next pass.
                  if(!this.extension) {
                     throw new CommandLineException("Unknown option or invalid in this context: " + args[i]);
                  }
                  continue;
               }

               // Shared by -excludepath and -skippath. The next token is the path, and it is
               // rejected if missing or if it starts with '-'.
               ++i;
               this.addPathToExclude(this.getArgValue(args, i, true));
            }
         }
      }

      // Interdependent settings are reconciled only after every token is read, so their order on
      // the command line does not matter; full mode passes true. setProxyDetails runs last so it
      // sees the final proxy fields.
      this.resolveInterdependencies(!this.option.isFree());
      this.setProxyDetails();
   }

   /**
    * Returns the token at i, which is the value of the option at i-1. With checkValue true, a
    * token starting with '-' counts as missing, so -level -1 reports value missing and these
    * options can never take a negative number. Credentials and file names pass false so they may
    * start with '-'. Running past the end also names the option at i-1.
    */
   private String getArgValue(String[] args, int i, boolean checkValue) throws CommandLineException {
      if(i < args.length) {
         if(checkValue && args[i].charAt(0) == '-') {
            throw new CommandLineException("Invalid " + args[i - 1] + " option: value missing");
         } else {
            return args[i];
         }
      } else {
         throw new CommandLineException("Invalid " + args[i - 1] + " option: value missing");
      }
   }

   /**
    * Returns -1 for any text that is not a valid int, including empty or overflowing text. Every
    * caller's range check excludes -1, so bad text fails just like an out-of-range number.
    */
   private int parseInt(String str) {
      int theInt = -1;

      try {
         theInt = Integer.parseInt(str);
      } catch (NumberFormatException e) {
         theInt = -1;
      }

      return theInt;
   }

   /**
    * Runs once all tokens are read. Interactive auth is kept only in interactive mode. In full
    * mode without -brokenlinks, redirect reporting and link pause are cleared. On a single-page
    * run, timeout, concurrency and link method also go back to defaults. So in full mode, -timeout
    * 30 without -brokenlinks or -pages leaves 20000 and adds no line. Summary lines for these
    * settings are added here, not in their setters, so they show the reconciled values.
    */
   private void resolveInterdependencies(boolean notBasic) {
      if(!this.isInteract()) {
         this.setInteractiveAuth(false);
      }

      if(notBasic && !this.isBrokenLinks()) {
         this.setReportRedirects(false);
         this.setLinkPause(0L);
         if(this.getMaxPages() == 1) {
            this.setTimeOut(DEFAULT_TIMEOUT_MS);
            this.setConcurrencyLimit(DEFAULT_CONCURRENCY);
            this.setLinkMethod("DEFAULT");
         }
      }

      if(this.isReportRedirects()) {
         this.addOption("-reportredirects", "Report redirects: true");
      }

      if(this.timeOut != DEFAULT_TIMEOUT_MS) {
         this.addOption("-timeout", "Time out: " + this.timeOut / 1000 + " seconds");
      }

      if(this.concurrencyLimit != DEFAULT_CONCURRENCY) {
         this.addOption("-concurrency", "Concurrency: " + (this.concurrencyLimit == 0?"unlimited":Integer.valueOf(this.concurrencyLimit)));
      }

      if(this.linkPause > 0L) {
         this.addOption("-lpause", "Pause: " + this.linkPause + "ms before testing each link");
      }

      if(!this.ignoreMessages.isEmpty()) {
         this.addOption("ignoreProblems", "Ignore problems: " + this.ignoreMessages.toString());
      }

      if(!this.includeMessages.isEmpty()) {
         this.addOption("includeProblems", "Check only these: " + this.includeMessages.toString());
      }
   }

   /**
    * Appends one summary line under its key, creating the list on first use. Repeated calls keep
    * every line in call order.
    */
   private void addOption(String optionName, String optionValue) {
      List<String> optionValueList = this.optionValues.get(optionName);
      if(optionValueList == null) {
         optionValueList = new ArrayList<>();
         this.optionValues.put(optionName, optionValueList);
      }

      optionValueList.add(optionValue);
   }

   public void addCookie(String cookie) {
      this.cookies.add(cookie);
   }

   /**
    * Accepts the policy only if it equals one of the values of TVCookieHandler.cookiePolicyMap.
    * Otherwise the current policy stays and false is returned, which parseArgs turns into an
    * error.
    */
   private boolean setCookiePolicy(String policy) {
      if(!TVCookieHandler.cookiePolicyMap.containsValue(policy)) {
         return false;
      } else {
         this.cookiePolicy = policy;
         return true;
      }
   }

   /**
    * Reverse lookup: finds the display name whose token equals the argument and stores that
    * display name, so PATH stores Path. Matching is case-sensitive, so path fails and the default
    * Links stays.
    */
   private boolean setSortByDefault(String sortByDefaultProperty) {
      boolean foundMatch = false;

      for(String name : defaultSortByMap.keySet()) {
         if(sortByDefaultProperty.equals(defaultSortByMap.get(name))) {
            this.sortByDefault = name;
            foundMatch = true;
            break;
         }
      }

      return foundMatch;
   }

   public String getSortByDefault() {
      return this.sortByDefault;
   }

   public static String[] getSortByOptions() {
      return sortByOptions;
   }

   /**
    * Maps a display name to its token, for example Most to MOST, and returns null for an unknown
    * name.
    */
   public static String getSortByOption(String sortByText) {
      return defaultSortByMap.get(sortByText);
   }

   /**
    * Same reverse lookup as setSortByDefault, over the details map: SHOW_ALL stores Show all.
    */
   private boolean setDetailsDefault(String detailsDefaultProperty) {
      boolean foundMatch = false;

      for(String name : defaultDetailsMap.keySet()) {
         if(detailsDefaultProperty.equals(defaultDetailsMap.get(name))) {
            this.detailsDefault = name;
            foundMatch = true;
            break;
         }
      }

      return foundMatch;
   }

   public String getDetailsDefault() {
      return this.detailsDefault;
   }

   public static String[] getDetailsOptions() {
      return detailsOptions;
   }

   public static String getDetailsOption(String detailsText) {
      return defaultDetailsMap.get(detailsText);
   }

   /**
    * Recomputes us508, wcag2 and accessibility on every call. For AA2, wcag2 and accessibility
    * become true and the level is kept; for 508, us508 is set. Any other text, including
    * lower-case aa, leaves all three flags false, and accessibilityLevel keeps its previous value.
    * Each accepted call adds one summary line.
    */
   public final void setAccessibility(String level) {
      this.accessibility = false;
      this.us508 = level.equals("508");
      this.wcag2 = level.equals("A2") || level.equals("AA2") || level.equals("AAA2");
      if(this.us508 || this.wcag2 || level.equals("A") || level.equals("AA") || level.equals("AAA")) {
         this.accessibilityLevel = level;
         this.accessibility = true;
         this.addOption("-accessibility", "Accessibility: " + level);
      }

   }

   public boolean isUS508() {
      return this.us508;
   }

   public boolean isWCAG2() {
      return this.wcag2;
   }

   /**
    * option.checkCSSLevel decides validity. The css flag is cleared first and read by the caller
    * to detect failure. On failure, cssLevel keeps its old value.
    */
   public final void setCSS(String level) {
      this.css = false;
      if(this.option.checkCSSLevel(level)) {
         this.cssLevel = level;
         this.css = true;
         this.addOption("-css", "CSS: " + level);
      }

   }

   public final void setSpellCheck(boolean spellCheck) {
      this.spellCheck = spellCheck;
      if(spellCheck) {
         this.addOption("-spellcheck", "Spell check: true");
      }

   }

   private void setOwnDics(String ownDics) {
      this.ownDics = ownDics;
   }

   public String getOwnDics() {
      return this.ownDics == null?"":this.ownDics;
   }

   /**
    * Checks a comma-separated list of dictionary files; empty text passes. Each trimmed name goes
    * through FileUtils.getFile, whose ValidationException message is returned as is, and then
    * through getCodeFromFileName. The first bad file ends the check with its message, and null
    * means every file passed.
    */
   public static String checkOwnDics(String text) {
      if(text.length() > 0) {
         StringTokenizer st = new StringTokenizer(text, ",");
         while(st.hasMoreTokens()) {
            try {
               String dicFile = st.nextToken().trim();
               if(getCodeFromFileName(FileUtils.getFile(dicFile)) == null) {
                  return dicFile + ": Has invalid file name";
               }
            } catch (ValidationException e) {
               return e.getMessage();
            }
         }
      }

      return null;
   }

   /**
    * Takes the language code from a .dic file name: the text before the first dot, in lower case.
    * EN.dic gives en, and en.us.dic also gives en. A first dot at index 0 or 1, as in x.dic, gives
    * null. So does a name not ending in lower-case .dic, or a code that Attribute.validLangCode
    * rejects.
    */
   public static String getCodeFromFileName(File dictionaryFile) {
      String fileName = dictionaryFile.getName();
      if(!fileName.endsWith(".dic")) {
         return null;
      } else {
         int index = fileName.indexOf('.');
         if(index <= 1) {
            return null;
         } else {
            String langCode = fileName.substring(0, index).toLowerCase(Locale.ENGLISH);
            return !Attribute.validLangCode(langCode, false)?null:langCode;
         }
      }
   }

   private void setIgnoreLangs(String ignoreLangs) {
      this.ignoreLangs = ignoreLangs;
      this.addOption("-ignorelangs", "Ignore languages: " + ignoreLangs);
   }

   public String getIgnoreLangs() {
      return this.ignoreLangs == null?"":this.ignoreLangs;
   }

   /**
    * Returns false at the first trimmed, comma-separated code that Attribute.validLangCode
    * rejects, and true once all have passed. Empty text passes, and so does text of only commas,
    * because StringTokenizer yields no empty tokens.
    */
   public static boolean checkLangs(String text) {
      StringTokenizer st = new StringTokenizer(text, ",");

      String lang;
      do {
         if(!st.hasMoreTokens()) {
            return true;
         }

         lang = st.nextToken().trim();
      } while(Attribute.validLangCode(lang, false));

      return false;
   }

   /**
    * Left-pads to three digits: 7 gives 007, 42 gives 042 and 123 stays 123. Callers keep the
    * number within 1 to 999, so a longer result never arises here.
    */
   private String pad(int number) {
      String result = number + "";
      if(number < 10) {
         result = "00" + number;
      } else if(number < 100) {
         result = "0" + number;
      }

      return result;
   }

   public List<String> getOptionNames() {
      return optionNames;
   }

   public Map<String, List<String>> getOptionValues() {
      return this.optionValues;
   }

   public final void setTimeOut(int timeOut) {
      this.timeOut = timeOut;
   }

   public int getTimeOut() {
      return this.timeOut;
   }

   public String getLinkMethod() {
      return this.linkMethod;
   }

   private boolean setLinkMethod(String linkMethodProperty) {
      boolean foundMatch = false;

      for(String name : linkMethodMap.keySet()) {
         if(linkMethodProperty.equals(linkMethodMap.get(name))) {
            this.linkMethod = name;
            foundMatch = true;
            break;
         }
      }

      return foundMatch;
   }

   public static String[] getLinkMethodOptions() {
      return linkMethodOptions;
   }

   public static String getLinkMethodOption(String linkMethodText) {
      return linkMethodMap.get(linkMethodText);
   }

   public int getDepth() {
      return this.depth;
   }

   public final void setDepth(int depth) {
      this.depth = depth;
      this.addOption("-depth", "Depth: " + depth);
   }

   public int getMaxPages() {
      return this.maxPages;
   }

   /**
    * Only counts above 1 get a summary line, so the single-page default and the -1 stored for
    * -pages 0 add nothing.
    */
   public final void setMaxPages(int maxPages) {
      this.maxPages = maxPages;
      if(maxPages > 1) {
         this.addOption("-pages", "Pages: " + maxPages);
      }

   }

   public String getDtdName() {
      return this.dtdName;
   }

   private final void setDtdName(String dtdName) {
      this.dtdName = dtdName;
   }

   public String getTheUrl() {
      return this.theUrl;
   }

   public final void setTheUrl(String theUrl) {
      this.theUrl = theUrl;
   }

   public String getNextUrl() {
      return this.nextUrl;
   }

   public final void setNextUrl(String nextUrl) {
      this.nextUrl = nextUrl;
   }

   public String getCancelledUrl() {
      return this.cancelledUrl;
   }

   public void setCancelledUrl(String cancelledUrl) {
      this.cancelledUrl = cancelledUrl;
   }

   public String getAddOnHttpUrl() {
      return this.addOnHttpUrl;
   }

   public void setAddOnHttpUrl(String addOnHttpUrl) {
      this.addOnHttpUrl = addOnHttpUrl;
   }

   public String getAddOnHttpContentType() {
      return this.addOnHttpContentType;
   }

   public void setAddOnHttpContentType(String addOnHttpContentType) {
      this.addOnHttpContentType = addOnHttpContentType;
   }

   public boolean hasAddOnHttpContentScript() {
      return this.addOnHttpContentScript;
   }

   public void setAddOnHttpContentScript(boolean addOnHttpContentScript) {
      this.addOnHttpContentScript = addOnHttpContentScript;
   }

   public boolean hasAddOnHttpContentStyle() {
      return this.addOnHttpContentStyle;
   }

   public void setAddOnHttpContentStyle(boolean addOnHttpContentStyle) {
      this.addOnHttpContentStyle = addOnHttpContentStyle;
   }

   public String getAddOnHttpContentLanguage() {
      return this.addOnHttpContentLanguage;
   }

   public void setAddOnHttpContentLanguage(String addOnHttpContentLanguage) {
      this.addOnHttpContentLanguage = addOnHttpContentLanguage;
   }

   /**
    * Records the HTML validation mode in the summary from the parser's result. With no original
    * doctype, it shows Best Fit or Auto Detect depending on isBestFit. Otherwise the doctype is
    * mapped to a DTD name using the XML and polyglot flags. A null parser adds nothing, and each
    * call adds another line under -dtd.
    */
   public void setParser(DTDParser parser) {
      if(parser != null) {
         String docType = parser.getOrigDocType();
         if(docType == null) {
            docType = parser.isBestFit()?"Best Fit":"Auto Detect";
         } else {
            docType = SupportedDTDs.getDTDNameFromDocType(docType, parser.isXml(), parser.isPolyglot());
         }

         this.addOption("-dtd", "HTML validation: " + docType);
      }

   }

   public boolean isShowContent() {
      return this.showContent;
   }

   /**
    * The summary shows the inverse because the option is -hidecontent, so setShowContent(false)
    * records Hide content: true. Unlike most setters here, it adds a line for either value.
    */
   public final void setShowContent(boolean showContent) {
      this.showContent = showContent;
      this.addOption("-hidecontent", "Hide content: " + !showContent);
   }

   public final void setPassword(String password) {
      this.password = password;
      this.addOption("-password", "Password: " + this.mask(password));
   }

   /**
    * Returns as many '*' characters as the input has, so secret gives six stars and the length
    * stays visible in logs and the summary. An empty input gives an empty string.
    */
   private String mask(String password) {
      int len = password.length();
      char[] chars = new char[password.length()];

      for(int i = 0; i < len; ++i) {
         chars[i] = '*';
      }

      return new String(chars);
   }

   public final void setUserName(String userName) {
      this.userName = userName;
      this.addOption("-user", "User: " + userName);
   }

   /**
    * Does nothing until spellCheck is true, which is why these flags must follow -spellcheck. The
    * map is created on first use and unknown keys are ignored. The summary line always reads true,
    * even where parseArgs passes false as the stored value.
    */
   public final void setSpellOption(String key, boolean value) {
      if(this.spellCheck) {
         if(this.spellOptions == null) {
            this.spellOptions = new HashMap<>();
         }

         if(key.equals("uppercase")) {
            this.spellOptions.put("uppercase", value);
            this.addOption("-uppercase", "Check upper case: true");
         } else if(key.equals("mixedcase")) {
            this.spellOptions.put("mixedcase", value);
            this.addOption("-mixedcase", "Check mixed case: true");
         } else if(key.equals("wordswithdigits")) {
            this.spellOptions.put("wordswithdigits", value);
            this.addOption("-wordswithdigits", "Check words with digits: true");
         } else if(key.equals("punctuated")) {
            this.spellOptions.put("punctuated", value);
            this.addOption("-punctuated", "Check punctuated words: true");
         } else if(key.equals("code")) {
            this.spellOptions.put("code", value);
            this.addOption("-includecode", "Check code: true");
         } else if(key.equals("checkattrs")) {
            this.spellOptions.put("checkattrs", value);
            this.addOption("-checkattrs", "Check attributes: true");
         } else if(key.equals("ignoresuggestions")) {
            this.spellOptions.put("ignoresuggestions", value);
            this.addOption("-ignoresuggestions", "Ignore suggestions: true");
         }
      }

   }

   /**
    * Creates the map on demand so callers never get null. An empty map means no spelling options
    * were recorded.
    */
   public Map<String, Boolean> getSpellOptions() {
      if(this.spellOptions == null) {
         this.spellOptions = new HashMap<>();
      }

      return this.spellOptions;
   }

   public final void setReportRedirects(boolean reportRedirects) {
      this.reportRedirects = reportRedirects;
   }

   public boolean isReportRedirects() {
      return this.reportRedirects;
   }

   public boolean isBrokenLinks() {
      return this.brokenLinks;
   }

   public final void setBrokenLinks(boolean brokenLinks) {
      this.brokenLinks = brokenLinks;
      if(brokenLinks) {
         this.addOption("-brokenlinks", "Check for broken links: true");
      }

   }

   public final void setValidationLevel(int validationLevel) {
      this.validationLevel = validationLevel;
      // validationLevel directly indexes VALIDATION_LEVELS, so it must be a valid index; parseArgs
      // limits it to 0 to 2.
      this.addOption("-level", "Validation level: " + ValidationProblem.VALIDATION_LEVELS[validationLevel]);
   }

   public int getValidationLevel() {
      return this.validationLevel;
   }

   public boolean isDtdPrompt() {
      return this.dtdPrompt;
   }

   public void setDtdPrompt(boolean dtdPrompt) {
      this.dtdPrompt = dtdPrompt;
   }

   public boolean isInteract() {
      return this.option.isInteract();
   }

   public void setInteract(boolean interact) {
      this.option.setInteract(interact);
   }

   public void setProxyPassword(String proxyPassword) {
      this.proxyPassword = proxyPassword;
      this.addOption("-ppassword", "Proxy password: " + this.mask(proxyPassword));
   }

   public void setProxyUserName(String proxyUserName) {
      this.proxyUserName = proxyUserName;
      this.addOption("-puser", "Proxy user: " + proxyUserName);
   }

   public String getPassword() {
      return this.password;
   }

   public String getUserName() {
      return this.userName;
   }

   private void setSaveBadWords(boolean saveBadWords) {
      this.saveBadWords = saveBadWords;
      if(saveBadWords) {
         this.addOption("-savebadwords", "Saving misspelt words: true");
      }

   }

   public boolean isSaveBadWords() {
      return this.saveBadWords;
   }

   private void setSaveForeign(boolean saveForeign) {
      this.saveForeign = saveForeign;
      if(saveForeign) {
         this.addOption("-saveforeign", "Saving foreign words: true");
      }

   }

   public boolean isSaveForeign() {
      return this.saveForeign;
   }

   private void setShowLangCodes(boolean showLangCodes) {
      this.showLangCodes = showLangCodes;
      if(showLangCodes) {
         this.addOption("-showlangcodes", "Show language code: true");
      }

   }

   public boolean isShowLangCodes() {
      return this.showLangCodes;
   }

   public boolean isInteractiveAuth() {
      return this.interactiveAuth;
   }

   public void setInteractiveAuth(boolean interactiveAuth) {
      this.interactiveAuth = interactiveAuth;
   }

   /**
    * False only after -ignoreproxy; true from the constructor otherwise.
    */
   public boolean useSystemProxy() {
      return this.useSystemProxy;
   }

   public Set<String> getPathsToExclude() {
      return this.pathsToExclude;
   }

   /**
    * Builds and caches the exclusion regexes for one origin. Each -excludepath text is placed raw
    * after the origin's prefix and followed by .*, so it is treated as regex text, not a literal.
    * The origin's robots folders are already full regex strings and only get .* appended. With
    * ignoreCase, the text is lower-cased first. An origin with authority Host:8080 and
    * -excludepath /priv gives https?://host:8080/priv.*.
    */
   public Set<Pattern> getPatternsToExclude(String urlOrigin) {
      Set<Pattern> patterns = this.patternsToExclude.get(urlOrigin);
      if(patterns == null) {
         patterns = new HashSet<>();
         String urlPrefix = this.getPatternPrefix(urlOrigin);

         for(String folder : this.pathsToExclude) {
            if(this.ignoreCase) {
               folder = folder.toLowerCase(Locale.ENGLISH);
            }

            patterns.add(Pattern.compile(urlPrefix + folder + ".*"));
         }

         Set<String> folders = this.foldersToExclude.get(urlOrigin);
         if(folders != null) {
            for(String folder : folders) {
               if(this.ignoreCase) {
                  folder = folder.toLowerCase(Locale.ENGLISH);
               }

               patterns.add(Pattern.compile(folder + ".*"));
            }
         }

         this.patternsToExclude.put(urlOrigin, patterns);
      }

      return patterns;
   }

   /**
    * Builds the text placed before -excludepath and -includepath paths. With followBelow, it is
    * the FileUtils.getSchemeless result, with https? added for non-file origins. Otherwise, file:
    * origins get an empty prefix, and others become https?:// plus the lower-cased authority. If
    * URL parsing fails, the text from :// onward is kept after https?.
    */
   private String getPatternPrefix(String urlOrigin) {
      String urlPrefix = urlOrigin;
      if(this.followBelow) {
         urlPrefix = FileUtils.getSchemeless(urlOrigin);
         if(!urlOrigin.startsWith("file:/")) {
            urlPrefix = HTTPS + urlPrefix;
         }
      } else if(urlPrefix.startsWith("file:/")) {
         urlPrefix = "";
      } else {
         try {
            URL url = new URL(urlPrefix);
            String host = url.getAuthority().toLowerCase(Locale.ENGLISH);
            urlPrefix = HTTPS + TWO_SLASHES + host;
         } catch (MalformedURLException e) {
            int index = urlPrefix.indexOf(TWO_SLASHES);
            if(index != -1) {
               urlPrefix = HTTPS + urlPrefix.substring(index);
            }
         }
      }

      return urlPrefix;
   }

   /**
    * Only the first time a path is seen does it add a summary line, encoded with the shared
    * EntityEncoder. The set itself ignores repeats.
    */
   private void addPathToExclude(String pathToExclude) {
      if(!this.pathsToExclude.contains(pathToExclude)) {
         this.addOption("-excludepath", "Exclude path: " + defaultEncoder.encode(pathToExclude));
      }

      this.pathsToExclude.add(pathToExclude);
   }

   /**
    * Adds a robots-derived exclude folder for one origin. The root's scheme is replaced with
    * https? for matching and dropped for display, and the path's wildcards become regex. A summary
    * line is added only when the built folder text is new for that origin. A folder added after
    * getPatternsToExclude has cached that origin is not picked up.
    */
   public void addFolderToExclude(String siteRoot, String pathToExclude, String urlOrigin) {
      String genericRoot = siteRoot;
      String robotsRoot = siteRoot;
      int index = siteRoot.indexOf("://");
      if(index != -1) {
         robotsRoot = siteRoot.substring(index + "://".length());
         genericRoot = HTTPS + siteRoot.substring(index);
      }

      String folderToExclude = genericRoot + this.replaceAllWildCards(pathToExclude);
      Set<String> folders = this.foldersToExclude.get(urlOrigin);
      if(folders == null) {
         folders = new HashSet<>();
         this.foldersToExclude.put(urlOrigin, folders);
      }

      if(!folders.contains(folderToExclude)) {
         this.addOption("excludeRobotsPath", "Exclude robots path: " + robotsRoot + pathToExclude);
         folders.add(folderToExclude);
      }

   }

   /**
    * Turns a robots-style path into regex text in three passes: escape each dot, turn each * into
    * .*, escape each ?. The dot pass runs first so the dot inserted before each * stays a
    * wildcard. Each search restarts two characters past the insert point to step over the pair
    * just made. /a.b*? becomes /a\.b.*\?.
    */
   private String replaceAllWildCards(String path) {
      int index;
      // Literal dots are escaped before '*' is turned into the regex ".*"
      for(index = path.indexOf('.'); index != -1; index = path.indexOf('.', index + "\\".length() + ".".length())) {
         path = path.substring(0, index) + "\\" + path.substring(index);
      }

      for(index = path.indexOf('*'); index != -1; index = path.indexOf('*', index + ".".length() + "*".length())) {
         path = path.substring(0, index) + "." + path.substring(index);
      }

      for(index = path.indexOf('?'); index != -1; index = path.indexOf('?', index + "\\".length() + "?".length())) {
         path = path.substring(0, index) + "\\" + path.substring(index);
      }

      return path;
   }

   /**
    * Same first-seen rule as addPathToExclude: a summary line only for a new path, and the set
    * ignores repeats.
    */
   private void addPathToInclude(String pathToInclude) {
      if(!this.pathsToInclude.contains(pathToInclude)) {
         this.addOption("-includepath", "Include path: " + defaultEncoder.encode(pathToInclude));
      }

      this.pathsToInclude.add(pathToInclude);
   }

   /**
    * Mirror of addFolderToExclude for robots include folders, with the same root rewriting,
    * wildcard handling and per-origin deduplication.
    */
   public void addFolderToInclude(String siteRoot, String pathToInclude, String urlOrigin) {
      String genericRoot = siteRoot;
      String robotsRoot = siteRoot;
      int index = siteRoot.indexOf("://");
      if(index != -1) {
         robotsRoot = siteRoot.substring(index + "://".length());
         genericRoot = HTTPS + siteRoot.substring(index);
      }

      String folderToInclude = genericRoot + this.replaceAllWildCards(pathToInclude);
      Set<String> folders = this.foldersToInclude.get(urlOrigin);
      if(folders == null) {
         folders = new HashSet<>();
         this.foldersToInclude.put(urlOrigin, folders);
      }

      if(!folders.contains(folderToInclude)) {
         this.addOption("includeRobotsPath", "Include robots path: " + robotsRoot + pathToInclude);
         folders.add(folderToInclude);
      }

   }

   public Set<String> getPathsToInclude() {
      return this.pathsToInclude;
   }

   /**
    * Mirror of getPatternsToExclude for include paths and robots include folders, with the same
    * per-origin cache and prefix rules.
    */
   public Set<Pattern> getPatternsToInclude(String urlOrigin) {
      Set<Pattern> patterns = this.patternsToInclude.get(urlOrigin);
      if(patterns == null) {
         patterns = new HashSet<>();
         String urlPrefix = this.getPatternPrefix(urlOrigin);

         for(String folder : this.pathsToInclude) {
            if(this.ignoreCase) {
               folder = folder.toLowerCase(Locale.ENGLISH);
            }

            patterns.add(Pattern.compile(urlPrefix + folder + ".*"));
         }

         Set<String> folders = this.foldersToInclude.get(urlOrigin);
         if(folders != null) {
            for(String folder : folders) {
               if(this.ignoreCase) {
                  folder = folder.toLowerCase(Locale.ENGLISH);
               }

               patterns.add(Pattern.compile(folder + ".*"));
            }
         }

         this.patternsToInclude.put(urlOrigin, patterns);
      }

      return patterns;
   }

   public boolean isShowSuccess() {
      return this.showSuccess;
   }

   public final void setShowSuccess(boolean showSuccess) {
      this.showSuccess = showSuccess;
      if(showSuccess) {
         this.addOption("-showsuccess", "Show success: true");
      }

   }

   public ProxyDetails getProxyDetails() {
      return this.proxyDetails;
   }

   /**
    * Built once at the end of parseArgs from the proxy fields as they stand. Later calls to
    * setProxyHost, setProxyPort or setSocksProxy change the fields but not proxyDetails.
    */
   private void setProxyDetails() {
      this.proxyDetails = new ProxyDetails(this.socksProxy, this.proxyHost, this.proxyPort, this.proxyUserName, this.proxyPassword, this.noProxyFor);
   }

   public void setProxyHost(String proxyHost) {
      this.proxyHost = proxyHost;
   }

   public void setProxyPort(String proxyPort) {
      this.proxyPort = proxyPort;
   }

   public void setSocksProxy(boolean socksProxy) {
      this.socksProxy = socksProxy;
   }

   public boolean isSocksProxy() {
      return this.socksProxy;
   }

   private void setNoProxyFor(String noProxyFor) {
      this.noProxyFor = noProxyFor;
   }

   public void setHttpCharset(String httpCharset) {
      this.httpCharset = httpCharset;
   }

   public String getHttpCharset() {
      return this.httpCharset;
   }

   public void setBomCharset(String bomCharset) {
      this.bomCharset = bomCharset;
   }

   public String getBomCharset() {
      return this.bomCharset;
   }

   public void setOtherCharset(String otherCharset) {
      this.otherCharset = otherCharset;
   }

   public String getOtherCharset() {
      return this.otherCharset;
   }

   public String getUserAgent() {
      return this.userAgent;
   }

   public void setUserAgentDirectly(String userAgent) {
      this.userAgent = userAgent;
   }

   /**
    * Looks the identity name up in identities.props, trying the data folder first and then the
    * installation folder. A found key sets userAgent to its value. A missing key makes getProperty
    * return null, and the defaults below take over. If neither file opens, load fails, the
    * exception is logged, and userAgent keeps its earlier value. The summary records the identity
    * name, not the agent string.
    */
   public void setUserAgent(String identity) {
      Properties props = new Properties();
      InputStream is = null;

      try {
         is = FileUtils.getLocalInputStream(FileUtils.getDataFolder() + "identities.props");
      } catch (Exception e) {
         try {
            is = FileUtils.getLocalInputStream(FileUtils.getInstallationFolder() + "identities.props");
         } catch (Exception e1) {
            GeneralUtils.LOGGER.log(Level.FINE, "Failed to read User Agent Properties", e1);
         }
      }

      try {
         props.load(is);
         this.userAgent = props.getProperty(identity);
      } catch (Exception e) {
         GeneralUtils.LOGGER.log(Level.FINE, "Failed to read User Agent Properties", e);
      } finally {
         if(is != null) {
            try {
               is.close();
            } catch (IOException e) {
            }
         }

      }

      // A null lookup result resets both the name shown in the summary and the agent string to
      // their defaults.
      if(this.userAgent == null) {
         identity = DEFAULT_UA_IDENTITY;
         this.userAgent = DEFAULT_UA_DETAILS;
      }

      this.addOption("-identity", "Identity used: " + identity);
   }

   public boolean isCss() {
      return this.css;
   }

   public String getCssLevel() {
      return this.cssLevel;
   }

   public boolean isAccessibility() {
      return this.accessibility;
   }

   public String getAccessibilityLevel() {
      return this.accessibilityLevel;
   }

   public String getCookiePolicy() {
      return this.cookiePolicy;
   }

   public List<String> getCookies() {
      return this.cookies;
   }

   public boolean isShortReport() {
      return this.shortReport;
   }

   public void setShortReport(boolean shortReport) {
      this.shortReport = shortReport;
      if(shortReport) {
         this.addOption("-shortreport", "Short report: true");
      }

   }

   public void setDisplayBrowser(String displayBrowser) {
      GeneralUtils.setDisplayBrowser(displayBrowser);
   }

   /**
    * When no -resultsfolder was given, the first call falls back to FileUtils.getDocumentsFolder
    * and caches it. After that the cached value is returned and create has no effect.
    */
   public String getResultsFolder(boolean create) {
      if(this.resultsFolder == null) {
         this.resultsFolder = FileUtils.getDocumentsFolder(create);
      }

      return this.resultsFolder;
   }

   public boolean isUniqueResultsFile() {
      return this.uniqueResultsFile;
   }

   public void setUniqueResultsFile(boolean uniqueResultsFile) {
      this.uniqueResultsFile = uniqueResultsFile;
   }

   public String getCorrectionsFolder() {
      return this.correctionsFolder;
   }

   public String getDefaultLangCode() {
      return this.defaultLangCode;
   }

   private void setDefaultLangCode(String defaultLangCode) {
      this.defaultLangCode = defaultLangCode;
      this.addOption("-defaultlangcode", "Default language: " + defaultLangCode);
   }

   public boolean isUseBritish() {
      return this.useBritish;
   }

   private void setUseBritish(boolean useBritish) {
      this.useBritish = useBritish;
   }

   public boolean isFollowBelow() {
      return this.followBelow;
   }

   public void setFollowBelow(boolean followBelow) {
      this.followBelow = followBelow;
      if(followBelow) {
         this.addOption("-followbelow", "Follow below: true");
      }

   }

   public boolean isFollowRemoteLinks() {
      return this.followRemoteLinks;
   }

   public void setFollowRemoteLinks(boolean followRemoteLinks) {
      this.followRemoteLinks = followRemoteLinks;
      if(followRemoteLinks) {
         this.addOption("-followlinks", "Follow remote links: true");
      }

   }

   public boolean isSso() {
      return this.sso;
   }

   private void setSso(boolean sso) {
      this.sso = sso;
      if(sso) {
         this.addOption("-sso", "Use SSO logic");
      }

   }

   public boolean isExtendedStatus() {
      return this.option.isExtendedStatus();
   }

   public void setExtendedStatus(boolean extendedStatus) {
      this.option.setExtendedStatus(extendedStatus);
   }

   public boolean isHideResults() {
      return this.option.isHideResults();
   }

   public void setHideResults(boolean hideResults) {
      this.option.setHideResults(hideResults);
   }

   public boolean isShortestReport() {
      return this.option.isShortestReport();
   }

   public void setShortestReport(boolean shortestReport) {
      this.option.setShortestReport(shortestReport);
   }

   public URI getFileUri() {
      return this.fileUri;
   }

   public boolean isSpellCheck() {
      return this.spellCheck;
   }

   public Set<String> getIgnoreMessages() {
      return this.ignoreMessages;
   }

   public Set<String> getIncludeMessages() {
      return this.includeMessages;
   }

   public String getProxyHost() {
      return this.proxyHost;
   }

   public String getProxyPort() {
      return this.proxyPort;
   }

   public String getProxyUserName() {
      return this.proxyUserName;
   }

   public String getProxyPassword() {
      return this.proxyPassword;
   }

   public String getNoProxyFor() {
      return this.noProxyFor;
   }

   public boolean isNoQuery() {
      return this.noQuery;
   }

   public void setNoQuery(boolean noQuery) {
      this.noQuery = noQuery;
      if(noQuery) {
         this.addOption("-noquery", "No query parameters: true");
      }

   }

   public boolean isNoSession() {
      return this.noSession;
   }

   public void setNoSession(boolean noSession) {
      this.noSession = noSession;
      if(noSession) {
         this.addOption("-nosession", "No session ids: true");
      }

   }

   public boolean isValidateErrors() {
      return this.validateErrors;
   }

   public void setValidateErrors(boolean validateErrors) {
      this.validateErrors = validateErrors;
      if(validateErrors) {
         this.addOption("-validateerrors", "Validate error pages: true");
      }

   }

   public boolean isIgnoreCase() {
      return this.ignoreCase;
   }

   public void setIgnoreCase(boolean ignoreCase) {
      this.ignoreCase = ignoreCase;
      if(ignoreCase) {
         this.addOption("-ignorecase", "Ignore case: true");
      }

   }

   public boolean isShowResultsPath() {
      return this.option.isShowResultsPath();
   }

   public void setShowResultsPath(boolean showResultsPath) {
      this.option.setShowResultsPath(showResultsPath);
      if(showResultsPath) {
         this.addOption("-showresultspath", "Show results path: true");
      }

   }

   public void setCommandLine(boolean commandLine) {
      this.commandLine = commandLine;
   }

   public String getOrigUrl() {
      return this.origUrl;
   }

   public void setOrigUrl(String origUrl) {
      this.origUrl = origUrl;
   }

   public void setConcurrencyLimit(int concurrencyLimit) {
      this.concurrencyLimit = concurrencyLimit;
   }

   public int getConcurrencyLimit() {
      return this.concurrencyLimit;
   }

   public boolean isUseRobots() {
      return this.useRobots;
   }

   public void setUseRobots(boolean useRobots) {
      this.useRobots = useRobots;
      if(useRobots) {
         this.addOption("-userobots", "Use robots.txt: true");
      }

   }

   public boolean isResultsToStdout() {
      return this.option.resultsToStdout();
   }

   public void setResultsToStdout(boolean resultsToStdout) {
      this.option.setResultsToStdout(resultsToStdout);
      if(resultsToStdout) {
         this.addOption("-stdout", "Send results to stdout: true");
      }

   }

   /**
    * Creates the form entry on demand, and a null URL is ignored. The summary line is added only
    * while the form has no action yet. A repeated -action therefore replaces the URL, but the
    * summary keeps the first one.
    */
   public void setActionURL(int formNumber, String actionURL) {
      if(actionURL != null) {
         Form form = this.forms.get(formNumber);
         if(form == null) {
            form = new Form();
            this.forms.put(formNumber, form);
         }

         if(form.getActionURL() == null) {
            this.addOption("-action", "Form " + formNumber + " action: " + actionURL);
         }

         form.setActionURL(actionURL);
      }

   }

   /**
    * These form accessors expect the form to exist already: they look it up by number and call
    * straight through to it.
    */
   public void resetNVPairs(int formNumber) {
      Form form = this.forms.get(formNumber);
      form.resetNVPairs();
   }

   public void addNVPair(int formNumber, String name, String value, boolean unique) {
      Form form = this.forms.get(formNumber);
      form.addNVPair(name, value, unique);
   }

   public void completeNVPairs(int formNumber) {
      Form form = this.forms.get(formNumber);
      form.completeNVPairs();
   }

   public Map<String, List<String>> getNVPairs(int formNumber) {
      Form form = this.forms.get(formNumber);
      return form.getNVPairs();
   }

   /**
    * Creates the form if needed and adds a summary line for every parameter, so two -param entries
    * with the same name both appear.
    */
   public void addParam(int formNumber, String name, String value) {
      Form form = this.forms.get(formNumber);
      if(form == null) {
         form = new Form();
         this.forms.put(formNumber, form);
      }

      form.addParam(name, value);
      this.addOption("-param", "Form " + formNumber + " parameter: " + name + "=" + value);
   }

   public void setFormPost(int formNumber, boolean formPost) {
      Form form = this.forms.get(formNumber);
      form.setFormPost(formPost);
   }

   public boolean isFormPost(int formNumber) {
      Form form = this.forms.get(formNumber);
      return form.isFormPost();
   }

   /**
    * Returns an empty string rather than null when the form or its button is missing.
    */
   public String getSubmitButton(int formNumber) {
      Form form = this.forms.get(formNumber);
      String submitButton = "";
      if(form != null) {
         submitButton = form.getSubmitButton();
      }

      return submitButton == null?"":submitButton;
   }

   /**
    * A second -submit for the same form is an error: the first button stays and parsing stops. A
    * null button is ignored.
    */
   private void setSubmitButton(int formNumber, String submitButton) throws CommandLineException {
      if(submitButton != null) {
         Form form = this.forms.get(formNumber);
         if(form == null) {
            form = new Form();
            this.forms.put(formNumber, form);
         }

         if(form.getSubmitButton() != null) {
            throw new CommandLineException("Duplicate -submitX option");
         }

         this.addOption("-submit", "Form " + formNumber + " submit button: " + submitButton);
         form.setSubmitButton(submitButton);
      }

   }

   /**
    * Creates the form if needed and refuses to mark it twice. The flag is stored even when
    * actionRegex is false, and only true adds a summary line.
    */
   public void setActionRegex(int formNumber, boolean actionRegex) throws CommandLineException {
      Form form = this.forms.get(formNumber);
      if(form == null) {
         form = new Form();
         this.forms.put(formNumber, form);
      }

      if(form.isActionRegex()) {
         throw new CommandLineException("Duplicate -actionregexX option");
      } else {
         if(actionRegex) {
            this.addOption("-actionregex", "Form " + formNumber + " action is regex : true");
         }

         form.setActionRegex(actionRegex);
      }
   }

   /**
    * A missing form counts as not regex, so callers may ask about any form number.
    */
   public boolean isActionRegex(int formNumber) {
      Form form = this.forms.get(formNumber);
      boolean actionRegex = false;
      if(form != null) {
         actionRegex = form.isActionRegex();
      }

      return actionRegex;
   }

   public boolean isFormTested(String formLink) {
      return this.formsTested.contains(formLink);
   }

   public void addFormTested(String link) {
      this.formsTested.add(link);
   }

   public boolean isExtension() {
      return this.extension;
   }

   public long getStopAfterProblems() {
      return this.stopAfterProblems;
   }

   public void setStopAfterProblems(long stopAfterProblems) {
      this.stopAfterProblems = stopAfterProblems;
      this.addOption("-stopafter", "Stop after: " + stopAfterProblems + " problems");
   }

   public long getStopAfterPages() {
      return this.stopAfterPages;
   }

   public void setStopAfterPages(long stopAfterPages) {
      this.stopAfterPages = stopAfterPages;
      this.addOption("-stopafterpg", "Stop after: " + stopAfterPages + " pages with problems");
   }

   public long getLinkPause() {
      return this.linkPause;
   }

   public void setLinkPause(long linkPause) {
      this.linkPause = linkPause;
   }

   public long getPagePause() {
      return this.pagePause;
   }

   /**
    * addToOptions lets callers change the pause without adding a summary line; parseArgs passes
    * true for -ppause.
    */
   public void setPagePause(long pagePause, boolean addToOptions) {
      this.pagePause = pagePause;
      if(addToOptions) {
         this.addOption("-ppause", "Pause: " + pagePause + "ms before testing each page");
      }

   }

   public long getMultiPagePause() {
      return this.multiPagePause;
   }

   public void setMultiPagePause(long multiPagePause) {
      this.multiPagePause = multiPagePause;
   }

   public Option getOption() {
      return this.option;
   }

   public boolean isStopLinkCheck() {
      return this.stopLinkCheck;
   }

   public void setStopLinkCheck(boolean stopLinkCheck) {
      this.stopLinkCheck = stopLinkCheck;
   }

   public boolean isIgnoreVendor() {
      return this.ignoreVendor;
   }

   /**
    * Adds a summary line on every call, even when false is passed.
    */
   public void setIgnoreVendor(boolean ignoreVendor) {
      this.ignoreVendor = ignoreVendor;
      this.addOption("-ignorevendor", "Ignore vendor extensions: true");
   }

   public Map<Integer, Form> getForms() {
      return this.forms;
   }

   public String getTrustStore() {
      return this.trustStore;
   }

   public void setTrustStore(String trustStore) {
      this.trustStore = trustStore;
      this.addOption("-truststore", "TrustStore: " + trustStore);
   }

   public String getTrustStorePwd() {
      return this.trustStorePwd;
   }

   public void setTrustStorePwd(String trustStorePwd) {
      this.trustStorePwd = trustStorePwd;
      this.addOption("-truststorepwd", "TrustStore password: " + this.mask(trustStorePwd));
   }

   public String getKeyStore() {
      return this.keyStore;
   }

   public void setKeyStore(String keyStore) {
      this.keyStore = keyStore;
      this.addOption("-clientcert", "Client certificate: " + keyStore);
   }

   public String getKeyStorePwd() {
      return this.keyStorePwd;
   }

   public void setKeyStorePwd(String keyStorePwd) {
      this.keyStorePwd = keyStorePwd;
      this.addOption("-clientcertpwd", "Client certificate password: " + this.mask(keyStorePwd));
   }

   public String getSpellPort() {
      return this.spellPort;
   }

   public void setSpellPort(String spellPort) {
      this.spellPort = spellPort;
   }

   public String getReferer() {
      return this.referer;
   }

   public void setReferer(String referer) {
      this.referer = referer;
   }

   public String getExtType() {
      return this.extType;
   }

   public void setExtType(String extType) {
      this.extType = extType;
   }

   public Validator getValidator() {
      return this.validator;
   }

   public void setValidator(Validator validator) {
      this.validator = validator;
   }

   static {
      // Each list pairs the display names, kept in display order in an array, with the tokens
      // accepted on the command line. The set methods search these maps in reverse to turn a token
      // back into a display name.
      defaultDetailsMap = new HashMap<>();
      detailsOptions = new String[]{"Hover", "Show all", "Hide all"};
      defaultDetailsMap.put(detailsOptions[0], "HOVER");
      defaultDetailsMap.put(detailsOptions[1], "SHOW_ALL");
      defaultDetailsMap.put(detailsOptions[2], "HIDE_ALL");
      defaultSortByMap = new HashMap<>();
      sortByOptions = new String[]{"Links", "Path", "Most", "Least"};
      defaultSortByMap.put(sortByOptions[0], "LINKS");
      defaultSortByMap.put(sortByOptions[1], "PATH");
      defaultSortByMap.put(sortByOptions[2], "MOST");
      defaultSortByMap.put(sortByOptions[3], "LEAST");
      linkMethodMap = new HashMap<>();
      linkMethodOptions = new String[]{"Default", "GET", "HEAD"};
      linkMethodMap.put(linkMethodOptions[0], "DEFAULT");
      linkMethodMap.put(linkMethodOptions[1], "GET");
      linkMethodMap.put(linkMethodOptions[2], "HEAD");
      // Fixed key order for the options summary. It includes keys without a leading dash, such as
      // excludeRobotsPath and ignoreProblems, that only the code adds.
      optionNames.add("-pages");
      optionNames.add("-sso");
      optionNames.add("-dtd");
      optionNames.add("-accessibility");
      optionNames.add("-css");
      optionNames.add("-ignorevendor");
      optionNames.add("-spellcheck");
      optionNames.add("-brokenlinks");
      optionNames.add("-level");
      optionNames.add("-excludepath");
      optionNames.add("-includepath");
      optionNames.add("-followbelow");
      optionNames.add("-followlinks");
      optionNames.add("-ignorecase");
      optionNames.add("-userobots");
      optionNames.add("excludeRobotsPath");
      optionNames.add("includeRobotsPath");
      optionNames.add("-validateerrors");
      optionNames.add("ignoreProblems");
      optionNames.add("includeProblems");
      optionNames.add("-depth");
      optionNames.add("-stopafter");
      optionNames.add("-stopafterpg");
      optionNames.add("-reportredirects");
      optionNames.add("-timeout");
      optionNames.add("-concurrency");
      optionNames.add("-lpause");
      optionNames.add("-noquery");
      optionNames.add("-nosession");
      optionNames.add("-uppercase");
      optionNames.add("-mixedcase");
      optionNames.add("-wordswithdigits");
      optionNames.add("-punctuated");
      optionNames.add("-includecode");
      optionNames.add("-checkattrs");
      optionNames.add("-ignoresuggestions");
      optionNames.add("-savebadwords");
      optionNames.add("-saveforeign");
      optionNames.add("-defaultlangcode");
      optionNames.add("-usebritish");
      optionNames.add("-ignorelangs");
      optionNames.add("-showlangcodes");
      optionNames.add("-puser");
      optionNames.add("-ppassword");
      optionNames.add("-ppause");
      optionNames.add("-identity");
      optionNames.add("-user");
      optionNames.add("-password");
      optionNames.add("-clientcert");
      optionNames.add("-clientcertpwd");
      optionNames.add("-truststore");
      optionNames.add("-truststorepwd");
      optionNames.add("-action");
      optionNames.add("-submit");
      optionNames.add("-actionregex");
      optionNames.add("-param");
      optionNames.add("-showsuccess");
      optionNames.add("-hidecontent");
      optionNames.add("-shortreport");
      optionNames.add("-showresultspath");
      optionNames.add("-stdout");
   }
}
