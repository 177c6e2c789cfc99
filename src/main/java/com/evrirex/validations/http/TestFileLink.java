package com.evrirex.validations.http;

import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.Piece;
import com.evrirex.utils.FileUtils;
import com.evrirex.validations.problem.ValidationProblem;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

/**
 * Tests a file: link. The file must exist (E044), be a file rather than a folder (E046) and be
 * readable (E045); a link that is not a usable file URL is reported as invalid (P040). A query
 * after the path is ignored. The content type comes from the file's extension.
 */
public class TestFileLink extends TestLink {

	public TestFileLink(String link, Piece piece, String attribute, String urlOrigin, boolean dontFollow,
			ConcurrentMap<String, List<ValidationProblem>> linksTested, boolean reportBroken, CommandLineParser cl) {
		super(link, piece, attribute, urlOrigin, dontFollow, linksTested, reportBroken, cl);
	}

	public LinkResult call() {
		started();
		File file;

		try {
			int index = url.indexOf('?');
			file = new File(new URI(index == -1 ? url : url.substring(0, index)));
		} catch (Exception e) {
			recordProblem(ValidationProblem.INVALID_URL);
			return null;
		}

		try {
			if (!file.exists()) {
				recordProblem(new ValidationProblem(ValidationProblem.FILE_NOT_FOUND_TEXT + file.getPath(), ValidationProblem.FILE_NOT_FOUND));
				return null;
			}

			if (!file.isFile()) {
				recordProblem(ValidationProblem.NOT_FILE);
				return null;
			}

			if (!file.canRead()) {
				recordProblem(ValidationProblem.FILE_NOT_READABLE);
				return null;
			}
		} catch (SecurityException e) {
			recordProblem(ValidationProblem.FILE_NOT_READABLE);
			return null;
		}

		return new LinkResult(isFollowed(url, excluded(url)) ? url : null, FileUtils.getContentType(file));
	}

	/**
	 * The -includepath/-excludepath rules for a file link, as LinkValidation applies them to the
	 * links it tests: an include pattern wins over an exclude pattern.
	 */
	private boolean excluded(String link) {
		if (urlOrigin == null) {
			return false;
		}

		if (cl.isIgnoreCase()) {
			link = link.toLowerCase(Locale.ENGLISH);
		}

		link = FileUtils.getSchemeless(link);

		for (Pattern pattern : cl.getPatternsToInclude(urlOrigin)) {
			if (pattern.matcher(link).matches()) {
				return false;
			}
		}

		for (Pattern pattern : cl.getPatternsToExclude(urlOrigin)) {
			if (pattern.matcher(link).matches()) {
				return true;
			}
		}

		return false;
	}
}
