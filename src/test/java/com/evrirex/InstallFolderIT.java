package com.evrirex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.options.OptionFactory;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.utils.GeneralUtils;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A validation run in the assembled installation folder (install.dir) completes, and every local
 * file its report pages link to (styles, scripts, images, the help and reference pages, and what
 * those link to in turn) exists, with the anchors that the links name.
 */
class InstallFolderIT {

	private static final String PAGE = "<!DOCTYPE html>\n<html lang=\"en\">\n<head><title>Test page</title></head>\n<body>\n"
			+ "<p bogus=\"1\">A speling mistake &amp an image <img src=\"missing.png\"> and a <a href=\"missing.html\">link</a>.</p>\n"
			+ "</body>\n</html>\n";

	private static final Pattern REF = Pattern.compile("(?:href|src)\\s*=\\s*[\"']([^\"']*)[\"']|url\\(\\s*[\"']?([^\"')]+)");

	@Test
	void reportLinksOnlyToFilesThatExist(@TempDir Path home) throws Exception {
		Path install = ValidatorRuns.installDir();
		Files.createDirectories(home.resolve("Documents"));
		Path page = home.resolve("page.html");
		Files.writeString(page, PAGE);
		ValidatorRuns.Outcome run = ValidatorRuns.run(home, install.resolve("evrirex.jar") + File.pathSeparator
				+ ValidatorRuns.classPath(Run.class), Run.class, List.of("-file", page.toString(), "-dtd", "Auto-detect",
				"-accessibility", "A2", "-brokenlinks", "-spellcheck"));
		assertEquals(0, run.status(), run.output());

		Path results = home.resolve("Documents/totalvalidatortool");
		List<Path> reports;
		try (Stream<Path> files = Files.walk(results)) {
			reports = files.filter(f -> f.toString().endsWith(".html")).collect(Collectors.toList());
		}
		assertTrue(reports.size() >= 2, "summary and page report: " + reports);
		List<String> missing = new ArrayList<>();
		Set<Path> seen = crawl(reports, List.of(results.toAbsolutePath(), install), missing);
		assertEquals(List.of(), missing);
		assertTrue(seen.contains(install.resolve("help/help.html")), "the help page is linked");
		assertTrue(seen.stream().anyMatch(f -> f.startsWith(install.resolve("help/reference"))
				&& !f.endsWith("index.html")), "problem codes link to their reference pages");
	}

	/**
	 * Follows the local links of the HTML and CSS files below the roots, from the given files on;
	 * adds each link whose file or anchor is missing to missing. Returns the files read.
	 */
	private static Set<Path> crawl(List<Path> start, List<Path> roots, List<String> missing) throws Exception {
		Deque<Path> todo = new ArrayDeque<>(start);
		Set<Path> seen = new HashSet<>();
		while (!todo.isEmpty()) {
			Path file = todo.pop().toAbsolutePath().normalize();
			if (!seen.add(file)) {
				continue;
			}
			String text = Files.readString(file);
			if (file.toString().endsWith(".css")) {
				text = text.replaceAll("(?s)/\\*.*?\\*/", "");
			}
			Matcher m = REF.matcher(text);
			while (m.find()) {
				String ref = (m.group(1) != null ? m.group(1) : m.group(2)).replace("&amp;", "&").trim();
				URI uri = file.toUri().resolve(new URI(ref));
				if (!"file".equals(uri.getScheme())) {
					continue;
				}
				Path target = Path.of(new URI("file", uri.getSchemeSpecificPart(), null)).normalize();
				String anchor = uri.getFragment();
				if (!Files.isRegularFile(target)) {
					missing.add(file + " -> " + ref);
				} else if (anchor != null && !anchor.isEmpty() && !Pattern.compile("(id|name)=[\"']" + Pattern.quote(anchor)
						+ "[\"']").matcher(Files.readString(target)).find()) {
					missing.add(file + " -> " + ref + " (no anchor)");
				} else if (roots.stream().anyMatch(target::startsWith) && target.toString().matches(".*\\.(html|css)")) {
					todo.add(target);
				}
			}
		}
		return seen;
	}

	/** The validation, run as the desktop program runs it, in its own JVM in the installation folder. */
	public static class Run {
		public static void main(String[] args) throws Exception {
			GeneralUtils.basicSettings1(new String[0]);
			GeneralUtils.basicSettings2(false);
			CommandLineParser commandLine = new CommandLineParser(OptionFactory.getInstance());
			commandLine.processArgs(args);
			Validator validator = new Validator();
			validator.setCommandLineParser(commandLine);
			validator.validate();
			System.exit(0);
		}
	}
}
