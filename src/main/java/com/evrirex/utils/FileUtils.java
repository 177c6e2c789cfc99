package com.evrirex.utils;

import com.evrirex.app.AuthenticationDialog;
import com.evrirex.exceptions.ValidationException;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.EntityEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.activation.MimetypesFileTypeMap;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JFileChooser;

/**
 * Static class with useful file utility methods
 *
 */
public class FileUtils {

    /**
     * Mapping of file extensions to mime types
     */
    private static final MimetypesFileTypeMap mimeMap = new MimetypesFileTypeMap();

    /**
     * Null until checkInstallationFolder runs.
     */
    private static File absoluteInstallFolder;

    /**
     * '/' terminated folder containing evrirex.jar
     */
    private static String installationFolder = "";

    /**
     * '/' terminated folder containing configuration file
     */
    private static String dataFolder = "";

    /**
     * '/' terminated folder containing saved ui file
     */
    private static String documentsFolder = "";

    /**
     * '/' terminated results folder
     */
    private static String resultsFolder = "";
    
    static {
        // Figure out the data and results folder
        String homeFolder = System.getProperty("user.home");

        if (GeneralUtils.isMacOSX()) {
        	setDataFolder(homeFolder + "/Library/Application Support/EvriRexTool/");
            setDocumentsFolder(homeFolder + "/Documents/EvriRexTool/");
            // With non-Apple Java on a Mac, the installation folder is worked out from the class
            // path.
            if (!GeneralUtils.isAppleJava()) {
            	setOracleOSXInstallFolder();
            }
        }
        else
        if (GeneralUtils.isWinNT()) {
            String appData = null;
            try {
                appData = System.getenv("APPDATA");
            }
            catch (Exception ex) {}
            // APPDATA may be missing or unreadable. The fallback tries AppData\Roaming under the
            // parent of the file chooser's home directory, then "Application Data" there.
            if (appData == null) {
                // If this fails in some weird situation then use the parent of the home directory
            	
                String user = new JFileChooser()
                    .getFileSystemView().getHomeDirectory().getParent();
                appData = user + "\\AppData\\Roaming";
                if (!new File(appData).exists())
                	appData = user + "\\Application Data";
            }

            setDataFolder(appData + "\\EvriRexTool\\");
            String docsFolder = new JFileChooser()
                .getFileSystemView().getDefaultDirectory().getAbsolutePath() + "\\EvriRexTool\\";
            setDocumentsFolder(docsFolder);
        }
        else {
        	// Off Mac and Windows, the documents folder stays empty when ~/Documents is missing or
        	// not writable. setInstallationFolder then fills it with the installation folder.
        	setDataFolder(homeFolder + "/.totalvalidatortool/");
            
            // get the documents folder
            File docsFolder = new File(homeFolder + "/Documents");
            if (docsFolder.exists() && docsFolder.isDirectory() && docsFolder.canWrite())
            	setDocumentsFolder(homeFolder + "/Documents/totalvalidatortool/");
        }
        	

        // Extensions not listed here get the map's default type, application/octet-stream.
        mimeMap.addMimeTypes(
            "text/html html htm HTML HTM\n" +
            "text/plain txt text TXT TEXT\n" +
            "image/gif gif GIF\n" +
            "image/ief ief\n" +
            "image/jpeg jpeg jpg jpe JPG\n" +
            "image/tiff tiff tif\n" +
            "image/png png PNG\n" +
            "image/x-xwindowdump xwd\n" +
            "application/postscript ai eps ps\n" +
            "application/rtf rtf\n" +
            "application/x-tex tex\n" +
            "application/x-texinfo texinfo texi\n" +
            "application/x-troff t tr roff\n" +
            "audio/basic au\n" +
            "audio/midi midi mid\n" +
            "audio/x-aifc aifc\n" +
            "audio/x-aiff aif aiff\n" +
            "audio/x-mpeg mpeg mpg\n" +
            "audio/x-wav wav\n" +
            "video/mpeg mpeg mpg mpe\n" +
            "video/quicktime qt mov\n" +
            "video/x-msvideo avi\n");
        mimeMap.addMimeTypes(
            "application/xhtml+xml xhtml XHTML xht XHT\n" +
            "text/xml xml XML\n" +
            "text/css css CSS\n" +
            "application/gzip gz GZ\n" +
            "application/x-msdownload exe EXE");
    }

    /**
     * Prints the normalised form, or the URI error message, for sample upper-case URLs.
     */
    public static void main(String args[]) {
        String[] urls = new String[]{"HTTP", "HTTP:", "HTTP:/", "HTTP://",
            "HTTP://www.TV.com", "HTTP://www.TV.com/", "HTTP://www.TV.com/INDEX.HTM",
            "HTTP://www.TV.com:80", "HTTP://www.TV.com:80/INDEX.HTM"};

        for (String url : urls) {
            try {
                System.out.println(url + "==" + FileUtils.normaliseUrl(url));
            }
            catch (URISyntaxException ex) {
                System.out.println(url + "==" + ex.getMessage());
            }
        }
    }

    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String HTTP_SCHEME = "http";
    public static final String HTTPS_SCHEME = "https";
    public static final String ACCEPT = "Accept";
    public static final String ACCEPT_STRING = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String ENCODING_STRING = "gzip, deflate";
    public static final String REFERER = "Referer";
    public static final String USER_AGENT = "user-agent";
    public static final String LOCATION = "Location";
    public static final String TEXT_HTML = "text/html";
    public static final String TEXT_CSS = "text/css";
    public static final String XML_XHTML = "application/xhtml+xml";
    public static final String TEXT_XML = "text/xml";
    public static final String APP_XML = "application/xml";
    public static final char NL = '\n';
    public static final String SEP = ":";
    public static final int TIMEOUT = 30000;
    public static final String UTF8 = "UTF-8";
    private static final String GZIP = "gzip";
    private static final String DEFLATE = "deflate";
    private static final String ERROR_RETRIEVING_PAGE = "Error retrieving page: ";
    private static final String THE_FILE = "File: '";
    private static final String THE_FOLDER = "Folder: '";
    private static final String COLON = " : ";
    private static final String REDIRECT_ERROR = " redirects more than 7 times. Please enter the final URL instead";
    private static final String REDIRECTS_TO_ITSELF = " redirects to itself";
    private static final String REDIRECTS_TO_BADURL = " redirects to a bad location: ";

