package com.evrirex.utils;

import com.evrirex.options.OptionFactory;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * This is the General Utilities Class for miscellaneous methods. Occasionally this class may be used to
 * determine some Operating System method. Many of the methods contained in this class are used by CLI & GUI.
 */
public class GeneralUtils {
  public static final Logger LOGGER = Logger.getLogger("validator");

  private static final String LOGGING_PROPS = "logging.props";

  public static final String SINGLE_THREAD = "SingleThread";

  private static TVAuthenticator authenticator = new TVAuthenticator();

  //
  // Some constants
  //

  public static final String TRUE = "true";
  public static final String FALSE = "false";
  public static final String NO_MESSAGE = "Error - No Message";
  public static final String VALIDATION_ERROR = "Validation Error";

  //
  // Time formatting.
  //
  private static final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z", Locale.UK);

  //
  // You can add new OS's and their command to launch a browser here. In the method to display the URL
  // below, if not one of the specific browsers required for each OS those commands will be run,
  // otherwise the URL will be opened as is with the default browser.
  //
  private static final String NT_BROWSER = "rundll32 url.dll,FileProtocolHandler ";
  private static final String MAC_DEF_BROWSER = "open ";
  private static final String MAC_BROWSER = "open -a ";
  private static final String UNIX_BROWSER = "./default_browser.sh ";
  private static String displayBrowser = "";

  private static String loggingLevel;

  public static final String LOGGING_OFF = "off";
  public static final String LOGGING_ON = "on";

  private static final String FILE_UNC_OK = "file://///";
  private static final String FILE_UNC_BAD = "file:////";

  private static final String FIREFOX = "firefox";
  public static final String FIREFOX_EXTENSION = FIREFOX;
  private static final String OLDEST_VALID_FF_EXTENSION = "9.0.0";
  private static final String FIREFOX_ADDON = "ff_addon";
  private static final String OLDEST_VALID_FF_ADDON = "2.1.0";
  private static final String CHROME_EXTENSION = "google";
  private static final String OLDEST_VALID_GG_EXTENSION = "2.5";
  private static final String OLD_EXTENSION =
      "The extension being used is out of date. Please <a href='https://www.evrirex.com/downloads/extension.html'>download</a> the latest version.";
  private static final String VERSION_OUT_OF_DATE = "Version out of date";

  private static final String DOT = ".";
  private static final Map<String, String> validExtensions = new HashMap<String, String>();
  static {
    validExtensions.put(FIREFOX_EXTENSION, OLDEST_VALID_FF_EXTENSION);
    validExtensions.put(CHROME_EXTENSION, OLDEST_VALID_GG_EXTENSION);
    validExtensions.put(FIREFOX_ADDON, OLDEST_VALID_FF_ADDON);
  }

  private static final String OS_NAME = "os.name";
  private static final String OSX = "OS X";
  private static final String WINDOWS = "Windows";
  private static final String APPLE = "Apple";
  private static final String VENDOR = "java.vendor";
  private static final String VERSION = "java.version";

  private static final String TVAL = "tval";

  private GeneralUtils() {
    // Prevent instantiation of this class
  }

  /**
   * Do basic set-up prior to creation of the dialog.
   * 
   * @param args command line arguments.
   * @return the result of the installation folder check.
   */
  public static boolean basicSettings1(final String[] args) {
    checkJavaVersion();

    boolean extension = FileUtils.checkInstallationFolder(args);

    setupLogging();

    // Set some Apple-specific stuff.
    System.setProperty("apple.laf.useScreenMenuBar", "true");
    System.setProperty("com.apple.macos.useScreenMenuBar", "true");
    System.setProperty("com.apple.macos.use-file-dialog-packages", "true");

    for (String arg : args) {
      if (arg.equals("-debug")) {
        if (!LOGGER.isLoggable(Level.FINEST)) {
          System.setProperty(SINGLE_THREAD, "true");

          LOGGER.setLevel(Level.ALL);
          logSystemProperties();
        }
        break;
      }
    }

    try {
      if (extension && !checkVersions(args, new Frame())) {
        System.exit(1);
      }
    }
    catch (HeadlessException e) {
      LOGGER.log(Level.FINE, System.getProperty("java.awt.headless"), e);
    }
    return extension;
  }

