/*
 * Generates the static HTML reference pages that list every problem code with its texts. main
 * reads the static problem constants of ValidationProblem and also builds link problems for bad
 * characters and for HTTP statuses 300 to 599. Each problem goes through add, which uses pagesOf
 * to choose its pages and files it in the shared sorted map pages. Link problems whose text equals
 * LINK_DEFAULT are collected in otherStatuses instead. Only after all problems are collected does
 * main write one file per PAGES entry and then the index, each through write.
 */
import com.evrirex.validations.problem.CoreProblem;
import com.evrirex.validations.problem.CssError;
import com.evrirex.validations.problem.CssWarning;
import com.evrirex.validations.problem.HtmlError;
import com.evrirex.validations.problem.HtmlWarning;
import com.evrirex.validations.problem.LinkError;
import com.evrirex.validations.problem.LinkWarning;
import com.evrirex.validations.problem.ParsingError;
import com.evrirex.validations.problem.ParsingWarning;
import com.evrirex.validations.problem.Section508Problem;
import com.evrirex.validations.problem.SpellingError;
import com.evrirex.validations.problem.ValidationProblem;
import com.evrirex.validations.problem.wai.WaiA2Error;
import com.evrirex.validations.problem.wai.WaiA2Warning;
import com.evrirex.validations.problem.wai.WaiAA2Error;
import com.evrirex.validations.problem.wai.WaiAA2Warning;
import com.evrirex.validations.problem.wai.WaiAAA2Error;
import com.evrirex.validations.problem.wai.WaiAAA2Warning;
import com.evrirex.validations.problem.wai.WaiAAAError;
import com.evrirex.validations.problem.wai.WaiAAAWarning;
import com.evrirex.validations.problem.wai.WaiAAError;
import com.evrirex.validations.problem.wai.WaiAAWarning;
import com.evrirex.validations.problem.wai.WaiAError;
import com.evrirex.validations.problem.wai.WaiAWarning;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Build step: writes the reference pages (help/reference/index.html and the eight pages that the
 * reports link each problem code to, as TagReport builds the links: page.html#CODE) from the
 * problems that ValidationProblem declares or builds for links. Run by step-resources.sh:
 * java -cp evrirex.jar ReferencePages.java FOLDER
 */
public class ReferencePages {

	/** File name and title of each page, in the index's order. */
	private static final String[][] PAGES = {{"parsing", "Parsing"}, {"xhtml", "HTML"}, {"css", "CSS"},
		{"section508", "Section 508"}, {"wai1", "WCAG 1.0"}, {"wai2", "WCAG 2.0"}, {"spelling", "Spelling"},
		{"links", "Links"}};

	/** The problem classes in the order TagReport tests them, with the page each one's codes link to. */
	private static final Object[][] TYPES = {{ParsingError.class, "parsing"}, {SpellingError.class, "spelling"},
		{CssError.class, "css"}, {LinkError.class, "links"}, {HtmlError.class, "xhtml"}, {WaiAError.class, "wai1"},
		{WaiA2Error.class, "wai2"}, {WaiAAError.class, "wai1"}, {WaiAA2Error.class, "wai2"}, {WaiAAAError.class, "wai1"},
		{WaiAAA2Error.class, "wai2"}, {ParsingWarning.class, "parsing"}, {CssWarning.class, "css"},
		{LinkWarning.class, "links"}, {HtmlWarning.class, "xhtml"}, {WaiAWarning.class, "wai1"},
		{WaiAAWarning.class, "wai1"}, {WaiAAAWarning.class, "wai1"}, {WaiA2Warning.class, "wai2"},
		{WaiAA2Warning.class, "wai2"}, {WaiAAA2Warning.class, "wai2"}};

	/**
	 * Each entry closes the span's class value and opens its text, so the span reads
	 * class="warning">Warning. The entry is picked by the position of the code's first letter in
	 * "EPW": for example, "W12" gives index 2.
	 */
	private static final String[] LEVELS = {"problem\">Error", "possible\">Possible error (check by hand)", "warning\">Warning"};

	/** The text a link problem has when its number has none of its own. */
	private static final String LINK_DEFAULT = ValidationProblem.newLinkError(599, "").getCoreProblem().getLongMessage();

	/**
	 * Sorts by letter, then by the numeric value of the rest, so E9 comes before E10; plain string
	 * order would put E10 first. parseInt needs digits after the letter, and add admits only codes
	 * matching [EPW] and digits.
	 */
	private static final Comparator<String> BY_CODE = Comparator.comparing((String code) -> code.charAt(0))
		.thenComparing(code -> Integer.parseInt(code.substring(1)));

	/** Page, code, then each text of that code with the short messages shown with it. */
	private static final Map<String, Map<String, Map<String, Set<String>>>> pages = new TreeMap<>();

	/** Codes of HTTP statuses with no text of their own. */
	private static final Set<String> otherStatuses = new TreeSet<>(BY_CODE);

	public static void main(String[] args) throws Exception {
		// Only static fields are read, so get(null) needs no instance, and setAccessible lets
		// private constants be read too. A ValidationProblem brings a short message to show with
		// its core problem; a bare CoreProblem has none.
		for (Field field : ValidationProblem.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				Object value = field.get(null);
				if (value instanceof ValidationProblem) {
					add(((ValidationProblem) value).getCoreProblem(), ((ValidationProblem) value).getShortMessage());
				} else if (value instanceof CoreProblem) {
					add((CoreProblem) value, null);
				}
			}
		}
		// Link problems made at run time: bad characters in a link, and HTTP status codes.
		add(ValidationProblem.newLinkError(ValidationProblem.BAD_CHAR_NUM, "").getCoreProblem(), null);
		add(ValidationProblem.newLinkError(ValidationProblem.BAD_REDIRECTED_CHAR_NUM, "").getCoreProblem(), null);
		// Both the error and the warning built for each status are tried. A status whose long text
		// is the shared default is not given a section of its own; it is only listed by code under
		// "Other HTTP status codes".
		for (int status = 300; status < 600; status++) {
			for (ValidationProblem problem : new ValidationProblem[] {ValidationProblem.newLinkError(status, ""),
					ValidationProblem.newLinkWarning(status, "")}) {
				if (LINK_DEFAULT.equals(problem.getCoreProblem().getLongMessage())) {
					otherStatuses.add(problem.getCoreProblem().getProblemNumber());
				} else {
					add(problem.getCoreProblem(), null);
				}
			}
		}
		// args[0] is the output folder; mkdirs creates any missing parent folders.
		File folder = new File(args[0]);
		folder.mkdirs();
		StringBuilder index = new StringBuilder("<p>Each problem the reports show has a code: E for an error, P for a possible"
			+ " error to check by hand, W for a warning. The codes of each kind of check:</p>\n<ul>\n");
		for (String[] page : PAGES) {
			index.append("<li><a href=\"").append(page[0]).append(".html\">").append(page[1]).append("</a></li>\n");
			StringBuilder body = new StringBuilder();
			// getOrDefault covers a page with no codes. Codes come out in BY_CODE order, and the
			// texts of each code come out in the order they were first added.
			for (Map.Entry<String, Map<String, Set<String>>> entry : pages.getOrDefault(page[0], Map.of()).entrySet()) {
				String code = entry.getKey();
				body.append("<h3 id=\"").append(code).append("\">").append(code).append(" <span class=\"")
					.append(LEVELS["EPW".indexOf(code.charAt(0))]).append("</span></h3>\n");
				// A code with several distinct texts gets one heading and, for each text, its bold
				// short messages followed by that text.
				for (Map.Entry<String, Set<String>> text : entry.getValue().entrySet()) {
					for (String shortMessage : text.getValue()) {
						body.append("<p class=\"strong\">").append(shortMessage).append("</p>\n");
					}
					body.append("<p>").append(text.getKey()).append("</p>\n");
				}
			}
			// Each listed status gets an element with its code as id, so a report link to
			// links.html#CODE still lands on it. All these statuses share the default text shown
			// once after the list.
			if (page[0].equals("links")) {
				body.append("<h3>Other HTTP status codes</h3>\n<p>");
				for (String code : otherStatuses) {
					body.append("<span id=\"").append(code).append("\">").append(code).append("</span> ");
				}
				body.append("</p>\n<p>").append(LINK_DEFAULT).append("</p>\n");
			}
			write(folder, page[0], page[1] + " problems", body.toString());
		}
		write(folder, "index", "Reference", index.append("</ul>\n").toString());
	}

	private static void add(CoreProblem problem, String shortMessage) {
		String code = problem.getProblemNumber();
		// Codes are filtered here, which keeps LEVELS lookups and the BY_CODE parse within range.
		if (!code.matches("[EPW]\\d+")) {
			return; // the EXXX placeholders are never reported
		}
		for (String page : pagesOf(problem)) {
			// A problem with no long text is filed under the empty string; pagesOf sends such
			// problems to the links page.
			Set<String> shortMessages = pages.computeIfAbsent(page, p -> new TreeMap<>(BY_CODE))
				.computeIfAbsent(code, c -> new LinkedHashMap<>())
				.computeIfAbsent(problem.hasLongMessage() ? problem.getLongMessage() : "", t -> new LinkedHashSet<>());
			// A null or empty short message still records the text, but adds no bold line. The set
			// drops repeated short messages.
			if (shortMessage != null && !shortMessage.isEmpty()) {
				shortMessages.add(shortMessage);
			}
		}
	}

	/** The pages TagReport links the problem's code to (WCAG 1.0 ones of Section 508 also go to section508 with -508). */
	private static List<String> pagesOf(CoreProblem problem) {
		List<String> found = new ArrayList<>();
		if (!problem.hasLongMessage()) {
			found.add("links");
			return found;
		}
		// TYPES is scanned in order and the first class the problem belongs to wins, so the order
		// of TYPES decides the page. If no class matches, the list stays empty and add files the
		// problem nowhere.
		for (Object[] type : TYPES) {
			if (((Class<?>) type[0]).isInstance(problem)) {
				found.add((String) type[1]);
				if (type[1].equals("wai1") && problem instanceof Section508Problem) {
					found.add("section508");
				}
				break;
			}
		}
		return found;
	}

	private static void write(File folder, String name, String title, String body) throws Exception {
		// The index links up to the help page; every other page links back to the index.
		String back = name.equals("index") ? "<a href=\"../help.html\">Help</a>" : "<a href=\"index.html\">Reference</a>";
		String html = "<!DOCTYPE html>\n<html lang=\"en-GB\">\n<head>\n\t<meta charset=\"UTF-8\" />\n\t<title>EvriRex: " + title
			+ "</title>\n\t<link rel=\"stylesheet\" href=\"../../images/mainstyle.css\" />\n</head>\n<body>\n<div class=\"main\">\n"
			+ "<div class=\"topnavbar\"><p>" + back + "</p></div>\n<h1>" + title + "</h1>\n" + body + "</div>\n</body>\n</html>\n";
		// Files.write creates the file or truncates an existing one, so each run replaces the
		// pages written before.
		Files.write(new File(folder, name + ".html").toPath(), html.getBytes(StandardCharsets.UTF_8));
	}
}