    private static final String SPACE = " ";
    private static final String EMPTY_STRING = "";
    private static final String GETTING_URL = "Getting url: ";
    private static final String USING_POST = "Using POST: ";
    private static final String CONTENT_TYPE = "content-type";
    private static final String FORM_URLENCODED = "application/x-www-form-urlencoded";
    private static final String POST = "POST";
    private static final String CONTENT_LENGTH = "content-length";
    private static final String GET = "GET";
    private static final String BASED_ON = "Based on ";
    private static final String REDIRECTING_TO = "Redirecting to: ";
    private static final String PROXY_REQUEST = "Proxy Authentication Request";
    private static final String HTTP_REQUEST = "HTTP Authentication Request";
    private static final String COULD_NOT_CONNECT = "Could not connect to page: ";
    private static final String NOT_WEB_PAGE = " is not an html page. The page must be of type 'text/html' or 'application/xhtml+xml' ";
    private static final String CHARSET = "CHARSET";
    private static final String CHAR_SET = "The character set '";
    private static final String UNSUPPORTED = "' as specified in the http header is unsupported";
    private static final String INVALID = "' as specified in the http header is invalid";
    private static final String CHAR_SET_USED = "Character set used: ";
    private static final String CONTENT_SCRIPT_TYPE = "content-script-type";
    private static final String CONTENT_STYLE_TYPE = "content-style-type";
    private static final String CONTENT_LANGUAGE = "content-language";
    private static final String JAVASCRIPT = "javascript:";
    private static final String FILE = "file:";
    private static final String COULDNT_RESOLVE = "Couldn't resolve ";
    private static final String AGAINST = " against ";
    private static final String SLASH = "/";
    private static final String LF = "\n";
    private static final String SEMI_COLON = ";";
    private static final String DOUBLE_QUOTE = "\"";
    private static final String QUOTE = "'";
    private static final String NOT_FOUND = "' not found";
    private static final String EQUALS = "=";
    private static final String ROBOTS_TXT = "/robots.txt";
    private static final String STAR = "*";
    private static final String TOTAL_VALIDATOR = "EvriRex";
    private static final String DISALLOW = "disallow:";
    private static final String ALLOW = "allow:";
    private static final String ONE_SLASH = ":/";
    private static final String TWO_SLASHES = "://";
    private static final String JAVA_CLASS_PATH = "java.class.path";
    private static final String EVRIREX_JAR = "evrirex.jar";
    private static final String RESOURCES_JAVA = "/../Resources/Java";
    private static final String FILE_SCHEME = "file";
    private static final String PORT80 = ":80";
    private static final String PORT443 = ":443";

    /**
     * Private constructor
     */
    private FileUtils() {
    }

    /**
     * Returns a reader positioned on the beginning of the body of a web page.
     *
     * @param urls The page url(s)
     * @param getStream Flag indicating if the stream should be left open for reading
     * @param cl Command line settings (if applicable)
     * @param referer The referer url
     * @param checkType Flag indicating if the content type of the response should be verified.
     * If true, then the content type must be of <i>text/html</i> or <i>application/xhtml+xml</i>
     * @param formContent The form content
     * @return a reader positioned on the beginning of the body
     * @throws ValidationException If anything goes wrong. In particular, if <i>checkType</i> is true
     * and the content type is of the wrong type.
     */
    public static TVReader getReader(URL[] urls, boolean getStream,
            CommandLineParser cl, String referer, boolean checkType, byte[] formContent)
            throws ValidationException {
        TVReader reader = new TVReader();
        HttpURLConnection httpConnection = null;

        try {
            URLConnection connection = urls[0].openConnection();

            GeneralUtils.LOGGER.fine(GETTING_URL + urls[0]);

            if (connection instanceof HttpURLConnection) {
                // urls must hold at least two entries. urls[1] keeps the originally requested URL,
                // while urls[0] is replaced by each redirect target, so on return urls[0] is the
                // URL that was actually read.
                urls[1] = urls[0];
                boolean loop = true;
                int redirectCount = 1;
                Map<String, Integer> redirects = new HashMap<String, Integer>();

                // Loop until we don't get a 301 or 302
                while (loop && redirectCount < 7) {
                    loop = false; // We loop again if we have a 301 or 302
                    httpConnection = (HttpURLConnection) connection;
                    // When a key store is configured, HTTPS connections are given the JVM default
                    // SSL socket factory explicitly.
                    if (cl != null && cl.getKeyStore() != null
                            && httpConnection instanceof HttpsURLConnection) {
                        SSLSocketFactory sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    	                ((HttpsURLConnection)httpConnection).setSSLSocketFactory(sslsocketfactory);			            
                    }
    	            
                    // Redirects are followed by hand so that the count limit, the self-redirect
                    // check and the POST to GET switch below all apply.
                    httpConnection.setInstanceFollowRedirects(false);

                    httpConnection.setConnectTimeout(TIMEOUT);
                    httpConnection.setReadTimeout(TIMEOUT);

                    // Set the user agent to our user agent
                    httpConnection.setRequestProperty(USER_AGENT, cl == null ? "EvriRex/6.0"
                            : cl.getUserAgent());

                    // Our accept header
                    httpConnection.setRequestProperty(ACCEPT, ACCEPT_STRING);
                    
                    // Our accept-encoding header
                    httpConnection.setRequestProperty(ACCEPT_ENCODING, ENCODING_STRING);

                    if (referer != null) {
                        httpConnection.setRequestProperty(REFERER, referer);
                        GeneralUtils.LOGGER.fine(REFERER + " header: " + referer);
                    }

                    if (formContent != null) {
                        httpConnection.setRequestProperty(CONTENT_TYPE, FORM_URLENCODED);

                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setRequestMethod(POST);

                        GeneralUtils.LOGGER.fine(USING_POST);

                        // Write the post request to the server.
                        httpConnection.setRequestProperty(CONTENT_LENGTH, EMPTY_STRING + formContent.length);
                        // The length header is set before getOutputStream, because request headers
                        // can no longer change once the body stream is open.
                        OutputStream os = httpConnection.getOutputStream();
                        os.write(formContent);
                        os.close();
                    }
                    else {
                        httpConnection.setRequestMethod(GET);
                    }
                    httpConnection.connect();
                    int response = httpConnection.getResponseCode();
                    String message = httpConnection.getResponseMessage();
                    GeneralUtils.LOGGER.fine("Response: " + response + SPACE + (message != null ? message : EMPTY_STRING));
                    
                    if (response == HttpURLConnection.HTTP_OK) {
                    	getThePage(httpConnection, reader, checkType, urls[0], cl, getStream);
                    }
                    else
                    if (response == HttpURLConnection.HTTP_MOVED_PERM /* 301 */
                        || response == HttpURLConnection.HTTP_MOVED_TEMP /* 302 */
                        || response == HttpURLConnection.HTTP_SEE_OTHER /* 303 */
                        || response == 307 /* temporary redirect */
                        || response == 308 /* permanent redirect */) {
                        // Get the location to redirect to
                        String redirectLocation = httpConnection.getHeaderField(LOCATION);
                        if (redirectLocation != null) {
                            try {
                                // Normalise the URL
                                redirectLocation = FileUtils.normaliseUrl(redirectLocation);
                            } catch (URISyntaxException ex) {
                                throw new ValidationException(urls[0] + REDIRECTS_TO_BADURL + redirectLocation);
                            }
                            // A Location value that is not absolute is resolved against the
                            // current URL. A null result, for a javascript: link or an
                            // unresolvable one, takes the error path below.
                            if (!redirectLocation.toLowerCase(Locale.ENGLISH).startsWith(HTTP)
                                && !redirectLocation.toLowerCase(Locale.ENGLISH).startsWith(HTTPS)) {
                            	redirectLocation = resolveRelativeUrl(redirectLocation,
                                    urls[0].toString(), null);
                            }

                            if (redirectLocation != null) {
                                // Drains the previous response before opening the next connection,
                                // so the old connection is not left half read.
                                readStream(connection);
                                
                            	URL redirectUrl = new URL(redirectLocation);
                            	String location = redirectUrl.toString();
                            	
                                // Prevent redirect to this page more than twice when redirecting to exactly the same URL
                            	if (location.equals(urls[0].toString()) && redirects.containsKey(location) 
                            				&& redirects.get(location) > 2)
                            		throw new ValidationException(urls[0] + REDIRECTS_TO_ITSELF);
                            	
                            	int count = 1;
                            	if (redirects.containsKey(location))
                            		count = redirects.get(location) + 1;
                            	redirects.put(location, count);
                            		
                            	// A 301, 302 or 303 turns a form POST into a plain GET on the next
                            	// request. A 307 or 308 resends the same form content.
                            	if (response < 307)
                            		formContent = null;
                            	
                            	urls[0] = redirectUrl;
                            	
                                connection = urls[0].openConnection();
                                GeneralUtils.LOGGER.fine(BASED_ON + redirectLocation);
                                GeneralUtils.LOGGER.fine(REDIRECTING_TO + urls[0]);
                                redirectCount++;
                                loop = true; // set loop to true so we loop
                            }
                            else {
                            	getReaderError(httpConnection, reader, checkType, urls[0], cl, getStream, response);
                            }
                        }
                        else {
                        	getReaderError(httpConnection, reader, checkType, urls[0], cl, getStream, response);
                        }
                    } 
                    else if (response == HttpURLConnection.HTTP_PROXY_AUTH && cl != null && cl.isInteractiveAuth()) {
                        GeneralUtils.LOGGER.info(PROXY_REQUEST);
                        int ret = AuthenticationDialog.getAuthDetails(null, httpConnection,
                            true, urls[0].toString(), Integer.MAX_VALUE);
                        
                        // -1 from the dialog ends the attempt through the error path. Any other
                        // value retries the same URL on a new connection.
                        if (ret != -1) {
                            loop = true;
                            readStream(connection);
                            connection = urls[0].openConnection();
                        }
                        else
                        	getReaderError(httpConnection, reader, checkType, urls[0], cl, getStream, response);
                    } 
                    else if (response == HttpURLConnection.HTTP_UNAUTHORIZED && cl != null && cl.isInteractiveAuth()) {
                        GeneralUtils.LOGGER.info(HTTP_REQUEST);
                        int ret = AuthenticationDialog.getAuthDetails(null, httpConnection,
                            false, urls[0].toString(), Integer.MAX_VALUE);
                        if (ret != -1) {
                            loop = true;
                            readStream(connection);
                            connection = urls[0].openConnection();
                        }
                        else
                        	getReaderError(httpConnection, reader, checkType, urls[0], cl, getStream, response);
                    } 
                    else if ( response != HttpURLConnection.HTTP_UNAUTHORIZED || cl != null ) {
                    	getReaderError(httpConnection, reader, checkType, urls[0], cl, getStream, response);
                    }
                }
                // Still looping after the last permitted request means the chain of redirects or
                // retries did not finish in time.
                if (loop) {
                    throw new ValidationException(urls[0] + REDIRECT_ERROR);
                }
            }
            else {
                // Non-HTTP connections, such as file: URLs, are opened only when a stream is
                // wanted. Their content type comes from the file extension, using the decoded path
                // so escaped names like %20 match the file on disk.
                if (getStream) {
                    reader.setInputStream(connection.getInputStream());

                    reader.setContentType(FileUtils.getContentType(new File(decodeURL(urls[0].getPath()))));
                }
            }
            return reader;
        }
        catch (ValidationException ex) {
        	throw ex;
        }
        catch (Exception ex) {
            // readStream accepts null, which covers failures that happen before any HTTP
            // connection exists.
            readStream(httpConnection);
            String message = ex.getMessage();
            if (message == null)
                message = EMPTY_STRING;
            throw new ValidationException(COULD_NOT_CONNECT + message);
        }
    }
    
