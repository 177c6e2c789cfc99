package com.evrirex.parser;

import static com.evrirex.ValidatorRuns.assertProblem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.evrirex.ValidatorRuns;
import com.evrirex.sgml.SupportedDTDs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A DTD object made by the program's own DTDParser, as the build makes them (src/build/step-dtds.sh),
 * from the small DTD of the test data and put where SupportedDTDs keeps one of its choices: the
 * command line program given that choice checks the page against the small DTD.
 */
class SmallDTDIT {

    private static final String DTD = "HTML 4.01 Strict";
    private static final String PUBLIC_ID = "-//W3C//DTD HTML 4.01//EN";
    private static final String RESOURCES = "/com/evrirex/parser/";

    @TempDir
    Path tmp;

    @Test
    void reportShowsWhatTheSmallDTDDoesNotAllow() throws Exception {
        String path = SupportedDTDs.getDTD(DTD);
        Path install = install(path + ".object", parse(path, "Return"));
        ValidatorRuns.copyResources(RESOURCES, tmp, "small-dtd.html");
        Path results = Files.createDirectories(tmp.resolve("results"));

        ValidatorRuns.Outcome run;
        try {
            run = ValidatorRuns.run(install, tmp, true, List.of("-file", tmp.resolve("small-dtd.html").toString(),
                    "-hideresults", "-dtd", DTD, "-resultsfolder", results.toString()));
        } finally {
            unlink(install);
        }

        assertEquals(0, run.status(), run.output());
        String report = ValidatorRuns.pageReport(results, "", run.output());
        assertTrue(report.replaceAll("<[^>]*>", "").contains("Total errors found:3"), report);
        assertProblem(report, 9, "E609");  // p in li, which here holds only text and em
        assertProblem(report, 10, "E610"); // ul without the li that it requires
        assertProblem(report, 11, "E620"); // p has no lang attribute here
    }

    @Test
    void escapeInTheFolderDialogParsesNothing() throws Exception {
        assertFalse(Files.exists(parse(SupportedDTDs.getDTD(DTD), "Escape")));
    }

    /**
     * Makes the DTD object with DTDParser, as step-dtds.sh does: the small DTD at path in a folder
     * of its own, beside a catalog giving it the public id of the choice; DTDParser runs there in
     * its own JVM while xdotool presses the key (Enter, as the build does) in its dialogs.
     *
     * @return the object it wrote
     */
    private Path parse(String path, String key) throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no X display for DTDParser");
        assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(d -> Files.isExecutable(Path.of(d, "xdotool"))), "xdotool is missing");
        Path work = tmp.resolve("dtd");
        Path dtd = work.resolve(path);
        Files.createDirectories(dtd.getParent());
        ValidatorRuns.copyResources(RESOURCES, dtd.getParent(), "small.dtd");
        Files.move(dtd.resolveSibling("small.dtd"), dtd);
        Files.writeString(dtd.resolveSibling("Catalog.cat"), "PUBLIC \"" + PUBLIC_ID + "\" \"" + dtd.getFileName() + "\"\n");
        Path home = Files.createDirectories(tmp.resolve("home"));
        Process parser = ValidatorRuns.start(work, home, false, ValidatorRuns.classPath(DTDParser.class,
                org.apache.commons.codec.binary.Base64.class, javax.activation.MimetypesFileTypeMap.class),
                DTDParser.class, List.of());
        for (int i = 0; i < 120 && !parser.waitFor(1, TimeUnit.SECONDS); i++) {
            new ProcessBuilder("xdotool", "key", key).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        }
        parser.destroyForcibly();
        assertEquals(0, parser.waitFor(), Files.readString(home.resolve("output.txt"), StandardCharsets.UTF_8));
        return dtd.resolveSibling(dtd.getFileName() + ".object");
    }

    /**
     * @return an installation folder that is the real one (linked) but for dtds/, which holds only
     *         the object at path
     */
    private Path install(String path, Path object) throws Exception {
        Path install = Files.createDirectories(tmp.resolve("install"));
        try (Stream<Path> files = Files.list(ValidatorRuns.installDir())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.getFileName().toString().equals("dtds")) {
                    Files.createSymbolicLink(install.resolve(file.getFileName()), file);
                }
            }
        }
        Files.copy(object, Files.createDirectories(install.resolve(path).getParent()).resolve(object.getFileName()));
        return install;
    }

    /**
     * Removes the links of the installation folder before the temporary folder goes.
     */
    private static void unlink(Path install) throws Exception {
        try (Stream<Path> files = Files.list(install)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isSymbolicLink(file)) {
                    Files.delete(file);
                }
            }
        }
    }
}