  public static void basicSettings2(final boolean skipVerifier) {
    ignoreServerCerts(skipVerifier);

    // Set up Authenticator and proxy support.
    setupAuthentication();

    setupProxySupport();

    if (System.getProperty(SINGLE_THREAD) == null) {
      System.setProperty(SINGLE_THREAD, FALSE);
    }
    else {
      System.setProperty(SINGLE_THREAD, "true");
      LOGGER.fine("Single Threaded Mode");
    }
  }

  private static void checkJavaVersion() {
    // Check that the correct Java version is being used.
    String jvm = System.getProperty(VERSION);
    // Only the old "1.x" version strings can denote a Java older than 1.7.
    if (jvm.startsWith("1.") && Integer.parseInt(jvm.substring(2, 3)) < 7) {
      System.err.println("Java version detected: " + jvm);
      System.err.println("ERROR: This tool only operates with Java 1.7 and above");
      System.exit(1);
    }
  }

  /**
   * Initialise the logging.
   */
  public static void setupLogging() {
    if (System.getProperty("javax.net.debug") != null || System.getProperty("debug") != null) {
      try {
        PrintStream ps = new PrintStream(FileUtils.getDocumentsFolder(true) + "debug.log");
        System.setOut(ps);
        System.setErr(ps);
      }
      catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }

    File logFile = new File(FileUtils.getDataFolder() + LOGGING_PROPS);
    if (!logFile.exists()) {
      // Check to see if there are some old logging properties to copy over.
      File oldLogFile = new File(FileUtils.getInstallationFolder() + LOGGING_PROPS);
      if (oldLogFile.exists()) {
        try {
          FileUtils.copyLocalFile(oldLogFile.getAbsolutePath(), logFile.getAbsolutePath());
        }
        catch (IOException e) {
          logFile = new File(FileUtils.getInstallationFolder() + LOGGING_PROPS);
        }
      }
    }

    System.setProperty("java.util.logging.config.file", logFile.getAbsolutePath());
    try {
      LogManager.getLogManager().readConfiguration();
    }
    catch (Exception e) {
      // Ignored; logging keeps its current configuration.
    }
  }

  public static void logSystemProperties() {
    if (LOGGER.isLoggable(Level.FINEST)) {
      Properties p = System.getProperties();
      for (Object name : p.keySet()) {
        String property = (String) name;
        LOGGER.fine(property + "=" + p.getProperty(property, ""));
      }

      LOGGER.fine("Install Folder=" + new File(FileUtils.getInstallationFolder()).getAbsolutePath());
      LOGGER.fine("Abs Install Folder=" + FileUtils.getAbsoluteInstallFolder());
      LOGGER.fine("Docs Folder=" + new File(FileUtils.getDocumentsFolder(false)).getAbsolutePath());
      LOGGER.fine("Data Folder=" + new File(FileUtils.getDataFolder()).getAbsolutePath());
      LOGGER.fine("Max memory=" + Runtime.getRuntime().maxMemory());
    }
  }

  public static String getLoggingLevel() {
    return loggingLevel;
  }

  public static void setLoggingLevel(final String levelStr) {
    GeneralUtils.loggingLevel = levelStr;
    Level level = LOGGING_OFF.equals(levelStr) ? Level.SEVERE : Level.ALL;
    LOGGER.setLevel(level);
    System.setProperty(SINGLE_THREAD, level == Level.ALL ? "true" : FALSE);
    logSystemProperties();
  }