    /**
     * Reads the robots.txt file for the supplied url and sets up exclusions in that
     * url's command line settings. Note that the command line settings must be cloned
     * before this method is called if the callers command line settings are to remain
     * unchanged.
     *
     * @param theUrl The web address to retrieve the properties for.
     * @param cl The command line settings
     * @param urlOrigin Flag indicating the first url processed
     */
    public static void readRobots(String theUrl, 
    							  CommandLineParser cl,
                                  String urlOrigin) {
    	  	
  		URL[] urls = new URL[2];
    	BufferedReader br = null;
    	
        try {
        	URI uri = new URL(theUrl).toURI();
        	String siteRoot = uri.getScheme() + TWO_SLASHES + uri.getAuthority().toLowerCase(Locale.ENGLISH);
        	
        	urls[0] = new URL(siteRoot + ROBOTS_TXT);            
            // getReader throws for any non-200 response, so a missing robots.txt ends up in the
            // catch below and adds no rules.
            br = new BufferedReader(FileUtils.getReader(urls, true, cl, null, false, null).getReader());
 
            String line = null;
            
            // After a group ends, scanning continues, so a later EvriRex or '*' group adds
            // more rules.
            while ((line = br.readLine()) != null) {
                // USER_AGENT is lower case, so any capitalisation of "User-agent" matches. The
                // EvriRex and '*' tests are case-sensitive and look anywhere on the line.
                if (line.toLowerCase(Locale.ENGLISH).startsWith(USER_AGENT) && 
                		(line.indexOf(TOTAL_VALIDATOR) != -1
                		|| line.indexOf(STAR) != -1)) {
                    
                	// We found something for EvriRex or all user agents, so read the next lines and stop when
                	// we find a blank line unless we find a '*' or 'EvriRex' again.
                	
                    while ((line = br.readLine()) != null) {
                    	// Only the first space-separated token after the colon is used, and only
                    	// paths starting with '/' are recorded.
                    	if (line.toLowerCase(Locale.ENGLISH).startsWith(DISALLOW)) {
                    		line = line.substring(DISALLOW.length());
                    		StringTokenizer st = new StringTokenizer(line, SPACE);
                    		if (st.hasMoreTokens()) {
                        		String path = st.nextToken();
                        		
                        		if (path.startsWith(SLASH))
                        			cl.addFolderToExclude(siteRoot, path, urlOrigin);
                    		}
                		}
                    	else
                        if (line.toLowerCase(Locale.ENGLISH).startsWith(ALLOW)) {
                    		line = line.substring(ALLOW.length());
                    		StringTokenizer st = new StringTokenizer(line, SPACE);
                    		if (st.hasMoreTokens()) {
                        		String path = st.nextToken();
                        		
                        		if (path.startsWith(SLASH))
                        			cl.addFolderToInclude(siteRoot, path, urlOrigin);
                    		}
                		}
                		else
                        if (line.trim().length() == 0 || 
                        		(line.toLowerCase(Locale.ENGLISH).startsWith(USER_AGENT)
                        				&& (line.indexOf(TOTAL_VALIDATOR) == -1 
                        				&& line.indexOf(STAR) == -1)))
                        	break;
                	}
                }
            }
        }
        catch (Exception ex) {
            // Rules added before a read failure remain in cl.
            GeneralUtils.LOGGER.log(Level.SEVERE, "Could not read robots.txt file", ex);
        }
        finally {
        	if (br != null)
        		try {
				br.close();
			} catch (IOException e) {
			}
        }
	}

