/*
 * Starts a local HTTP server whose only context requires Basic authentication for the realm site,
 * and fetches a page with a different TVAuthenticator set on each connection. A fresh
 * authenticator for each case shows which registrations lead to credentials being sent. A 401
 * means no accepted credentials reached the server, and a 200 means the registered user and
 * password did.
 */
package com.evrirex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Server credentials are given to the server they were registered for, and only to it.
 */
class TVAuthenticatorTest {

	private HttpServer server;
	private String page;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and page is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends the response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("site") {
			public boolean checkCredentials(String user, String password) {
				return user.equals("ann") && password.equals("secret");
			}
		});
		server.start();
		page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	/**
	 * The connection uses this authenticator only, not the default one, and is disconnected even
	 * when getResponseCode throws.
	 */
	private int status(TVAuthenticator authenticator) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setAuthenticator(authenticator);

		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	void answersOnlyForTheRegisteredServer() throws IOException {
		TVAuthenticator none = new TVAuthenticator();
		assertEquals(401, status(none));

		TVAuthenticator otherServer = new TVAuthenticator();
		// Credentials registered for another port on the same host are not given to this server.
		otherServer.addServerAuthentication("ann", "secret", "http://127.0.0.1:1/", null);
		assertEquals(401, status(otherServer));

		TVAuthenticator otherRealm = new TVAuthenticator();
		// A realm other than site also keeps the credentials back.
		otherRealm.addServerAuthentication("ann", "secret", page, "elsewhere");
		assertEquals(401, status(otherRealm));

		TVAuthenticator wrong = new TVAuthenticator();
		// A wrong password reaches the server, and the server refuses it.
		wrong.addServerAuthentication("ann", "guess", page, null);
		assertEquals(401, status(wrong));

		TVAuthenticator right = new TVAuthenticator();
		right.addServerAuthentication("ann", "secret", page, null);
		assertEquals(200, status(right));

		TVAuthenticator removed = new TVAuthenticator();
		removed.addServerAuthentication("ann", "secret", page, "site");
		// After a registration with null user and password for the same page, the earlier
		// credentials are no longer given.
		removed.addServerAuthentication(null, null, page, null);
		assertEquals(401, status(removed));
	}
}