  /**
   * Create a trust manager that does not validate certificate chains.
   * 
   * @param skipVerifier true to leave the default host name verifier in place.
   */
  private static void ignoreServerCerts(boolean skipVerifier) {
    TrustManager[] trustAllCerts = new TrustManager[] { //
        new X509TrustManager() { //
          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }

          @Override
          public void checkClientTrusted(X509Certificate[] certs, String authType) {
            // Not used
          }

          @Override
          public void checkServerTrusted(X509Certificate[] certs, String authType) {
            // Not used
          }
        } };

    try {
      // Install the all-trusting trust manager
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, trustAllCerts, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

      // Create all-trusting host name verifier
      HostnameVerifier allHostsValid = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
          return true;
        }
      };

      // Install the all-trusting host verifier only where required.
      if (skipVerifier) {
        LOGGER.info("Implementing Java SSL Bug Fix");
      }
      else {
        HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
      }
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Failed to install the SSL manager", e);
    }
  }

  /**
   * Ensure that proxies are handled correctly by instantiating a selector class
   * that removes inappropriate proxies.
   */
  private static void setupProxySupport() {
    TVProxySelector ps = new TVProxySelector(ProxySelector.getDefault());
    ProxySelector.setDefault(ps);
  }

  /**
   * Method to log a URLs proxies if logging is running at FINE.
   * 
   * @param url the URL whose proxies are logged.
   */
  public static void logProxies(final URL url) {
    if (LOGGER.isLoggable(Level.FINE) && //
        (url.getProtocol().equals("http") || url.getProtocol().equals("https"))) {
      LOGGER.fine("Use System Proxies: " + System.getProperty("java.net.useSystemProxies"));
      try {
        List<Proxy> proxies = ProxySelector.getDefault().select(new URI(url.toString()));
        for (Proxy p : proxies) {
          LOGGER.fine("Proxy Used: " + p.toString());
        }

        if (ProxySelector.getDefault() instanceof TVProxySelector) {
          TVProxySelector ps = (TVProxySelector) ProxySelector.getDefault();
          proxies = ps.getDefaultSelector().select(new URI(url.toString()));
          for (Proxy p : proxies) {
            LOGGER.fine("Underlying Proxy: " + p.toString());
          }
        }
      }
      catch (URISyntaxException e) {
        // Should never occur as URL reference used above should be valid!
      }
    }
  }

  /**
   * Method to determine if current OS is MacOSX
   * 
   * @return boolean true if running on MacOS
   */
  public static boolean isMacOSX() {
    return System.getProperty(OS_NAME).contains(OSX);
  }

  /**
   * Method to determine if the current Java is from Apple
   * 
   * @return boolean true if the Java vendor is Apple
   */
  public static boolean isAppleJava() {
    return System.getProperty(VENDOR).startsWith(APPLE);
  }

  /**
   * Method to return the version of the current Java.
   * 
   * @return String The version of the current Java
   */
  public static String getJavaVersion() {
    return System.getProperty(VERSION);
  }

  /**
   * Method to determine if the current OS is a flavour of Windows.
   * 
   * @return boolean true if running on Windows
   */
  public static boolean isWinNT() {
    return System.getProperty(OS_NAME).startsWith(WINDOWS);
  }

  /**
   * Method to launch a URL in a browser according to OS.
   * 
   * @param url to display
   * @throws Exception general exception.
   */
  public static void launchBrowser(final String url) throws Exception {
    String cmd = "";
    if (displayBrowser.length() > 0) {
      String newUrl = url;

      // Firefox needs the extra slash for UNC file URLs.
      if (displayBrowser.indexOf(FIREFOX) != -1) {
        if (newUrl.startsWith(FILE_UNC_BAD) && !newUrl.startsWith(FILE_UNC_OK)) {
          newUrl = FILE_UNC_OK + newUrl.substring(FILE_UNC_BAD.length());
        }
      }

      cmd = getBrowserCommand(displayBrowser) + newUrl;
      LOGGER.fine("Browser: " + cmd);
      try {
        WindowsShell.runCommand(cmd, false, true, false);
      }
      catch (Exception e) {
        cmd = getDefaultBrowserCommand() + newUrl;
        WindowsShell.runCommand(cmd, false, true, false);
      }
    }
    else {
      cmd = getDefaultBrowserCommand() + url;
      LOGGER.fine("Browser: " + cmd);
      WindowsShell.runCommand(cmd, false, true, false);
    }
  }

  private static String getBrowserCommand(final String browser) {
    String command = "";

    // Nasty if statement. If you add in a browser then you need to add in a new command
    // here for the URL to display in that browser on its OS. After this adding in new OS
    // and/or browser will be pretty easy.
    if (isMacOSX()) {
      command = MAC_BROWSER + browser;
    }
    else if (isWinNT()) {
      command = browser;
    }
    else {
      command = browser;
    }

    // Add a space on to the end of the command for Runtime ready for the URL.
    command += " ";

    return command;
  }

  private static String getDefaultBrowserCommand() {
    String command = "";

    // Nasty if statement. Add an else if statement in here for every new OS here.
    if (isMacOSX()) {
      command = MAC_DEF_BROWSER;
    }
    else if (isWinNT()) {
      command = NT_BROWSER;
    }
    else {
      // Assuming a Linux/UNIX OS
      command = FileUtils.getInstallationFolder() + UNIX_BROWSER;
    }
    return command;
  }

  public static boolean isLatinDigit(final char c) {
    return c >= '0' && c <= '9';
  }

  public static boolean isLatinLetter(final char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  public static void setupAuthentication() {
    Authenticator.setDefault(authenticator);
  }

  public static TVAuthenticator getAuthenticator() {
    return authenticator;
  }

  public static void setDisplayBrowser(final String browser) {
    displayBrowser = browser;
  }

  public static String getDisplayBrowser() {
    return displayBrowser;
  }

  /**
   * Thread safe version of SimpleDateFormat.format().
   * 
   * @param date to format.
   * @return the date string.
   */
  public static synchronized String format(final Date date) {
    return SDF.format(date);
  }

  /**
   * Thread safe version of SimpleDateFormat.parse().
   * 
   * @param timestamp to parse.
   * @return the date.
   * @throws ParseException
   */
  public static synchronized Date parse(final String timestamp) throws ParseException {
    return SDF.parse(timestamp);
  }

  public static boolean checkVersions(final String[] args, final Frame frame) {
    String addonVersion = null;
    String extension = FIREFOX_EXTENSION; // Default to Firefox extension.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-addon") && i + 1 < args.length) {
        addonVersion = args[++i];
      }
      else if (args[i].equals("-exttype") && i + 1 < args.length) {
        extension = args[++i];
      }
    }

    String oldestValidExtension = validExtensions.get(extension);
    if (oldestValidExtension == null) {
      oldestValidExtension = OLDEST_VALID_FF_EXTENSION;
    }

    if (checkVersion(addonVersion, oldestValidExtension, OLD_EXTENSION, frame)) {
      try {
        return OptionFactory.getInstance().checkToolVersion(args, frame);
      }
      catch (Exception e) {
        // Any exception should cause the approval for running this tool to be false.
      }
    }

    return false;
  }

  public static boolean checkVersion(final String currentVersion, final String oldestValidVersion, final String message, final Frame frame) {
    LOGGER.fine((currentVersion == null ? "null" : currentVersion) + ":" + (oldestValidVersion == null ? "null" : oldestValidVersion) + ":" + message);
    if (currentVersion == null || oldestValidVersion == null || newerVersion(getVersionParts(currentVersion), getVersionParts(oldestValidVersion))) {
      try {
        JEditorPane jep = new JEditorPane("text/html", message);
        jep.setEditable(false);
        jep.setOpaque(false);
        jep.addHyperlinkListener(new HyperlinkListener() {

          @Override
          public void hyperlinkUpdate(final HyperlinkEvent e) {
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
              try {
                launchBrowser(e.getURL().toString());
              }
              catch (Exception e1) {
                LOGGER.log(Level.SEVERE, "Hyperlink failed", e1);
                JOptionPane.showMessageDialog(frame, "Hyperlink failed", "Hyperlink", JOptionPane.ERROR_MESSAGE);
              }
            }
          }
        });

        JOptionPane.showMessageDialog(frame, jep, VERSION_OUT_OF_DATE, JOptionPane.ERROR_MESSAGE);
      }
      catch (Exception e) {
        LOGGER.severe(System.getProperty("java.awt.headless"));
        LOGGER.log(Level.SEVERE, message, e);
      }
      return false;
    }
    return true;
  }

  public static int[] getVersionParts(final String versionStr) {
    StringTokenizer st = new StringTokenizer(versionStr, DOT);
    int version[] = new int[3];
    for (int i = 0; i < version.length; i++) {
      try {
        version[i] = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 0;
      }
      catch (NumberFormatException e) {
        version[i] = 0;
      }
    }
    return version;
  }

  public static boolean newerVersion(final int[] current, final int[] latest) {
    for (int i = 0; i < latest.length; i++) {
      if (latest[i] > current[i]) {
        return true;
      }
      else if (latest[i] < current[i]) {
        return false;
      }
    }
    return false;
  }

  /**
   * Method to split a String into parts based on a character token.
   * 
   * @param str String to split.
   * @param token character to split the String on.
   * @return List of String parts.
   */
  public static List<String> split(final String str, final char token) {
    List<String> parts = new ArrayList<String>();
    if (str.length() == 0) {
      return parts;
    }

    char[] chars = str.toCharArray();
    StringBuilder sb = new StringBuilder();
    for (char ch : chars) {
      if (ch == token) {
        parts.add(sb.toString());
        sb = new StringBuilder();
      }
      else {
        sb.append(ch);
      }
    }
    parts.add(sb.toString());

    return parts;
  }

  /**
   * Run the script to un-quarantine the installation folder on MacOSX.
   * 
   * @param folder Installation folder.
   */
  public static void unQuarantine(final String folder) {
    String cmd = FileUtils.getInstallationFolder() + "./unquarantine.sh " + folder;
    try {
      WindowsShell.runCommand(cmd, true, true, false);
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, cmd, e);
    }
  }

  /**
   * Method to check if the user id is either an old-style serial number or a newer date-based id.
   * 
   * @param userid to check.
   * @return true if the userid is valid.
   */
  public static boolean checkUserId(String userid) {
    if (userid.length() < 8 || !userid.startsWith(TVAL)) {
      return false;
    }

    if (userid.length() == 8) {
      // Serial number format must only contain ints.
      int id = 0;
      try {
        id = Integer.parseInt(userid.substring(4));
      }
      catch (NumberFormatException e) {
        return false;
      }

      // Just check against the first serial number and the last valid serial number.
      if (id <= 1549 || id >= 4112) {
        return false;
      }
    }
    else if (userid.length() >= 12) {
      userid = userid.substring(4);
      int id = 0;
      try {
        id = Integer.parseInt(userid);
      }
      catch (NumberFormatException e) {
        return false;
      }

      // Ids below this value are not valid.
      if (id < 40111031) {
        return false;
      }

      char[] dateChars = new char[2];
      char[] monthChars = new char[2];
      int i = userid.length() - 1;
      for (int j = dateChars.length - 1; j >= 0; j--) {
        monthChars[j] = userid.charAt(i);

        dateChars[j] = userid.charAt(i - 4);

        i -= 2;
      }

      int date = Integer.parseInt(new String(dateChars));
      if (date < 1 || date > 31) {
        return false;
      }
      int month = Integer.parseInt(new String(monthChars));
      if (month < 1 || month > 12) {
        return false;
      }
    }
    else {
      return false;
    }

    return true;
  }
}