    /**
     * Constructs a <i>application/x-www-form-urlencoded</i> string, suitable for <i>get</i>
     * or <i>post</i> methods, from the supplied name value pairs.
     *
     * @param nvPairs The name value pairs
     * @return the constructed <i>application/x-www-form-urlencoded</i> string
     */
    public static String encodeNVPairs(Map<String, List<String>> nvPairs) {
        boolean firstOne = true;
        StringBuilder sb = new StringBuilder();

        // Each value becomes its own name=value pair in map iteration order, and a name with an
        // empty list adds nothing. For example, {a:[1,2], b:["x y"]} gives "a=1&a=2&b=x+y".
        for (String name : nvPairs.keySet()) {
            List<String> values = nvPairs.get(name);
            for (String value : values) {
                if (firstOne) {
                	firstOne = false;
                }
                else {
                    sb.append('&');
                }
            	sb.append(FileUtils.encodeURIComponent(name)).append(EQUALS).append(FileUtils.encodeURIComponent(value));
            }
        }

        return sb.toString();
    }

    // URL encodes a string component using UTF-8
    public static String encodeURIComponent(String theString) {
    	try {
    		// URLEncoder.encode encodes spaces as '+', unlike the JavaScript encodeURIComponent function.
			// Note that a '+' is encoded correctly as %2B
			return URLEncoder.encode(theString, UTF8);
		} 
    	catch (UnsupportedEncodingException e) {
		}
    	// Reached only if UTF-8 is unavailable. The input is then returned unencoded.
    	return theString;
    }

    private static void getReaderError(HttpURLConnection httpConnection, TVReader reader, 
    					boolean checkType, URL url, CommandLineParser cl, boolean getStream, 
    					int response)
			throws Exception {
    	// If it is a validation error, and the user want to see validation errors, then return the page.
    	// If the content type is wrong then still throw an exception - even with validate errors
    	if (cl != null && cl.isValidateErrors()) {
    		// With validate-errors set, the body of an error response is read like a normal page,
    		// and the content type check still applies.
    		getThePage(httpConnection, reader, checkType, url, cl, getStream);
    	}
    	else {
    		String message = httpConnection.getResponseMessage();
    		if (message == null)
    			message = EMPTY_STRING;

    		// The error body is drained before throwing so the connection is not left half read.
    		readStream(httpConnection);
        	throw new ValidationException(ERROR_RETRIEVING_PAGE + url +
            	COLON + response + SPACE + message);
    	}
	}

    private static void getThePage(HttpURLConnection httpConnection, TVReader reader, 
    								boolean checkType, URL url, CommandLineParser cl,
    								boolean getStream)
    		throws Exception {
    	// Save the content type header
        reader.setContentTypeHeader(httpConnection.getContentType());
        
        // Get the inputstream from the connection
        try {
        	InputStream is = httpConnection.getInputStream();

	        if (GZIP.equalsIgnoreCase(httpConnection.getContentEncoding()))
	        	is = new GZIPInputStream(is);
	        else
	        if (DEFLATE.equalsIgnoreCase(httpConnection.getContentEncoding()))
	        	is = new InflaterInputStream(is, new Inflater(true));
	        
	        reader.setInputStream(is);
        } catch (Exception ex) {
        	// getInputStream throws for error statuses, so the error stream is used instead. It is
        	// never wrapped for gzip or deflate decoding.
        	reader.setInputStream(httpConnection.getErrorStream());
        }

        // If necessary, then check if the content type is of the correct type
        if (checkType) {
            if (!FileUtils.validContentType(reader.getContentType(), cl == null ? false : cl.isCss())) {
                throw new ValidationException(url + NOT_WEB_PAGE);
            }

            setReaderCharacterSet(reader, cl);
            
            // Record whether the script and style type headers are present, and the content language header
            reader.setScriptLanguageHeader(httpConnection.getHeaderField(CONTENT_SCRIPT_TYPE) != null);
            reader.setStyleLanguageHeader(httpConnection.getHeaderField(CONTENT_STYLE_TYPE) != null);
            reader.setContentLanguageHeader(httpConnection.getHeaderField(CONTENT_LANGUAGE));
        }
        // When no stream is wanted, the body is read to the end and closed so the connection is
        // released.
        if (!getStream) {
        	InputStream is = reader.getInputStream();
        	while (is.read() != -1);
        	reader.getInputStream().close();
        }
	}

	public static void setReaderCharacterSet(TVReader reader, 
												CommandLineParser cl)
			throws ValidationException {
        // getCharset upper-cases the content type, so the attribute name passed to it must be
        // upper case, and the charset it returns is upper case too.
        String charset = FileUtils.getCharset(reader.getContentType(), CHARSET);
        if (charset != null) {
            try {
                // isSupported throws IllegalCharsetNameException for a malformed name, which gives
                // a separate "invalid" message.
                if (!Charset.isSupported(charset))
                    throw new ValidationException(CHAR_SET + charset + UNSUPPORTED);
            }
            catch (IllegalCharsetNameException icne) {
                throw new ValidationException(CHAR_SET + charset + INVALID);
            }
            reader.setCharset(charset);
            GeneralUtils.LOGGER.info(CHAR_SET_USED + charset);
            if (cl != null)
            	cl.setHttpCharset(charset);
        }
        else {
        	// With no charset in the header, the reader is only flagged when command line settings
        	// are present.
        	if (cl != null)
            	reader.setHttpStream(true);
        }
	}

