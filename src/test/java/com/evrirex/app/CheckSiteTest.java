package com.evrirex.app;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/**
 * The update check against a local site that has no such page.
 */
class CheckSiteTest {

    @Test
    void siteErrorGivesNull() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        try {
            // no such page: the site answers with an error
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            assertNull(CheckSite.checkVersion("ua", null, null, false, site + "/missing?version=1.0&java=17"));
        } finally {
            server.stop(0);
        }
    }
}
