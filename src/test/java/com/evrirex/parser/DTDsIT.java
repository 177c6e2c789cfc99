package com.evrirex.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.ValidatorRuns;
import com.evrirex.sgml.SupportedDTDs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The DTD objects the build made with DTDParser, in the installation folder: each choice of
 * SupportedDTDs loads, and pages are checked against the DTD their DOCTYPE names.
 */
class DTDsIT {

    @TempDir
    Path tmp;

    @Test
    void everySupportedDTDHasItsObject() throws Exception {
        for (String path : SupportedDTDs.dtdOptions) {
            if (path.isEmpty()) {
                continue;
            }
            File object = ValidatorRuns.installDir().resolve(path + ".object").toFile();
            assertTrue(object.isFile(), "missing " + object);
            DTDParser parser;
            try (InputStream is = new BufferedInputStream(new FileInputStream(object))) {
                parser = DTDParser.getParser(is, path);
            }
            if (path.startsWith("dtds/doctype/")) {
                continue;
            }
            // the doc type of its catalog names the DTD's own folder
            String docType = parser.getOrigDocType();
            assertNotNull(docType, path);
            String named = SupportedDTDs.getDTDFromDocType(docType);
            assertEquals(path.substring(0, path.lastIndexOf('/')), named.substring(0, named.lastIndexOf('/')), path);
            assertTrue(parser.getElements().containsKey("html") && parser.getElements().get("html").getAttr() != null, path);
        }
    }

    @ParameterizedTest
    @CsvSource({"html5.html, HTML 5.1, 10, font, 11, colour",
            "xhtml1-strict.html, XHTML 1.0 Strict, 9, center, 10, colour",
            "html401-loose.html, HTML 4.01 Transitional, 8, mark, 9, colour",
            "html32.html, HTML 3.2, 8, span, 9, class"})
    void autoDetectChecksThePageAgainstItsDoctype(String page, String dtd, int elementLine, String element,
            int attributeLine, String attribute) throws Exception {
        String report = validate(page, "Auto-detect");

        assertTrue(report.contains("HTML used for this page: " + dtd), report);
        assertTrue(reports(report, elementLine, "E600", "&lt; " + element + " &gt;"), report);
        assertTrue(reports(report, attributeLine, "E620", "'" + attribute + "'"), report);
        assertEquals(3, problems(report), report);
    }

    @Test
    void bestFitPicksADTDForAPageWithoutDoctype() throws Exception {
        String report = validate("no-doctype.html", "Best-fit");

        assertTrue(report.contains("HTML used for this page: HTML 5.1"), report);
        assertTrue(reports(report, 6, "E600", "&lt; blink &gt;"), report);
    }

    /**
     * Validates a page of the test resources with the command line program of the paid edition,
     * in its own JVM in the installation folder.
     *
     * @return the text of the page's report, without its tags
     */
    private String validate(String page, String dtd) throws Exception {
        ValidatorRuns.copyResources("/com/evrirex/parser/", tmp, page);
        Path results = Files.createDirectories(tmp.resolve("results"));
        ValidatorRuns.Outcome run = ValidatorRuns.run(tmp, true, List.of("-file", tmp.resolve(page).toString(),
                "-hideresults", "-dtd", dtd, "-resultsfolder", results.toString()));
        assertEquals(0, run.status(), run.output());
        return ValidatorRuns.pageReport(results, "", run.output()).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    /**
     * @return whether a problem with that code is reported on that line and mentions the text
     */
    private static boolean reports(String report, int line, String code, String text) {
        return Arrays.stream(report.split("(?= \\d+ [EWP]\\d{3} )"))
                .anyMatch(p -> p.startsWith(" " + line + " " + code + " ") && p.contains(text));
    }

    /**
     * @return the number of problems the report marks in the page
     */
    private static long problems(String report) {
        return Arrays.stream(report.split("(?= \\d+ [EWP]\\d{3} )")).filter(p -> p.matches(" \\d+ [EWP]\\d{3} .*"))
                .count();
    }
}