	/**
     * Resolve a relative URL.
     *
     * @param link The relative URL
     * @param baseUrl The base url to use
     * @param ee EntityEncoder
     * @return The resolved URL
     */
    public static String resolveRelativeUrl(String link, String baseUrl, EntityEncoder ee) {
        // Case-insensitive check. Script links never resolve to a page.
        if (link.toLowerCase(Locale.ENGLISH).startsWith(JAVASCRIPT)) {
            return null;
        }

        // An empty link refers to the base itself.
        if (link.length() == 0) {
            return baseUrl;
        }

        if (link.charAt(0) == '?') {
            int index = baseUrl.indexOf('?');
            if (index != -1) {
                baseUrl = baseUrl.substring(0, index);
            }
            baseUrl += link;
        } else if (link.charAt(0) == ';') {
            int index = baseUrl.indexOf(';');
            if (index != -1) {
                baseUrl = baseUrl.substring(0, index);
            } else {
                index = baseUrl.indexOf('?');
                if (index != -1) {
                    baseUrl = baseUrl.substring(0, index);
                }
            }
            baseUrl += link;
        }
        else {
            try {
                // Use java.net.URI's resolve method
                URI baseUri = new URI(baseUrl);
                if ((baseUri.getPath().length() == 0)
                        && (link.charAt(0) != '/')) {
                    baseUri = new URI(baseUrl + '/');
                }
                baseUrl = baseUri.resolve(link).toString();
            }
            catch (Throwable ex) {
                // java.net.URI rejects characters such as spaces or entity references. The retry
                // uses the first element of ee.decode's result for both strings when an encoder is
                // given.
                if (ee != null) {
                    String[] result = ee.decode(baseUrl, false, false);
                    baseUrl = result[0];
                    result = ee.decode(link, false, false);
                    link = result[0];                    
                }
                try {
                	// One more try
                    URI baseUri = new URI(baseUrl);
                    if ((baseUri.getPath().length() == 0)
                            && (link.charAt(0) != '/')) {
                        baseUri = new URI(baseUrl + '/');
                    }
                    baseUrl = baseUri.resolve(link).toString();
                }
                catch (Throwable ex2) {
	                GeneralUtils.LOGGER.log(Level.FINE, COULDNT_RESOLVE + link + AGAINST + baseUrl, ex2);
	                // Callers treat null as unresolvable.
	                return null;
                }
            }
        }

        // Remove the last slash if there is nothing after it and the path is '/'
        try {
        	if (baseUrl.charAt(baseUrl.length() -1) == '/' && SLASH.equals(new URL(baseUrl).getPath()))
        		baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        catch (MalformedURLException mue) {
        	// not a valid URL, so leave it unchanged
        }

        return baseUrl;
    }

    /**
     * Returns a normalised url and resolves and relative paths
     *
     * @param anUrl The url
     * @return The normalised url
     * @exception URISyntaxException If the url cannot be resolved
     */
    public static String normaliseUrl(String anUrl) throws URISyntaxException {
        URI uri = new URI(anUrl).normalize();
        anUrl = uri.toString();

        String scheme = uri.getScheme();
        // With no scheme, the string is returned normalised but otherwise unchanged. For example,
        // "HTTP" has no scheme.
        if (scheme == null) {
            return anUrl;
        }
        if (scheme.equalsIgnoreCase(HTTP_SCHEME)) {
            // The scheme is replaced in place, which works because the lower-case form has the
            // same length.
            if (!anUrl.startsWith(HTTP_SCHEME)) {
                anUrl = HTTP_SCHEME + anUrl.substring(HTTP_SCHEME.length());
            }
            String authority = uri.getAuthority();
            // The whole raw authority is lower-cased, user info included, but only when it
            // contains upper case. The path keeps its case.
            if (authority != null && !authority.toLowerCase(Locale.ENGLISH).equals(authority)) {
                String rawAuthority = uri.getRawAuthority();
                int index = anUrl.indexOf(rawAuthority, HTTP_SCHEME.length());
                if (index != -1) {
                    anUrl = anUrl.substring(0, index)
                    + rawAuthority.toLowerCase(Locale.ENGLISH)
                    + anUrl.substring(index + rawAuthority.length());
                }
            }
            int port = uri.getPort();
            if (port == 80) {
                int index = anUrl.indexOf(PORT80);
                if (index != -1) {
                    anUrl = anUrl.substring(0, index) + anUrl.substring(index + PORT80.length());
                }
            }
        }
        else if (scheme.equalsIgnoreCase(HTTPS_SCHEME)) {
            if (!anUrl.startsWith(HTTPS_SCHEME)) {
                anUrl = HTTPS_SCHEME + anUrl.substring(HTTPS_SCHEME.length());
            }
            String authority = uri.getAuthority();
            if (authority != null && !authority.toLowerCase(Locale.ENGLISH).equals(authority)) {
                String rawAuthority = uri.getRawAuthority();
                int index = anUrl.indexOf(rawAuthority, HTTPS_SCHEME.length());
                if (index != -1) {
                    anUrl = anUrl.substring(0, index)
                    + rawAuthority.toLowerCase(Locale.ENGLISH)
                    + anUrl.substring(index + rawAuthority.length());
                }
            }
            int port = uri.getPort();
            if (port == 443) {
                int index = anUrl.indexOf(PORT443);
                if (index != -1) {
                    anUrl = anUrl.substring(0, index) + anUrl.substring(index + PORT443.length());
                }
            }
        }
        else
        // If the URI did not start with the letters 'file', change this, otherwise
        // there could be problems later converting the file url to a file path.
        if (scheme.equalsIgnoreCase(FILE_SCHEME)) {
            if (!anUrl.startsWith(FILE_SCHEME)) {
            	anUrl = FILE_SCHEME + anUrl.substring(FILE_SCHEME.length());
            }
        }
        return anUrl;
    }

    /**
     * Always decodes as UTF-8, whatever the response charset. Every line, including the last, ends
     * with NL.
     */
    public static String getContent(HttpURLConnection httpConnection) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        try {
            br = new BufferedReader(new InputStreamReader(
                httpConnection.getInputStream(), UTF8));
            String line = null;

            while ((line = br.readLine()) != null) {
                sb.append(line).append(NL);
            }
        }
        catch (IOException ex) {
        	// On a read failure, the text read so far is returned.
        	readStream(httpConnection);
        }
        finally {
            try {
            	if (br != null)
            		br.close();
            } catch (IOException ex) {
            }
        }
        return sb.toString();
    }

    /**
     * Returns true if the content type is of the correct type
     * which is currently <i>text/html</i> or <i>application/xhtml+xml</i>
     *
     * @param type The content type to check
     * @param cssCheck Flag indicating if <i>text/css</i> is also accepted
     * @return true if the content-type is of the appropriate type
     */
    public static boolean validContentType(String type, boolean cssCheck) {
        if (type == null) {
            return false;
        }

        type = type.trim().toLowerCase(Locale.ENGLISH);

        // Prefix match after trimming and lower-casing, so parameters such as "; charset=utf-8"
        // are allowed. The XML types are not accepted here.
        return type.startsWith(TEXT_HTML) ||
            type.startsWith(XML_XHTML) ||
            (type.startsWith(TEXT_CSS) && cssCheck);
    }

    /**
     * Gets the charset from a content type string.
     *
     * @param type The content type
     * @param attribute The name of the attribute
     * @return The charset, or null if it could not be found/parsed
     */
    public static String getCharset(String type, String attribute) {
        if (type == null) {
            return null;
        }

        type = type.trim().toUpperCase(Locale.ENGLISH);

        int index = type.indexOf(attribute);
        String charset = null;
        int len = attribute.length();

        // The first occurrence of the attribute is used. If it is at the very end, the result is
        // null.
        if ((index != -1) && (type.length() > (index + len))) {
            charset = type.substring(index + len).trim();
            /*
             * A parameter value may be specified as either a token or a quoted
             * string. Examples: charset=utf-8 ; charset = "utf-8" ; Note that
             * white space is permitted between a parameter name, the equals
             * sign, and the parameter value.
             */
            if (charset.length() == 0) {
                return null;
            }
            // For example, "text/html; charset = 'iso-8859-1' ; x" is cut at ';', loses its
            // leading quote, then is cut at the closing quote, giving "ISO-8859-1".
            if (charset.charAt(0) == '=') {
                charset = charset.substring(1).trim();

                if (charset.length() == 0) {
                    return null;
                }

                index = charset.indexOf(SEMI_COLON);
                if (index != -1) {
                    charset = charset.substring(0, index).trim();
                    if (charset.length() == 0) {
                        return null;
                    }
                }

                if ((charset.charAt(0) == '"') || (charset.charAt(0) == '\'')) {
                    charset = charset.substring(1).trim();

                    if (charset.length() == 0) {
                        return null;
                    }
                }

                index = charset.indexOf(DOUBLE_QUOTE);
                if (index != -1) {
                    charset = charset.substring(0, index).trim();
                    if (charset.length() == 0) {
                        return null;
                    }
                }

                index = charset.indexOf(QUOTE);
                if (index != -1) {
                    charset = charset.substring(0, index).trim();
                    if (charset.length() == 0) {
                        return null;
                    }
                }
            }
            else {
                // Text after the attribute that is not '=' means no usable charset.
                return null;
            }
        }
        return charset;
    }

