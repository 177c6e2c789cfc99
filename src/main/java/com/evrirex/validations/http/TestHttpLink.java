package com.evrirex.validations.http;

import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.Piece;
import com.evrirex.utils.FileUtils;
import com.evrirex.validations.LinkValidation;
import com.evrirex.validations.problem.ValidationProblem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static com.evrirex.utils.GeneralUtils.LOGGER;

/**
 * Tests a link by asking its server for it, with the run's link method: HEAD, GET, or by default
 * HEAD and then GET when the HEAD request fails or gets an error status. Each request has the
 * run's time-out for connecting and for reading; with a pause, the test waits that long before
 * starting.
 * <p>
 * Redirects are followed by hand, at most MAX_REDIRECTS of them (P047 past that). A page that
 * redirects to itself may do so twice (e.g. to set a cookie), P051 the third time. Each new
 * address goes through LinkValidation.testLink as a redirected link, which checks it (bad
 * characters 43, unsupported protocols) and claims it for this test; an address that another
 * test has already claimed ends this one, and LinkValidation gives the piece that test's
 * problems. With -reportredirects each redirect is reported as a warning with its status code.
 * <p>
 * An error status (400 and above) is reported as an error with its status code; the page is still
 * followed with -validateerrors. A failed connection is P041, an invalid address P040, and a
 * protocol Java does not know W048.
 */
public class TestHttpLink extends TestLink {

	private static final int MAX_REDIRECTS = 7;
	private static final int MAX_SELF_REDIRECTS = 2;
	private static final String HEAD = "HEAD";
	private static final String GET = "GET";
	private static final String REDIRECTED_TO = ", redirected to: ";
	private static final String TIMED_OUT = "Timed out";
	private static final String UNKNOWN_HOST = "Unknown host ";

	private final LinkValidation linkValidation;
	private final String referer;
	private final long pause;

	/**
	 * The answer to one request.
	 */
	private static class Response {
		private final int status;
		private final String message;
		private final String contentType;
		private final String location;

		private Response(int status, String message, String contentType, String location) {
			this.status = status;
			this.message = message;
			this.contentType = contentType;
			this.location = location;
		}
	}

	public TestHttpLink(LinkValidation linkValidation, String link, String referer, Piece piece, String attribute,
			String urlOrigin, boolean dontFollow, ConcurrentMap<String, List<ValidationProblem>> linksTested,
			CommandLineParser cl, long pause) {
		super(link, piece, attribute, urlOrigin, dontFollow, linksTested, cl.isBrokenLinks(), cl);
		this.linkValidation = linkValidation;
		this.referer = referer;
		this.pause = pause;
	}

	public LinkResult call() {
		if (pause > 0) {
			try {
				Thread.sleep(pause);
			} catch (InterruptedException e) {
				return null;
			}
		}

		started();
		String current = url;
		int redirects = 0;
		int selfRedirects = 0;

		while (!Thread.currentThread().isInterrupted()) {
			Response response;

			try {
				response = request(current);
			} catch (MalformedURLException e) {
				String message = e.getMessage();
				recordProblem(message != null && message.startsWith("unknown protocol")
						? ValidationProblem.UNSUPPORTED_PROTOCOL : ValidationProblem.INVALID_URL);
				return null;
			} catch (IllegalArgumentException e) {
				recordProblem(ValidationProblem.INVALID_URL);
				return null;
			} catch (SocketTimeoutException e) {
				setConnectionError(TIMED_OUT);
				return null;
			} catch (UnknownHostException e) {
				setConnectionError(UNKNOWN_HOST + e.getMessage());
				return null;
			} catch (IOException e) {
				LOGGER.log(Level.FINE, "Link test failed: " + current, e);
				setConnectionError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
				return null;
			}

			int status = response.status;
			String message = response.message != null ? response.message : String.valueOf(status);

			if (status >= 300 && status < 400 && status != HttpURLConnection.HTTP_NOT_MODIFIED && response.location != null) {
				if (++redirects > MAX_REDIRECTS) {
					recordProblem(ValidationProblem.TOO_MANY_REDIRECTS);
					return null;
				}

				String location = absolute(response.location, current);

				if (current.equals(location)) {
					if (++selfRedirects > MAX_SELF_REDIRECTS) {
						recordProblem(ValidationProblem.REDIRECTS_TO_ITSELF);
						return null;
					}

					continue;
				}

				if (cl.isReportRedirects()) {
					recordProblem(ValidationProblem.newLinkWarning(status,
							ValidationProblem.LINK_MESSAGE + message + REDIRECTED_TO + (location != null ? location : response.location)));
				}

				// a loop between addresses already tested here ends at the redirect limit
				if (location == null || !inChain(location)) {
					location = linkValidation.testLink(response.location, piece, null, attribute, true, current, 0);

					if (location == null) {
						return null;
					}

					addToChain(location);
				}

				LOGGER.fine("Link " + current + " redirects to " + location);
				current = location;
				continue;
			}

			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				recordProblem(ValidationProblem.newLinkError(status, ValidationProblem.LINK_MESSAGE + message));

				if (!cl.isValidateErrors()) {
					return null;
				}
			} else if (status >= 300) {
				// a redirect without a location, or multiple choices: to be checked by hand
				recordProblem(ValidationProblem.newLinkWarning(status, ValidationProblem.LINK_MESSAGE + message));
				return null;
			}

			return new LinkResult(isFollowed(current, linkValidation.excludedFolders(current)) ? current : null, response.contentType);
		}

