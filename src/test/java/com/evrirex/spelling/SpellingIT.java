/*
 * Runs the command line program in a separate JVM through ValidatorRuns on sample pages copied
 * into a temporary folder, and checks the spelling problems in its reports. spellCheck() builds
 * the arguments and requires exit status 0; pageReport() then reads the page report and deletes
 * it, and the ENTRY and BAD_WORD patterns turn the report into a map from line number to the words
 * reported with E031. Deleting each report after it is read lets two runs in one test each see
 * only their own report. setUp requires a dics folder in the installation folder.
 */
package com.evrirex.spelling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.ValidatorRuns;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Spell checking through the command line program (paid edition, in its own JVM in the
 * installation folder), with the dictionaries of the installation folder.
 */
class SpellingIT {
    /**
     * Matches the start of each entry in the page report; group 1 is the line number.
     */
    private static final Pattern ENTRY = Pattern.compile("(\\d+) <span><a id=\"p\\d+\"></a>");
    /**
     * Matches a misspelt word in an error span, after an optional link tag; group 1 stops at the
     * next '<'.
     */
    private static final Pattern BAD_WORD = Pattern.compile("<span class='error'>(?:<a [^>]*>)?([^<]+)");

    @TempDir
    Path tmp;

    private Path results;
    private String output;
    /** Report of the last run's page */
    private String report;

    @BeforeEach
    void setUp() throws Exception {
        assertTrue(Files.isDirectory(ValidatorRuns.installDir().resolve("dics")), "no dictionaries in the installation folder");
        results = Files.createDirectories(tmp.resolve("results"));
        // The runs read the sample pages from the temporary folder, so all four are copied there
        // before each test.
        ValidatorRuns.copyResources("/com/evrirex/spelling/", tmp, "en.html", "fr.html", "british.html", "nl.html");
    }

    @Test
    void englishPageReportsItsMisspeltWordsOnTheirLines() throws Exception {
        Map<Integer,List<String>> problems = spellCheck("en.html");

        // Passing the program's output or the report as the assertion message shows it when the
        // comparison fails.
        assertEquals(Map.of(7, List.of("wrod"), 9, List.of("recieve"), 10, List.of("teh")), problems, output);
        assertTrue(report.contains("wrod</a></span><span class=\"em\"> (word,"), report);
        assertTrue(report.contains("recieve</a></span><span class=\"em\"> (receive"), report);
        // The data-word attribute holds the language and the word, with the colon encoded as %3A.
        assertTrue(report.contains("data-word=\"en%3Ateh\""), report);
    }

    @Test
    void frenchTextIsCheckedAgainstTheFrenchList() throws Exception {
        Map<Integer,List<String>> problems = spellCheck("fr.html");

        assertEquals(Map.of(7, List.of("tabel"), 9, List.of("rouje"), 10, List.of("fransais")), problems, output);
        assertTrue(report.contains("tabel</a></span><span class=\"em\"> (table"), report);
    }

    @Test
    void britishListIsUsedOnlyWhenAsked() throws Exception {
        assertEquals(Map.of(7, List.of("organisation", "colour")), spellCheck("british.html"), output);
        // The British spellings are reported unless -usebritish is given.
        assertEquals(Map.of(), spellCheck("british.html", "-usebritish"), output);
    }

    @Test
    void ownDictionaryWordsAreAccepted() throws Exception {
        // The run is given this word list with -owndics, and fuot is the only word reported.
        Path dic = Files.writeString(tmp.resolve("nl.dic"), "dit\nis\neen\nzin\nmet\nwoord\n");

        assertEquals(Map.of(8, List.of("fuot")), spellCheck("nl.html", "-owndics", dic.toString()), output);
    }

    @Test
    void savedBadWordsAreNotReportedAndAcceptedNextTime() throws Exception {
        Path corrections = Files.createDirectories(tmp.resolve("corrections"));

        // With -savebadwords nothing is reported, and the words go to en.dic in the corrections
        // folder.
        assertEquals(Map.of(), spellCheck("en.html", "-savebadwords", "-correctionsfolder", corrections.toString()), output);
        List<String> saved = Files.readAllLines(corrections.resolve("en.dic"), StandardCharsets.UTF_8);
        // The saved file begins with a byte-order mark and lists the words sorted, one per line,
        // so readAllLines leaves the mark on the first entry.
        assertEquals(List.of("\uFEFFrecieve", "teh", "wrod"), saved);
        // The next run reads the same corrections folder and accepts the saved words.
        assertEquals(Map.of(), spellCheck("en.html", "-correctionsfolder", corrections.toString()), output);
    }

    /**
     * Spell checks a page and reads its report.
     *
     * @return the misspelt words of each reported line
     */
    private Map<Integer,List<String>> spellCheck(String page, String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("-file", tmp.resolve(page).toString(), "-hideresults",
                "-resultsfolder", results.toString(), "-spellcheck"));
        // Extra options are appended after the fixed arguments.
        args.addAll(Arrays.asList(options));
        ValidatorRuns.Outcome run = ValidatorRuns.run(tmp, true, args);
        output = run.output();
        assertEquals(0, run.status(), output);
        report = pageReport();
        Map<Integer,List<String>> problems = new TreeMap<>();
        Matcher entries = ENTRY.matcher(report);
        // Records where each entry starts and adds the report length as an end marker, so entry i
        // spans from starts[i] to starts[i+1]. For example, entries at 100 and 400 in a report of
        // 900 characters give the spans 100 to 400 and 400 to 900.
        List<Integer> starts = new ArrayList<>();
        List<Integer> lines = new ArrayList<>();
        while (entries.find()) {
            starts.add(entries.start());
            lines.add(Integer.parseInt(entries.group(1)));
        }
        starts.add(report.length());
        for (int i = 0; i < lines.size(); i++) {
            String entry = report.substring(starts.get(i), starts.get(i + 1));
            // Only entries carrying E031 are spelling problems; lines whose entries lack it stay
            // out of the map.
            if (entry.contains(">E031 ")) {
                Matcher words = BAD_WORD.matcher(entry);
                List<String> found = new ArrayList<>();
                while (words.find()) {
                    found.add(words.group(1));
                }
                problems.put(lines.get(i), found);
            }
        }
        return problems;
    }

    private String pageReport() throws Exception {
        List<Path> pages = ValidatorRuns.pageReports(results, "page");
        // a page without problems has no report of its own
        assertTrue(pages.size() <= 1, pages.toString());
        // A missing report gives an empty string, which produces an empty map.
        if (pages.isEmpty()) {
            return "";
        }
        String pageReport = Files.readString(pages.get(0), StandardCharsets.UTF_8);
        Files.delete(pages.get(0)); // so the next run's report is the only one
        return pageReport;
    }
}
