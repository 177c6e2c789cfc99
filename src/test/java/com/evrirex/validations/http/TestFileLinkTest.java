/*
 * Runs TestFileLink directly on files in a JUnit temporary folder and reads back the problem codes
 * stored under the link in linksTested. The helper enters the link with an empty list before the
 * call and keeps the returned LinkResult in a field. Tests use it to check whether a file is
 * followed and with what content type.
 */
package com.evrirex.validations.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.evrirex.options.PaidOption;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Tag;
import com.evrirex.validations.problem.ValidationProblem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File links: missing files, folders, unreadable files, and which files are followed.
 */
class TestFileLinkTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@TempDir
	Path site;

	private ConcurrentMap<String, List<ValidationProblem>> linksTested;
	/**
	 * Overwritten by every call; the missing-file case leaves it null.
	 */
	private LinkResult result;

	private List<String> test(File file, boolean dontFollow, String... args) throws Exception {
		CommandLineParser cl = new CommandLineParser(new PaidOption());
		cl.processArgs(args);
		String link = file.toURI().toString();
		linksTested = new ConcurrentHashMap<String, List<ValidationProblem>>();
		linksTested.put(link, new ArrayList<ValidationProblem>());
		Tag tag = new Tag("img src=\"x\"", 1, new EntityEncoder(), new HashSet<String>(), new HashSet<String>(), 0);
		// The folder's URI ends in "/", which is cut off so the origin has no trailing slash.
		String origin = site.toUri().toString();
		result = new TestFileLink(link, tag, "src", origin.substring(0, origin.length() - 1), dontFollow, linksTested, true, cl).call();
		return linksTested.get(link).stream().map(p -> p.getCoreProblem().getProblemNumber()).collect(Collectors.toList());
	}

	@Test
	void fileLinkErrors() throws Exception {
		// A missing file gets E044 and no result.
		assertEquals(List.of("E044"), test(site.resolve("missing.html").toFile(), false, "-brokenlinks"));
		assertNull(result);
		// A folder gets E046.
		assertEquals(List.of("E046"), test(Files.createDirectory(site.resolve("folder")).toFile(), false, "-brokenlinks"));

		File locked = Files.writeString(site.resolve("locked.html"), "<p>x</p>").toFile();
		locked.setReadable(false);
		// The owner may still be able to read the file, for example as root, so the test is
		// skipped rather than failed.
		assumeFalse(locked.canRead(), "files stay readable (running as root)");
		// An unreadable file gets E045.
		assertEquals(List.of("E045"), test(locked, false, "-brokenlinks"));
	}

	@Test
	void goodFilesBelowTheOriginAreFollowed() throws Exception {
		File page = Files.writeString(Files.createDirectory(site.resolve("docs")).resolve("page.html"), "<p>x</p>").toFile();

		assertEquals(List.of(), test(page, false, "-brokenlinks"));
		// A good file below the origin is followed at its own URI, with content type text/html.
		assertEquals(page.toURI().toString(), result.getLinkToFollow());
		assertEquals("text/html", result.getContentType());

		// With dontFollow the file is checked but not followed.
		test(page, true, "-brokenlinks");
		assertNull(result.getLinkToFollow());

		// An excluded folder stops the file from being followed.
		test(page, false, "-brokenlinks", "-excludepath", site.resolve("docs") + "/");
		assertNull(result.getLinkToFollow());
	}
}
