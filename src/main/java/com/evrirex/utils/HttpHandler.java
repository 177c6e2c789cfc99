package com.evrirex.utils;

import com.evrirex.Cancellor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * Reads one HTTP request from a local connection, hands it to an HttpProcessor and writes the
 * processor's answer back as an HTTP response.
 */
public class HttpHandler {

    private static final int READ_TIMEOUT = 20000;
    private static final String LOCALHOST = "127.0.0.1";

    private final Socket socket;
    private final HttpProcessor processor;
    private final int port;
    private final Cancellor owner;

    /**
     * @param socket    the accepted connection
     * @param processor answers the request
     * @param port      the port the connection was accepted on
     * @param owner     the listener; once it is cancelled, requests are refused
     */
    public HttpHandler(Socket socket, HttpProcessor processor, int port, Cancellor owner) {
        this.socket = socket;
        this.processor = processor;
        this.port = port;
        this.owner = owner;
    }

    /**
     * Handle the request. The request line may end without a line break or headers, as the
     * request that stops listen mode does.
     *
     * @throws IOException the request could not be read or processed
     */
    public void run() throws IOException {
        socket.setSoTimeout(READ_TIMEOUT);
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        GeneralUtils.LOGGER.fine("Request on port " + port + ": " + requestLine);
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH), line.substring(colon + 1).trim());
            }
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length < 2 || !"GET".equals(parts[0])) {
            respond(400, "Bad Request", "Only GET requests are understood");
        } else if (owner != null && owner.isCancelled()) {
            respond(503, "Service Unavailable", "Not listening");
        } else {
            int query = parts[1].indexOf('?');
            Map<String, List<String>> params;
            try {
                params = getParams(query < 0 ? "" : parts[1].substring(query + 1));
            } catch (IllegalArgumentException e) {
                respond(400, "Bad Request", "Badly encoded request");
                return;
            }
            String answer = processor.process(params, headers);
            if (answer == null) {
                respond(404, "Not Found", "Unknown request");
            } else {
                respond(200, "OK", answer);
            }
        }
    }

    /**
     * Serve the requests that reach a port of this machine's loopback address, one at a time,
     * from a daemon thread.
     *
     * @param port      the port to listen on
     * @param processor answers each request
     */
    public static void serve(final int port, final HttpProcessor processor) {
        final ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName(LOCALHOST));
        } catch (IOException e) {
            GeneralUtils.LOGGER.log(Level.SEVERE, "Failed listening on port " + port, e);
            return;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        new HttpHandler(socket, processor, port, null).run();
                    } catch (IOException e) {
                        GeneralUtils.LOGGER.log(Level.INFO, "Failed handling request on port " + port, e);
                    }
                }
            }
        }, "port " + port);
        t.setDaemon(true);
        t.start();
    }

    private void respond(int status, String reason, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n";
        try {
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the caller may have gone already, as the request that stops listen mode does
            GeneralUtils.LOGGER.log(Level.FINE, "Failed writing response", e);
        }
    }

    /**
     * @return the next line without its line break, or null at the end of the stream
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
            c = in.read();
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, List<String>> getParams(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }
}