		return null;
	}

	/**
	 * The redirect location resolved against the address that gave it, normalised and without its
	 * fragment, as the links of linksTested are; null when it cannot be resolved.
	 */
	private static String absolute(String location, String base) {
		try {
			String link = FileUtils.normaliseUrl(new URL(new URL(base), location).toString());
			int index = link.indexOf('#');

			if (index != -1) {
				link = link.substring(0, index);
			}

			URL url = new URL(link);

			if ("/".equals(url.getPath()) && link.endsWith("/")) {
				link = link.substring(0, link.length() - 1);
			}

			return link;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Asks for the link with the run's link method.
	 */
	private Response request(String link) throws IOException {
		URL theUrl = new URL(link);
		String method = cl.getLinkMethod();

		if (CommandLineParser.DEFAULT_LINK_METHOD_TEXT.equals(method)) {
			try {
				Response response = send(theUrl, HEAD);

				if (response.status < HttpURLConnection.HTTP_BAD_REQUEST) {
					return response;
				}
			} catch (IOException e) {
				LOGGER.fine("HEAD failed for " + link + ", trying GET: " + e);
			}

			return send(theUrl, GET);
		}

		return send(theUrl, HEAD.equals(method) ? HEAD : GET);
	}

	private Response send(URL theUrl, String method) throws IOException {
		URLConnection connection = theUrl.openConnection();
		int timeOut = cl.getTimeOut();
		connection.setConnectTimeout(timeOut);
		connection.setReadTimeout(timeOut);

		if (!(connection instanceof HttpURLConnection)) {
			// another protocol Java knows (e.g. ftp): the link works if it can be read
			connection.getInputStream().close();
			return new Response(HttpURLConnection.HTTP_OK, null, connection.getContentType(), null);
		}

		HttpURLConnection http = (HttpURLConnection) connection;

		try {
			if (cl.getKeyStore() != null && http instanceof HttpsURLConnection) {
				((HttpsURLConnection) http).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
			}

			http.setInstanceFollowRedirects(false);
			http.setRequestMethod(method);
			String userAgent = cl.getUserAgent();
			http.setRequestProperty(FileUtils.USER_AGENT, userAgent != null ? userAgent : CommandLineParser.DEFAULT_UA_DETAILS);
			http.setRequestProperty(FileUtils.ACCEPT, FileUtils.ACCEPT_STRING);

			if (referer != null) {
				http.setRequestProperty(FileUtils.REFERER, referer);
			}

			int status = http.getResponseCode();

			if (status == -1) {
				throw new IOException("Invalid HTTP response");
			}

			return new Response(status, http.getResponseMessage(), http.getContentType(), http.getHeaderField(FileUtils.LOCATION));
		} finally {
			http.disconnect();
		}
	}
}
