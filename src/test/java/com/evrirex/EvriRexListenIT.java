package com.evrirex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Listen mode of the desktop program, started with -listen in its own JVM in the installation
 * folder (needs a display, e.g. xvfb-run), answering the browser extension's requests.
 */
class EvriRexListenIT {

    @TempDir
    Path tmp;

    /**
     * Set by start(); tearDown reads it to kill the program, which is still running when the test
     * ends.
     */
    private Process process;
    /**
     * Set by the test and stopped in tearDown, so its port is released even when an assertion
     * fails.
     */
    private HttpServer server;

    @AfterEach
    void tearDown() {
        if (process != null) {
            // Needed because stopping listen mode leaves the JVM alive, as the last assertion of
            // the test checks.
            process.destroyForcibly();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void validatesPagesThenStopsListening() throws Exception {
        byte[] page;
        // The same bytes are served over HTTP and later written to a file for the src case, so
        // both runs validate identical content.
        try (InputStream is = getClass().getResourceAsStream("/com/evrirex/validator/page.html")) {
            page = is.readAllBytes();
        }
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system pick a free port; the real one is read back from getAddress()
        // below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/page.html", exchange -> {
            // Counts the downloads, telling a fetched page apart from one read from src.
            fetches.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String pageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";

        // The program's port is only known after start(), so the request URLs are built
        // afterwards.
        int port = start();
        // The report lands here because start() sets user.home to tmp/home and creates its
        // Documents folder.
        Path report = tmp.resolve("home/Documents/totalvalidatortool/EvriRex.html");
        String base = "http://127.0.0.1:" + port + "/?url=" + URLEncoder.encode(pageUrl, StandardCharsets.UTF_8);

        // a page the program fetches itself
        assertEquals("next=End:" + pageUrl, get(base));
        // Exactly one download proves the program fetched the page itself.
        assertEquals(1, fetches.get());
        assertTrue(Files.readString(report).contains(pageUrl));

        // a page whose source the browser hands over
        Files.delete(report);
        Path source = tmp.resolve("source.html");
        Files.write(source, page);
        assertEquals("next=End:" + pageUrl, get(base + "&type=text%2Fhtml&src="
                + URLEncoder.encode(source.toString(), StandardCharsets.UTF_8)));
        // The count is still 1, so this time the program read the page from the src file and did
        // not fetch it.
        assertEquals(1, fetches.get());
        assertTrue(Files.readString(report).contains(pageUrl));

        // only 127.0.0.1 is answered
        try (Socket s = new Socket(InetAddress.getByName("::1"), port)) {
            s.getOutputStream().write(("GET /?url=" + URLEncoder.encode(pageUrl, StandardCharsets.UTF_8) + " HTTP/1.1\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            int read;
            try {
                // A closed connection or a reset both mean the program refused to answer on ::1.
                read = s.getInputStream().read();
            } catch (SocketException reset) {
                read = -1;
            }
            assertEquals(-1, read);
        } catch (SocketException e) {
            // no IPv6 loopback here
        }

        // as Exit listen mode sends it: no line end, no headers
        try (Socket s = new Socket("127.0.0.1", port)) {
            // Sent with no CRLF, so the program must take the request without line end or headers;
            // shutdownOutput marks its end.
            s.getOutputStream().write("GET /?url=StopListening HTTP/1.1".getBytes(StandardCharsets.ISO_8859_1));
            s.shutdownOutput();
            assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 200"));
        }
        // The port can take a moment to close after the reply; this polls for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (listening(port) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
        // Stopping listen mode closes the port but does not end the program.
        assertTrue(process.isAlive());
    }

    /**
     * Starts the program in listen mode on a free port, with no update check and no splash screen.
     *
     * @return the port
     */
    private int start() throws Exception {
        String installDir = System.getProperty("install.dir");
        assertTrue(installDir != null && new File(installDir).isDirectory(), "no installation folder: " + installDir);
        int port;
        // The free port is found by binding port 0, then released so the program can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path data = Files.createDirectories(tmp.resolve("home/.totalvalidatortool"));
        Files.createDirectories(tmp.resolve("home/Documents"));
        // Updates=false and SplashScreen=false keep the run from going online or showing a window.
        Files.writeString(data.resolve("common.props"), "Updates=false\nSplashScreen=false\n");
        Files.writeString(data.resolve("workspace.tv.props"), "Port=" + port + "\n");
        // The same java runs the jar with the working folder set to the installation folder, so
        // the relative evrirex.jar resolves there.
        process = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + tmp.resolve("home"), "-jar", "evrirex.jar", "-listen"))
                .directory(new File(installDir)).redirectErrorStream(true)
                .redirectOutput(tmp.resolve("output.txt").toFile()).start();
        // The program gets up to 60 seconds to start; the loop fails early if the process dies.
        long end = System.currentTimeMillis() + 60000;
        while (!listening(port)) {
            assertTrue(process.isAlive() && System.currentTimeMillis() < end, "not listening");
            Thread.sleep(200);
        }
        return port;
    }

    /**
     * The port counts as listening when a plain TCP connect succeeds; any IOException counts as
     * not listening.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String get(String url) throws IOException, InterruptedException {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(120)).build(), HttpResponse.BodyHandlers.ofString());
        // The body is the failure message, so a refusal shows its text.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }
}