    /**
     * Fully reads a URL stream
     *
     * @param connection The url connection
     */
    public static void readStream(URLConnection connection) {
        if (connection == null) {
            return;
        }
        InputStream is = null;

        // All failures are swallowed. For HTTP, the error stream is drained instead so the
        // connection is fully read.
        try {
            is = connection.getInputStream();
            while (is.read() != -1) {
            }
        }
        catch (Exception ex) {
            if (connection instanceof HttpURLConnection) {
                is = ((HttpURLConnection) connection).getErrorStream();
                if (is != null) {
                    try {
                        while (is.read() != -1) {
                        }
                    }
                    catch (Exception ex2) {
                    }
                }
            }
        }
        finally {
            try {
            	if (is != null)
            		is.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Returns an input stream for a local file
     *
     * @param fileName The file name
     * @return The input stream
     * @throws ValidationException If the file could not be read
     */
    public static InputStream getLocalInputStream(String fileName) throws ValidationException {
        // getFile runs first, so a missing or unreadable file reports which check failed. The
        // caller must close the returned stream.
        File sourceFile = FileUtils.getFile(fileName);
        InputStream is = null;

        try {
            is = new FileInputStream(sourceFile);
        }
        catch (FileNotFoundException e) {
            throw new ValidationException(THE_FILE + fileName + NOT_FOUND);
        }

        return is;
    }

    /**
     * Checks that a file exists and is a file, that it can be read
     * <br>If the file is ok, then the file is returned
     *
     * @param fileName The file name
     * @throws ValidationException If any check fails
     */
    public static File getFile(String fileName) throws ValidationException {
        File file = new File(fileName);
        
        // Checks run in this order, so the message names the first one that fails.
        if (!file.exists()) {
            throw new ValidationException(THE_FILE + file.getAbsolutePath() + "' doesn't exist");
        }

        if (!file.isFile()) {
            throw new ValidationException(THE_FILE + file.getAbsolutePath() + "' is not a file");
        }

        if (!file.canRead()) {
            throw new ValidationException(THE_FILE + file.getAbsolutePath() + "' can't be read");
        }
        return file;
    }

    /**
     * Checks that a folder exists and is a folder.
     * <br>If the folder is ok, then the folder is returned
     *
     * @param folderName The folder name
     * @param writable Flag indicating if writable
     * @throws ValidationException If the folder can't be read 
     * or if a writable folder can't be written to
     */
    public static File getFolder(String folderName, boolean writable) throws ValidationException {
        File file = new File(folderName);
        
        if (!file.exists()) {
            throw new ValidationException(THE_FOLDER + file.getAbsolutePath() + "' doesn't exist");
        }

        if (!file.isDirectory()) {
            throw new ValidationException(THE_FOLDER + file.getAbsolutePath() + "' is not a folder");
        }

        if (!file.canRead()) {
            throw new ValidationException(THE_FOLDER + file.getAbsolutePath() + "' can't be read");
        }

        // Write access is checked only when requested.
        if (writable &&
            !file.canWrite()) {
            throw new ValidationException(THE_FOLDER + file.getAbsolutePath() + "' can't be written to");
        }
		return file;
            
    }

    /**
     * Returns a PrintWriter to the specified file using the UTF-8 character set
     *
     * @param filename The file name
     * @return PrintWriter to the file using UTF-8
     * @throws ValidationException If anything goes wrong
     */
    public static PrintWriter getUTF8PrintWriter(String filename) throws ValidationException {
        File localFile = new File(filename);
        return FileUtils.getUTF8PrintWriter(localFile);
    }

    /**
     * Returns a PrintWriter to the specified file using the UTF-8 character set
     *
     * @param file The local file to get an output stream for
     * @return PrintWriter to the file using UTF-8
     * @throws ValidationException If anything goes wrong
     */
    public static PrintWriter getUTF8PrintWriter(File file) throws ValidationException {
        try {
            // PrintWriter does not throw on write errors, so callers must use checkError. Closing
            // the writer closes the file.
            return new PrintWriter(new OutputStreamWriter(FileUtils.getLocalOutputStream(file), UTF8));
        }
        catch (UnsupportedEncodingException ex) {
        	throw new ValidationException(ex);
        }
    }

    /**
     * Returns a PrintWriter to the specified file output stream
     * using the UTF-8 character set
     *
     * @param stream The local file to get an output stream for
     * @return PrintWriter to the file stream using UTF-8
     * @throws ValidationException If anything goes wrong
     */
    public static PrintWriter getUTF8PrintWriter(FileOutputStream stream) throws ValidationException {
        try {
            return new PrintWriter(new OutputStreamWriter(stream, UTF8));
        }
        catch (UnsupportedEncodingException ex) {
        	throw new ValidationException(ex);
        }
    }

    /**
     * Returns an output stream for the specified filename
     *
     * @param filename The file to get an output stream for
     * @return The output stream for the specified filename
     * @throws ValidationException If anything goes wrong
     */
    public static FileOutputStream getLocalOutputStream(String filename) throws ValidationException {
        File localFile = new File(filename);
        return FileUtils.getLocalOutputStream(localFile);
    }

    /**
     * Returns an output stream for the specified file
     *
     * @param localFile The local file to get an output stream for
     * @return The output stream for the specified file
     * @throws ValidationException If anything goes wrong
     */
    public static FileOutputStream getLocalOutputStream(File localFile)
    throws ValidationException {
        FileOutputStream fos = null;

        // Missing parent folders are created. The numbered messages tell apart a failed mkdirs
        // (3), an existing read-only file (1) and a failed open (2).
        String parent = localFile.getParent();
        if (parent != null) {
            File dir = new File(parent);
            if (!dir.exists())
                dir.mkdirs();
            if (!dir.exists())
        		throw new ValidationException(THE_FILE + localFile + "' doesn't have write permission (3)");
        }
        
        if (localFile.exists() && !localFile.canWrite())
    		throw new ValidationException(THE_FILE + localFile + "' doesn't have write permission (1)");

        try {
            // An existing file is truncated.
            fos = new FileOutputStream(localFile);
        } catch (FileNotFoundException ex) {
    		throw new ValidationException(THE_FILE + localFile + "' doesn't have write permission (2)");
        }

        return fos;
    }
    
    /**
     * Deletes a file or optionally a folder
     *
     * @param theFile The file to delete
     * @param recurse If folders should be recusively deleted
     * @throws IOException If the file can't be written to
     */
    public static void deleteFile(File theFile, boolean recurse) 
    	throws IOException {
        // A missing file is not an error.
        if (!theFile.exists())
        	return;

        if (!theFile.canWrite())
        	throw new IOException(THE_FILE + theFile.getAbsolutePath() + "' doesn't have delete permission");
        
        // Without recurse, the delete result is ignored, so a folder that still has entries stays
        // in place without an error.
        if (theFile.isDirectory() && recurse) {
            removeDirs(theFile);
        } else {
        	// Delete the file
        	theFile.delete();
        }
    }

    /**
     * Recursively removes all files and directories in a folder tree
     * 
     * @param dir The root folder of the tree
     */
    private static void removeDirs(File dir) throws IOException {
        // Children are removed before the folder itself. A read-only entry throws and leaves the
        // rest of the tree in place.
        String[] files = dir.list();
        for (String name : files) {
            File currFile = new File(dir.getPath() + File.separator + name);
            if (currFile.isDirectory()) {
                removeDirs(currFile);
            }
            else {
            	FileUtils.deleteFile(currFile, false);
            }
        }
        FileUtils.deleteFile(dir, false);
    }


	/**
     * Returns a bufferd reader for a local file using the UTF-8 character set
     *
     * @param fileName The name of the file to read
     * @return BufferedReader for the specified file
     * @throws ValidationException If anything goes wrong
     */
    public static BufferedReader getLocalUTF8Reader(String fileName)
    throws ValidationException {
        File sourceFile = FileUtils.getFile(fileName);
        return FileUtils.getLocalUTF8Reader(sourceFile);
    }

    /**
     * Returns a bufferd reader for a local file using the UTF-8 character set
     *
     * @param sourceFile The file to read
     * @return BufferedReader for the specified file
     * @throws ValidationException If anything goes wrong
     */
    public static BufferedReader getLocalUTF8Reader(File sourceFile)
    throws ValidationException {
        // Unlike the String overload, this skips the getFile checks, so errors surface as wrapped
        // IOExceptions.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), UTF8));
        }
        catch (IOException e) {
        	throw new ValidationException(e);
        }

        return reader;
    }

    /**
     * Renames a file
     *
     * @param source The source file name
     * @param dest The destination file name
     * @throws IOException If the file can't be renames
     */
    public static void renameTo(File source, File dest)
    throws IOException {
        // The same file, reached through any path, is a no-op.
        if (source.getCanonicalPath().equals(dest.getCanonicalPath()))
        	return;
    	
        if (!source.canRead())
        	throw new IOException(THE_FILE + source.getAbsolutePath() + "' doesn't have read permission");
        
        if (dest.exists() && !dest.canWrite())
        	throw new IOException(THE_FILE + dest.getAbsolutePath() + "' doesn't have write permission");
            
        // A folder is moved entry by entry, with subfolders handled recursively and file rename
        // results ignored. The source tree is deleted afterwards.
        if (source.isDirectory()) {
        	dest.mkdirs();
                
            if (!dest.exists())
            	throw new IOException(THE_FILE + dest.getAbsolutePath() + "' doesn't have write permission (2)");
            
        	File[] files = source.listFiles();
        	for (File file : files) {
            	File destFile = new File(dest, file.getName());
            	File sourceFile = new File(source, file.getName());
            	
            	if (sourceFile.isDirectory())
            		renameTo(sourceFile, destFile);
            	else
            		sourceFile.renameTo(destFile);
            }
        	deleteFile(source, true);
        }
        else
        	source.renameTo(dest);
	}

    /**
     * Copy the contents of one file to another
     *
     * @param source The source file name
     * @param dest The destination file name
     * @throws IOException If the file can't be read or written to
     */
    public static void copyLocalFile(String source, String dest)
    throws IOException {
    	// Only identical strings are skipped, not different paths to the same file. The
    	// destination is overwritten.
    	if (source.equals(dest))
        	return;
    	
    	try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source));
    		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest))) {
    		 
            int b = -1;
            while ((b = bis.read()) != -1) {
                bos.write(b);
            }
        }
    }

    /**
     * Copy the contents of one file to another folder
     *
     * @param sourceFile The source file name
     * @param destFolder The destination folder
     * @throws IOException If the file can't be read or written to
     * @throws ValidationException If the source file could not be read
     */
    public static void copyFile(String sourceFile, String destFolder)
	throws IOException, ValidationException {
    	File dest = new File(destFolder);
    	
    	File source = new File(sourceFile);
    	dest = new File(dest, source.getName());
    	
    	// Without this check, opening the output would truncate the source before it is read.
    	if (source.getCanonicalPath().equals(dest.getCanonicalPath()))
        	return;
    	
        try (BufferedInputStream bis = new BufferedInputStream(FileUtils.getLocalInputStream(sourceFile));
        	BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest))) {
    		 
            int b = -1;
            while ((b = bis.read()) != -1) {
                bos.write(b);
            }
        }
   }

    /**
     * Copy the contents of one folder to another
     *
     * @param sourceFolder The source folder name
     * @param destFolder The destination folder name
     * @throws IOException If the folder can't be read or written to
     * @throws ValidationException If the folder could not be read
     */
    public static void copyFolder(String sourceFolder, String destFolder) 
    	throws IOException, ValidationException {

    	File source = new File(sourceFolder);
        // A source that is not a folder is silently ignored.
        if (!source.isDirectory())
        	return;

        // Only direct entries are copied. A subfolder entry fails getFile's file check and ends
        // the copy with a ValidationException.
        File[] files = source.listFiles();

    	for(File sourceFile : files) {
    		copyFile(sourceFile.getPath(), destFolder);
    	}
	}
	    
    /**
     * Sets the installation folder
     *
     * @param folder The folder
     */
    private static void setInstallationFolder(String folder) {
    	// The documents folder falls back to this folder only off Mac and Windows, and only when
    	// nothing set it earlier.
    	installationFolder = folder + File.separatorChar;

    	// If the Documents folder hasn't been set, then use the installation folder
    	if (!GeneralUtils.isMacOSX() && !GeneralUtils.isWinNT() &&
    			documentsFolder.length() == 0)
    		setDocumentsFolder(installationFolder);    		
	}
    
    /**
     * Returns the installation folder which contains evrirex.jar
     *
     * @return The installation folder which contains evrirex.jar
     */
    public static String getInstallationFolder() {
    	return installationFolder;
	}
    
    /**
     * Sets the absolute installation folder which contains evrirex.jar
     *
     * @param folder The installation folder which contains evrirex.jar
     */
    private static void setAbsoluteInstallFolder(File folder) {
    	absoluteInstallFolder = folder;
	}
    
    /**
     * Returns the absolute installation folder which contains evrirex.jar
     *
     * @return The installation folder which contains evrirex.jar
     */
    public static File getAbsoluteInstallFolder() {
    	return absoluteInstallFolder;
	}
    
    /**
     * Returns the data folder which contains configuration data
     *
     * @return The data folder which contains configuration data
     */
    public static String getDataFolder() {
    	return dataFolder;
	}

    private static void setDataFolder(String folder) {
    	dataFolder = folder;
    	// The folder is created as soon as it is set. The mkdirs result is not checked.
    	new File(dataFolder).mkdirs();
	}

    /**
     * Returns the documents folder
     *
     * @param create Flag indicating if the folder should be created, if it does not already exist
     * @return The documents folder
     */
    public static String getDocumentsFolder(boolean create) {
    	if (create) {
    		File folder = new File(documentsFolder);
    		folder.mkdirs();
    	}
    	return documentsFolder;
	}
    
    private static void setDocumentsFolder(String folder) {
    	documentsFolder = folder;
	}
	    
    /**
     * Returns the results folder
     *
     * @return The results folder
     */
    public static String getResultsFolder() {
    	// An empty results folder means the documents folder is used. It is created on every call.
    	if (FileUtils.resultsFolder.length() == 0)
    		FileUtils.resultsFolder = FileUtils.getDocumentsFolder(false);
    	
		new File(FileUtils.resultsFolder).mkdirs();
		
		return resultsFolder;
	}

   /**
     * Set the '/' terminated results folder
     *
     * @param folder The '/' terminated results folder
     */
    public static void setResultsFolder(String folder) {
        // An empty value is kept empty, which selects the documents folder on the next get.
        if (folder.length() != 0)
            folder = folder + File.separatorChar;
        FileUtils.resultsFolder = folder;
    }


    /**
     * Returns the content type of a file. This is not a foolproof method as it is
     * based purely on the file name extension
     *
     * @param f The file
     * @return The content type of the file
     */
    public static String getContentType(File f) {
        return FileUtils.mimeMap.getContentType(f);
    }

    /**
     * Check installation folder if given on the command line
     *
     * @param args Command line options
     * @return true if a -path option was given
     */
    public static boolean checkInstallationFolder(String[] args) {
        boolean extension = false;
        
        for (int i = 0; i < args.length; i++) {
            // "-path" needs a following value. A path that is not a readable folder still returns
            // true but sets nothing, and the last valid one wins.
            if (args[i].equals("-path") && i + 1 < args.length) {
                String path = args[++i];
                File currentFolder = new File(path);
                if (currentFolder.exists() && currentFolder.isDirectory() && currentFolder.canRead()) {
                	setInstallationFolder(path);
                	setAbsoluteInstallFolder(currentFolder);
                }
                extension = true;
            }
        }
        
        // Without a valid -path, the current working directory is used, except on a Mac with
        // non-Apple Java.
        if (getAbsoluteInstallFolder() == null) {
        	// On OSX with non-Apple Java, find the folder from the java class path
            if (GeneralUtils.isMacOSX() && !GeneralUtils.isAppleJava()) {
            	setOracleOSXInstallFolder();
            	setAbsoluteInstallFolder(new File(getInstallationFolder()));
            }
            else
            	setAbsoluteInstallFolder(new File("."));
        }

        return extension;
    }

	private static void setOracleOSXInstallFolder() {
		String classPath = System.getProperty(JAVA_CLASS_PATH);
		String jarPath = ".";
		
		// The last class path entry containing evrirex.jar wins. The result is that jar's
		// folder plus "/../Resources/Java", with ".." removed by getCanonicalPath, or "." when no
		// entry matches.
		StringTokenizer st = new StringTokenizer(classPath, ":");
		while (st.hasMoreTokens()) {
			String cp = st.nextToken();
			if (cp.indexOf(EVRIREX_JAR) != -1) {
				jarPath = new File(cp).getAbsoluteFile().getParentFile().getAbsolutePath() + RESOURCES_JAVA;
			}
		}
		
		try {
			setInstallationFolder(new File(jarPath).getCanonicalPath());
		} catch (IOException e) {
			setInstallationFolder(new File(jarPath).getAbsolutePath());
		}
	}
	
	/**
	 * Skips a UTF-8 byte order mark (BOM) at the start of a stream, if it encounters one
	 * 
	 * @param is The stream
	 * @return The new reader to read from the stream, or null if the stream is empty
	 * @throws ValidationException If an unrecoverable error occurs
	 */
	public static Reader stripBOM(InputStream is) throws ValidationException {
		Reader reader = null;
		// A pushback capacity of 3 lets up to three partial BOM bytes be put back.
		PushbackInputStream pis = new PushbackInputStream(is, 3);
		
		try {
			int first;
			int second;
			int third;
			
			first = pis.read();
			// An empty stream is closed and null is returned.
			if (first == -1) {
				pis.close();
				return reader;
			}
			
			if (first != 0xEF) {
				pis.unread(first);
			}
			else {
				second = pis.read();
				if (second == -1) {
					pis.unread(first);
				}
				else {
					if (second != 0xBB)
						{
							// Bytes are unread in reverse order so the stream yields them in their
							// original order. For example, EF BB 41 is read back as EF BB 41.
							pis.unread(second); 
							pis.unread(first);
						}
					else {
						third = pis.read();
						if (third == -1) {
							pis.unread(second);
							pis.unread(first);
						}
						else {
							if (third != 0xBF)
								{
									pis.unread(third); 
									pis.unread(second);
									pis.unread(first);
								}
						}
					}
				}
			}
			// The reader always decodes as UTF-8, whether or not a BOM was found.
			reader = new InputStreamReader(pis, UTF8);
		}
		catch (IOException ioe) {
        	throw new ValidationException(ioe);
		}

		return reader;
	}

    /**
     * Return the string value of a url without the scheme.
     * For file urls the path is returned, with a leading drive prefix removed;
     * for other urls the part from '://' onwards is returned, with the host in lower case.
     * 
     * @param url The url to return the schemeless path
     * @return The schemeless url
     */
	public static String getSchemeless(String url) {
		String urlPath = url;
		if (url.startsWith(FILE)) {
			// Get the path, which strips off the scheme
			try {
				urlPath = new URL(url).getPath();
				} 
			catch (MalformedURLException e) {
			}
			
			// A ":/" at index 2 marks a drive prefix. For example, "/C:/dir/a.htm" becomes
			// "/dir/a.htm".
			int index = urlPath.indexOf(ONE_SLASH);
			if (index == 2)
				urlPath = urlPath.substring(index + 1);
		}
		else {
			int index = urlPath.indexOf(TWO_SLASHES);
			if (index != -1) {
				try {
					String linkHost = new URL(url).getHost();
					int hostIndex = url.indexOf(linkHost);
					if (hostIndex > 0) {
						String newLink = url.substring(0, hostIndex) + linkHost.toLowerCase(Locale.ENGLISH);
						hostIndex += linkHost.length();
						if (hostIndex < url.length())
							newLink += url.substring(hostIndex);
						url = newLink;
					}
				} catch (MalformedURLException e) {
				}
				urlPath = url.substring(index);
			}
		}
		return urlPath;
	}
	
	/**
	 * Decodes any escape codes in a url using UTF-8
	 * 
	 * @param theUrl The url to process
	 * @return The converted url
	 */
	public static String decodeURL(String theUrl) {
		try {
			// URLDecoder also turns '+' into a space. A malformed % escape throws
			// IllegalArgumentException, which is not caught here.
			theUrl = URLDecoder.decode(theUrl, UTF8);
		} catch (UnsupportedEncodingException e) {
		}
		return theUrl;
	}

	/**
	 * Converts file url to a valid path
	 * 
	 * @param theUrl The url to process
	 * @return The converted url
	 */
	public static String stripFileUrl(String theUrl) {
        if (theUrl.toLowerCase(Locale.ENGLISH).startsWith(FILE)) {
            theUrl = theUrl.substring(FILE.length());
            // Remove any leading slashes, but ensure there is one at the start unless there is a drive letter
            int i;                            
            for (i = 0; i < theUrl.length() - 1 && theUrl.charAt(i) == '/'; i++);                                            
            if (i > 0 && i != theUrl.length() - 1)                                                
            	theUrl = theUrl.substring(i);                                            
            // A ':' as the second character is taken as a drive letter, which needs no leading
            // slash.
            if (theUrl.charAt(1) != ':')                                                
            	theUrl = '/' + theUrl;
    	}
		return theUrl;
	}
}
