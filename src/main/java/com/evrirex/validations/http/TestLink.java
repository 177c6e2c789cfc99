package com.evrirex.validations.http;

import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.Piece;
import com.evrirex.validations.problem.ValidationProblem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;

/**
 * The test of one link found in a piece of a page. A test records each problem it finds on the
 * piece (against the link's attribute when there is one) and in linksTested under the link and
 * under every address the link redirected to, so pieces elsewhere that use one of those links get
 * the same problems. It returns the link to follow as a page, or null.
 * <p>
 * A link is followed when it is not a check-only link and either remote links are followed, or it
 * is not excluded and lies below the origin, or (unless only links below the origin are followed)
 * on the origin's host.
 */
public abstract class TestLink implements Callable<LinkResult> {

	protected final String url;
	protected final Piece piece;
	protected final String attribute;
	protected final String urlOrigin;
	private final boolean dontFollow;
	protected final CommandLineParser cl;
	private final ConcurrentMap<String, List<ValidationProblem>> linksTested;
	private final boolean reportBroken;

	/**
	 * The link, then each address it redirected to.
	 */
	private final List<String> chain = new ArrayList<String>();
	private volatile long startTime;
	/**
	 * Set once the test has been given up (timed out); nothing is recorded after that.
	 */
	private boolean closed;

	protected TestLink(String url, Piece piece, String attribute, String urlOrigin, boolean dontFollow,
			ConcurrentMap<String, List<ValidationProblem>> linksTested, boolean reportBroken, CommandLineParser cl) {
		this.url = url;
		this.piece = piece;
		this.attribute = attribute;
		this.urlOrigin = urlOrigin;
		this.dontFollow = dontFollow;
		this.linksTested = linksTested;
		this.reportBroken = reportBroken;
		this.cl = cl;
		chain.add(url);
	}

	/**
	 * The time the test started, 0 while it waits to start.
	 */
	public long getStartTime() {
		return startTime;
	}

	protected void started() {
		startTime = System.currentTimeMillis();
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Records a connection failure (P041) such as a time-out, and ends the recording of this test.
	 */
	public void setConnectionError(String message) {
		recordProblem(new ValidationProblem(ValidationProblem.CONNECTION_FAILURE_TEXT + message, ValidationProblem.CONNECTION_FAILURE));

		synchronized (this) {
			closed = true;
		}
	}

	/**
	 * Records the problem on the piece and under every link of the chain, when broken links are
	 * reported.
	 */
	protected synchronized void recordProblem(ValidationProblem problem) {
		if (closed || !reportBroken) {
			return;
		}

		if (attribute != null) {
			piece.setProblemValue(problem, attribute);
		} else {
			piece.setProblem(problem);
		}

		for (String link : chain) {
			List<ValidationProblem> problems = linksTested.get(link);

			if (problems != null) {
				synchronized (problems) {
					problems.add(problem);
				}
			}
		}
	}

	protected synchronized void addToChain(String link) {
		chain.add(link);
	}

	protected synchronized boolean inChain(String link) {
		return chain.contains(link);
	}

	/**
	 * Whether the link, once tested, is to be followed as a page (see the class comment).
	 */
	protected boolean isFollowed(String link, boolean excluded) {
		return !dontFollow && (cl.isFollowRemoteLinks() || !excluded && (subPath(link, urlOrigin, cl.isIgnoreCase())
				|| !cl.isFollowBelow() && sameHost(link, urlOrigin)));
	}

	/**
	 * True when both links are on the same host and port (a scheme's default port counts as no
	 * port, so http://h and https://h match), or both are file links. Hosts are compared ignoring
	 * case.
	 */
	public static boolean sameHost(String link1, String link2) {
		if (link1 == null || link2 == null) {
			return false;
		}

		try {
			URL url1 = new URL(link1);
			URL url2 = new URL(link2);
			boolean file1 = url1.getProtocol().equalsIgnoreCase("file");
			boolean file2 = url2.getProtocol().equalsIgnoreCase("file");

			if (file1 || file2) {
				return file1 && file2;
			}

			return url1.getHost().equalsIgnoreCase(url2.getHost()) && port(url1) == port(url2);
		} catch (MalformedURLException e) {
			return false;
		}
	}

	private static int port(URL url) {
		return url.getPort() == url.getDefaultPort() ? -1 : url.getPort();
	}

	/**
	 * True when the link is the origin or lies below it: same host (see sameHost) and a path
	 * equal to the origin's or starting with the origin's followed by '/'. The query is ignored.
	 * Paths are compared ignoring case when ignoreCase is set. For example, with the origin
	 * http://h/docs, http://h/docs/a/b.html is below it but http://h/docsold/a.html is not.
	 */
	public static boolean subPath(String link, String urlOrigin, boolean ignoreCase) {
		if (link == null || urlOrigin == null || !sameHost(link, urlOrigin)) {
			return false;
		}

		try {
			String path = new URL(link).getPath();
			String originPath = new URL(urlOrigin).getPath();

			if (originPath.endsWith("/")) {
				originPath = originPath.substring(0, originPath.length() - 1);
			}

			if (ignoreCase) {
				path = path.toLowerCase(Locale.ENGLISH);
				originPath = originPath.toLowerCase(Locale.ENGLISH);
			}

			return path.equals(originPath) || path.startsWith(originPath + "/");
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
