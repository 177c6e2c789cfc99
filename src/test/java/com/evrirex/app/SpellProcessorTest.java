/*
 * Serves a SpellProcessor on a free port through HttpHandler.serve, with the corrections folder
 * set to a temporary one. The test queries it in order: an add, a second add that differs only in
 * case and counts as present, a query for which of several words are saved, and an unknown
 * parameter that gets 404. Every answer must carry Access-Control-Allow-Origin set to *.
 */
package com.evrirex.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evrirex.options.Editions;
import com.evrirex.options.OptionFactory;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.utils.HttpHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The spell port as EvriRex starts it: the report's add-word link and the saved-words query.
 */
class SpellProcessorTest {

    @TempDir
    Path corrections;

    @Test
    void addWordTwiceThenAskWhichAreSaved() throws Exception {
        // the spell port is the paid edition's
        Editions.usePaid();
        CommandLineParser cl = new CommandLineParser(OptionFactory.getInstance());
        // Sets the edition back to free once the parser exists, so the paid edition does not carry
        // over into later code in this JVM.
        Editions.useFree();
        cl.processArgs(new String[] {"-correctionsfolder", corrections.toString()});
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpHandler.serve(port, new SpellProcessor(cl));
        String base = "http://127.0.0.1:" + port + "/";

        // the link as the report writes it: the word is encoded
        assertEquals("Word successfully added to your dictionary", get(base + "?word=en%3AColour", 200));
        assertEquals("Word already in dictionary", get(base + "?word=en%3Acolour", 200));
        // Words are space-separated; only those already saved come back, still encoded, so
        // flavour, never added, is absent.
        assertEquals("en%3Acolour", get(base + "?saved=en%3Acolour%20en%3Aflavour", 200));
        get(base + "?other=1", 404);
    }

    private static String get(String url, int status) throws IOException, InterruptedException {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode());
        // Checked on every answer, the 404 included.
        assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        return response.body();
    }
}
