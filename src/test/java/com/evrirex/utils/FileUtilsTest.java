/*
 * Captures what FileUtils.main prints and checks the number of lines and three of them, each an
 * input URL and its normalised form joined by ==.
 */
package com.evrirex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * FileUtils.main: the normalised form of its sample URLs.
 */
class FileUtilsTest {

    @Test
    void mainPrintsTheNormalisedSampleUrls() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Sends System.out to a buffer; the finally block restores it even if main throws, so
        // later tests print normally.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            FileUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so the count does not depend on the platform's line
        // separator.
        String[] lines = bytes.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals(9, lines.length);
        assertEquals("HTTP:/==http:/", lines[2]);
        assertEquals("HTTP://www.TV.com/==http://www.tv.com/", lines[5]);
        // The scheme and host are lower-cased and the default port 80 is dropped, but the path
        // keeps its case.
        assertEquals("HTTP://www.TV.com:80/INDEX.HTM==http://www.tv.com/INDEX.HTM", lines[8]);
    }
}
