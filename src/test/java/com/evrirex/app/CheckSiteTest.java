package com.evrirex.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The update check against a local site that knows version 2.0 as the newest.
 */
class CheckSiteTest {

    private HttpServer server;
    private String site;

    @BeforeEach
    void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/check", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body = (query.startsWith("version=2.0&") ? "" : "2.0").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    @Test
    void newerVersionNoUpdateAndSiteError() throws IOException {
        assertEquals("2.0", CheckSite.checkVersion("ua", null, null, false, site + "/check?version=1.0&java=17"));
        assertEquals("", CheckSite.checkVersion("ua", null, null, false, site + "/check?version=2.0&java=17"));
        // no such page: the site answers with an error
        assertNull(CheckSite.checkVersion("ua", null, null, false, site + "/missing?version=1.0&java=17"));
    }

    @Test
    void unreachableSiteThrows() throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + port + "/check?version=1.0&java=17";
        assertThrows(IOException.class, () -> CheckSite.checkVersion("ua", null, null, false, closed));
    }
}
