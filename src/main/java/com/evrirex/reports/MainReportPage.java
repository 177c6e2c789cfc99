/*
 * Builds the top-level HTML results page for a validation run and writes it to a file. The
 * constructor records the start time and works out a relative link back to the output file; then,
 * for each page to list, a caller sets the page's details with setPageDetails and appends an entry
 * with reportPage. Both share the problemSummary, problemCount and subPage fields, so each
 * reportPage call must follow its own setPageDetails call. close then assembles the header, a
 * summary table, the option list and the collected page entries, and writes them out unless
 * results are suppressed. getReport reads that written file back as a string.
 */
package com.evrirex.reports;

import com.evrirex.exceptions.ValidationException;
import com.evrirex.options.Option;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.utils.BuildVersion;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.GeneralUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class MainReportPage {
	/**
	 * HEADER1 to HEADER2 each stop just inside an attribute value, and close appends them back to
	 * back, so each resource path ("images/...") is completed by the next constant.
	 */
	static final String HEADER1="<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en-GB\" lang=\"en-GB\">\n<head>\n\t<meta charset=\"UTF-8\" />\n\t<link rel=\"shortcut icon\" href=\"https://www.vendor.example/favicon.ico\" type=\"image/x-icon\" />\n\t<title>Sample Checker Results</title>\n\t<meta name=\"author\" content=\"Sample Checker\" />\n\t<script type=\"text/javascript\" src=\"";
	static final String HEADER1A="images/jquery.js\"></script>\n\t<script type=\"text/javascript\" src=\"";
	static final String HEADER1B="images/jquery-ui.min.js\"></script>\n\t<script type=\"text/javascript\" src=\"";
	static final String HEADER1C="images/tv.js\"></script>\n\t<link rel=\"stylesheet\" href=\"";
	static final String HEADER1D="images/jquery-ui.min.css\" />\n\t<link rel=\"stylesheet\" href=\"";
	static final String HEADER1E="images/jquery-ui.theme.min.css\" />\n\t<link rel=\"stylesheet\" href=\"";
	static final String HEADER2="images/mainstyle.css\" />\n</head>\n<!--[if lt IE 9 ]> <body class=\"ie\"> <![endif]-->\n<!--[if IE 9 ]> <body class=\"ie\"> <![endif]-->\n<!--[if (gt IE 9)|!(IE)]><!--> <body> <!--<![endif]-->\n<div id=\"alert\"></div>\n<div class=\"main\" id=\"top\"><div id=\"skip\"><a href=\"#content\">Skip navigation</a></div>\n<div class=\"pagehead\">\n<h1><a href=\"https://www.vendor.example/index.html\"><img src=\"";
	static final String HEADER3="images/tvheader2.gif\" alt=\"Sample Checker\"/></a>\n<br/>HTML5 / XHTML / WCAG / Section 508 / CSS / Links / Spelling</h1></div><div class=\"topnavbar\"><map id=\"navbar\" name=\"navbar\" title=\"Navigation Bar\"><p><a href=\"";
	/**
	 * HEADER4A and HEADER4B are used only when the code is not running from a jar, each preceded
	 * by TagReport.INSTALL_FOLDER; HEADER5 replaces both with an external help link.
	 */
	static final String HEADER4A="help/help.html\">Help</a> | <a href=\"";
	static final String HEADER4B="help/reference/index.html\">Reference</a> | <a href=\"https://www.vendor.example/index.html\">Website</a> | <a href=\"https://www.vendor.example/validator/FeedbackForm\">Feedback</a></p></map></div>";
	static final String HEADER5="https://www.vendor.example/support/extension.html\">Help</a> | <a href=\"https://www.vendor.example/index.html\">Website</a> | <a href=\"https://www.vendor.example/validator/FeedbackForm\">Feedback</a></p></map></div>";
	static final String FOOTER_1="<div class=\"footer\">\n<p class=\"footer\">Copyright 2005-2016 Sample Checker.\nAll rights reserved.</p>\n</div>\n";
	static final String FOOTER_2="</body>\n</html>";
	static final String PRO_TOOL="<p>Upgrade to <a href=\"https://www.vendor.example/tools/protool.html\">Sample Checker Pro</a> to validate an entire site in one go</p>\n";
	static final String VALIDATE_HTML="<p><span class=\"strong\">Note: Invalid HTML is an Accessibility failure, and no HTML validation was selected.</span></p>\n";
	/**
	 * One formatter is shared by every instance, so getSummary formats under a lock on it.
	 */
	private static final SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
	private static final String UP_LINK="<p><a href=\"#top\"><img src=\"images/up.gif\" alt=\"\"/> top</a></p>\n</div>\n</div>\n";
	private static final String CANCELLED="<p data-issues='-1'><span class=\"strong\">The validation was cancelled at this point</span></p>\n";
	private static final String END_ROW="</td></tr>";
	/**
	 * HOVER, SHOW, HIDE_1 and HIDE_2 form one radio group; close inserts CHECKED between two of
	 * them so that it lands inside the tag of the selected button.
	 */
	private static final String HOVER="<p>Display issue details:<input type=\"radio\" name=\"globalmi\" id=\"hover\" value=\"hover\"";
	private static final String SHOW="><label for=\"hover\">Hover</label><input type=\"radio\" name=\"globalmi\" id=\"show\" value=\"show\"";
	private static final String HIDE_1="><label for=\"show\">Show all</label><input type=\"radio\" name=\"globalmi\" id=\"hide\" value=\"hide\"";
	private static final String HIDE_2="><label for=\"hide\">Hide all</label>\n";
	private static final String CHECKED=" checked=\"checked\"";
	private static final String CLICK_ON_LINKS="<p>Click on the images or links below to view the results.<br/>For pages that validate you can <a href='https://www.vendor.example/support/logos.html'>display a logo.</a></p>\n";
	/**
	 * The sort-by constants work the same way. SORT_BY_REMAINDER also opens the results div that
	 * close later closes with END_DIV.
	 */
	private static final String SORT_BY_LINKS="<br/>Sort by:<input type=\"radio\" name=\"sortby\" id=\"srtlinks\" value=\"srtlinks\"";
	private static final String SORT_BY_PATH="><label for=\"srtlinks\">Links</label><input type=\"radio\" name=\"sortby\" id=\"srtpath\" value=\"srtpath\"";
	private static final String SORT_BY_MOST="><label for=\"srtpath\">Path</label><input type=\"radio\" name=\"sortby\" id=\"srtmost\" value=\"srtmost\"";
	private static final String SORT_BY_LEAST="><label for=\"srtmost\">Most Issues</label><input type=\"radio\" name=\"sortby\" id=\"srtleast\" value=\"srtleast\"";
	private static final String SORT_BY_REMAINDER="><label for=\"srtleast\">Least Issues</label></p>\n<div id=\"results\">\n";
	private static final String NO_PROBLEMS="<p><span class=\"success\"><img src=\"images/ln_validated.gif\" alt=\"Success: No problems found\"/></span></p><p>For websites that validate you can <a href='https://www.vendor.example/support/logos.html'>display an appropriate logo.</a></p>";
	private static final String SUMMARY_TITLE="<table title=\"Summary of results\"><tbody>";
	private static final String STARTING_PAGE_LINK="<a title=\"The starting page\" href=\"";
	private static final String END_TAG="\">";
	private static final String END_A_TAG="</a>";
	private static final String START_PAGE="\n<tr><td class=\"nowrapl\">Starting page:</td><td colspan=\"3\">";
	private static final String STARTED_AT="\n<tr><td class=\"nowrapl\">Started at:</td><td colspan=\"3\">";
	private static final String TIME_TAKEN="\n<tr><td class=\"nowrapl\">Time taken:</td><td class=\"rhs\">";
	private static final String VERSION="\n<tr><td class=\"nowrapl\">Validator Version:</td><td class=\"rhs\">v";
	private static final String PAGES_CHECKED="\n<tr><td class=\"nowrapl\">Total pages checked:</td><td class=\"rhs\">";
	private static final String LINKS_CHECKED="\n<tr><td class=\"nowrapl\">Total links checked:</td><td class=\"rhs\">";
	private static final String WORDS_CHECKED="\n<tr><td class=\"nowrapl\">Total words spell checked:</td><td class=\"rhs\">";
	private static final String PROBLEM_PAGES="\n<tr><td class=\"nowrapl\">Total pages with problems:</td><td class=\"rhs\">";
	private static final String ERRORS_FOUND="\n<tr><td class=\"nowrapl\"><input type=\"image\" class=\"collToggle ColError\" src=\"images/expand.gif\" alt=\"Show Errors Breakdown\"/> Total errors found:</td><td class=\"rhs\">";
	private static final String WARNINGS_FOUND="\n<tr><td class=\"nowrapl\"><input type=\"image\" class=\"collToggle ColWarn\" src=\"images/expand.gif\" alt=\"Show Warnings Breakdown\"/> Total warnings found:</td><td class=\"rhs\">";
	private static final String DTD_USED="\n<tr><td class=\"nowrapl\">HTML used for this page:</td><td class=\"rhs\">";
	private static final String END_TABLE="\n</tbody></table>\n</div>";
	private static final String OPTIONS="\n<h3><input type=\"image\" class=\"collToggle ColOptions\" src=\"images/contract.gif\" style=\"position:relative; top:+2px;\" alt=\"Hide Options Section\"/> Options</h3>\n<div class=\"collBlock ColOptions\">\n<ul>\n";
	private static final String LIST_ITEM_START="<li>";
	private static final String LIST_ITEM_END="</li>\n";
	private static final String LIST_END="</ul>\n";
	private static final String STRONG="'><span class=\"strong\">";
	private static final String BREAK_LINE="<br/>\n";
	private static final String A_TAG="<a title='validated page' href='";
	private static final String SLASH="/";
	private static final String END="'>";
	private static final String END_SPAN="</span></p>\n";
	private static final String SUMMARY="\n<a id=\"content\"></a><h2><input type=\"image\" class=\"collToggle summary\" src=\"images/contract.gif\" alt=\"Hide Summary Section\"/> Summary</h2>\n<div class=\"collBlock summary\">\n<h3><input type=\"image\" class=\"collToggle overview\" src=\"images/contract.gif\" style=\"position:relative; top:+2px;\" alt=\"Hide Overview Section\"/> Overview</h3>\n<div class=\"collBlock overview\">\n";
	private static final String RESULTS="\n<h2><input type=\"image\" class=\"collToggle results\" src=\"images/contract.gif\" alt=\"Hide Results Section\"/> Results</h2>\n<div class=\"collBlock results\">\n";
	private static final String END_DIV="</div>";
	private static final String COLLAPSIBLE_WARNS="<tr class=\"collBlock ColWarn\"><td class=\"nowrap\">";
	private static final String COLLAPSIBLE_ERRORS="<tr class=\"collBlock ColError\"><td class=\"nowrap\">";
	private static final String P="<p";
	private static final String ISSUE_COUNT=" data-issues='";

	/**
	 * Set in the constructor and read when close runs, so the reported duration covers
	 * construction through close.
	 */
	private long startTime;
	private String problemSummary;
	private int problemCount;
	private String folder;
	private String outputFile;
	/**
	 * Accumulates one paragraph per reportPage call; close appends it to the page unchanged.
	 */
	private StringBuilder pages=new StringBuilder();
	private String page;
	private String subPage;
	/**
	 * A link to the output file's bare name one folder up, built in the constructor.
	 */
	private String summaryPage;
	private boolean noHtmlValidation;
	/**
	 * Counts reportPage calls. Zero shows the no-problems message, and more than one adds the sort
	 * controls and the closing div.
	 */
	private int displayPageCount=0;
	
	/**
	 * Keeps only the text after the last separator, trying backslash before slash. For example,
	 * "C:\out\report.html" gives "../report.html", "out/r.html" gives "../r.html", and a bare
	 * "r.html" gives "../r.html".
	 */
	public MainReportPage(String newpage, String folder, String outputFile, Map<String,List<String>> options) {
		this.outputFile=outputFile;
		this.summaryPage="../";
		int index=outputFile.lastIndexOf('\\');
		//try forward slash
		if(index==-1) {
			index=outputFile.lastIndexOf('/');
			//use it all
			if(index==-1) {
				summaryPage+=outputFile;
			//after last slash
			} else {
				summaryPage+=outputFile.substring(index+1);
			}
		//after last backslash
		} else {
			summaryPage+=outputFile.substring(index+1);
		}
		this.folder=folder;
		this.page=newpage;
		// Only the presence of the keys matters, not their values. The HTML note is flagged only
		// when accessibility checking is on and HTML validation is off.
		boolean htmlValidation=options.get("-dtd")!=null;
		boolean waiValidation=options.get("-accessibility")!=null;
		if(waiValidation && !htmlValidation) {
			noHtmlValidation=true;
		}
		startTime=System.currentTimeMillis();
	}

	/**
	 * Assembles the whole page in memory and only then writes it. The summary is built here, so
	 * both the elapsed time and the encoding of the page field happen at close time. The details
	 * and sortBy values are matched against the parser's option arrays. If no entry matches, that
	 * control is left out entirely rather than shown with nothing checked.
	 */
	public void close(int linksTested, int pageCount, long totalErrors, long totalWarnings, List<String> optionStrings, Map<String,List<String>> options,
						boolean aborted, boolean jar, Option thisOption, String dtd, long problemPagesCount, long wordsTested, String spellPort, String details, String sortBy,
						Map<String, Map<String, Integer>> uniqueErrors, Map<String, Integer> errorTotals, Map<String, Map<String, Integer>> uniqueWarnings,
						Map<String, Integer> warningTotals) throws ValidationException {
		StringBuilder sb=new StringBuilder();
		// Make the header (help links depend on packaging)
		sb.append(HEADER1).append(HEADER1A).append(HEADER1B).append(HEADER1C);
		sb.append(HEADER1D).append(HEADER1E).append(HEADER2).append(HEADER3);
		if(jar) {
			sb.append(HEADER5);
		} else {
			sb.append(TagReport.INSTALL_FOLDER).append(HEADER4A).append(TagReport.INSTALL_FOLDER).append(HEADER4B);
		}
		//summary
		sb.append(SUMMARY);
		//the HTML used is only reported for the free version
		if(!thisOption.isFree()) {
			dtd=null;
		}
		//make the summary
		sb.append(getSummary(linksTested, pageCount, totalErrors, totalWarnings, optionStrings, options, dtd, problemPagesCount, wordsTested,
							uniqueErrors, errorTotals, uniqueWarnings, warningTotals));
		//back to the top
		sb.append(UP_LINK);
		//results
		sb.append(RESULTS);
		//upgrade to pro
		if(thisOption.isFree()) {
			sb.append(PRO_TOOL);
		}
		String detailsChoices="";
		// The issue-display controls matter only when there are issues. Index 0 checks Hover,
		// index 1 Show all and index 2 Hide all.
		if(totalErrors + totalWarnings > 0) {
			if(details.equals(CommandLineParser.getDetailsOptions()[0])) {
				detailsChoices+=HOVER+CHECKED+SHOW+HIDE_1+HIDE_2;
			} else {
				if(details.equals(CommandLineParser.getDetailsOptions()[1])) {
					detailsChoices+=HOVER+SHOW+CHECKED+HIDE_1+HIDE_2;
				} else {
					if(details.equals(CommandLineParser.getDetailsOptions()[2])) {
						detailsChoices+=HOVER+SHOW+HIDE_1+CHECKED+HIDE_2;
					}
				}
			}
		}
		String sortByChoices="";
		// Indexes 0 to 3 check Links, Path, Most Issues and Least Issues in turn.
		if(totalErrors + totalWarnings > 0) {
			if(sortBy.equals(CommandLineParser.getSortByOptions()[0])) {
				sortByChoices+=SORT_BY_LINKS+CHECKED+SORT_BY_PATH+SORT_BY_MOST+SORT_BY_LEAST+SORT_BY_REMAINDER;
			} else {
				if(sortBy.equals(CommandLineParser.getSortByOptions()[1])) {
					sortByChoices+=SORT_BY_LINKS+SORT_BY_PATH+CHECKED+SORT_BY_MOST+SORT_BY_LEAST+SORT_BY_REMAINDER;
				} else {
					if(sortBy.equals(CommandLineParser.getSortByOptions()[2])) {
						sortByChoices+=SORT_BY_LINKS+SORT_BY_PATH+SORT_BY_MOST+CHECKED+SORT_BY_LEAST+SORT_BY_REMAINDER;
					} else {
						if(sortBy.equals(CommandLineParser.getSortByOptions()[3])) {
							sortByChoices+=SORT_BY_LINKS+SORT_BY_PATH+SORT_BY_MOST+SORT_BY_LEAST+CHECKED+SORT_BY_REMAINDER;
						}
					}
				}
			}
		}
		// With no entries the page shows only the success message. With one entry, the sort
		// controls are skipped because there is nothing to reorder.
		sb.append((displayPageCount==0)?NO_PROBLEMS:CLICK_ON_LINKS+detailsChoices+((displayPageCount>1)?sortByChoices:"")+pages.toString()).append('\n');
		if(aborted) {
			sb.append(CANCELLED);
		}
		// Matches the results div opened by SORT_BY_REMAINDER, which is emitted only under the
		// same more-than-one-page condition.
		if(displayPageCount>1) {
			sb.append(END_DIV);
		}
		//back to the top
		sb.append(UP_LINK);
		//close it all off
		sb.append(FOOTER_1).append(FOOTER_2);

		//write it out
		if(!thisOption.isSuppressResults()) {
			PrintWriter pw=null;
			pw = FileUtils.getUTF8PrintWriter(outputFile);
			pw.print(sb.toString());
			pw.flush();
			pw.close();
			pw=null;
		}
	}
	
	/**
	 * Builds the summary table, the error and warning breakdowns, the option list and the optional
	 * HTML note. It reassigns the page field to its encoded form, so page holds escaped text after
	 * this call.
	 */
	private String getSummary(int linksTested, int pageCount, long totalErrors, long totalWarnings, List<String> optionsStrings,
			Map<String,List<String>> options, String dtd, long problemPagesCount, long wordsTested,
			Map<String, Map<String, Integer>> uniqueErrors, Map<String, Integer> errorTotals, Map<String, Map<String, Integer>> uniqueWarnings, Map<String, Integer> warningTotals) {
		StringBuilder sb=new StringBuilder();
		sb.append(SUMMARY_TITLE);
		String linkedPage;
		//encode stray ampersands and markup characters
		page = EntityEncoder.AMP_PATTERN.matcher(page).replaceAll("&amp;");
		page = encodeMarkupChars(page);
		//don't link upload pages
		if("Uploaded Page".equals(page)) {
			linkedPage=page;
		} else {
			linkedPage=STARTING_PAGE_LINK+page+END_TAG+page+END_A_TAG;
		}
		sb.append(START_PAGE).append(linkedPage).append(END_ROW);
		//start date/time
		sb.append(STARTED_AT);
		// SimpleDateFormat is not thread-safe and is shared by all instances
		synchronized(sdf) {
			sb.append(sdf.format(new Date(startTime)));
		}
		sb.append(END_ROW);
		sb.append(TIME_TAKEN).append(getDuration()).append(END_ROW);
		sb.append(VERSION).append(BuildVersion.getBuildVersion()).append(END_ROW);
		// Each count row appears only when its value is positive, so a run with no words spell
		// checked has no spelling row.
		if (pageCount>0) {
			sb.append(PAGES_CHECKED).append(pageCount).append(END_ROW);
		}
		if(linksTested>0) {
			sb.append(LINKS_CHECKED).append(linksTested).append(END_ROW);
		}
		if(wordsTested>0) {
			sb.append(WORDS_CHECKED).append(wordsTested).append(END_ROW);
		}
		if (problemPagesCount>0) {
			sb.append(PROBLEM_PAGES).append(problemPagesCount).append(END_ROW);
		}
		if (totalErrors>0) {
			sb.append(ERRORS_FOUND).append(totalErrors).append(END_ROW);
			StringBuilder errorsBreakdown=new StringBuilder();
			// Each category row shows its total and then one reference link per code, with the
			// code as the URL fragment after the category's reference path from
			// TagReport.reference. Categories whose total is zero or less are skipped.
			for(String error:uniqueErrors.keySet()) {
				if(errorTotals.get(error).intValue()>0) {
					errorsBreakdown.append(COLLAPSIBLE_ERRORS).append(error).append(" (");
					errorsBreakdown.append(errorTotals.get(error)).append("):</td><td class=\"rhs\">");
					Map<String, Integer> errorsPerError=uniqueErrors.get(error);
					String types=TagReport.reference.get(error);
					for(String key:errorsPerError.keySet()) {
						errorsBreakdown.append("<a href=\"").append(TagReport.REFERENCE_SITE).append(types).append('#').append(key);
						errorsBreakdown.append("\" target=\"ref\">").append(key);
						errorsBreakdown.append("</a>").append(" (").append(errorsPerError.get(key)).append("), ");
					}
					// Trims the ", " left after the last link in the row.
					errorsBreakdown.setLength(errorsBreakdown.length()-2);
					errorsBreakdown.append(END_ROW);
				}
			}
			sb.append(errorsBreakdown);
		}
		if (totalWarnings>0) {
			sb.append(WARNINGS_FOUND).append(totalWarnings).append(END_ROW);
			StringBuilder warningsBreakdown=new StringBuilder();
			for(String warning:uniqueWarnings.keySet()) {
				if(warningTotals.get(warning).intValue()>0) {
					warningsBreakdown.append(COLLAPSIBLE_WARNS).append(warning).append(" (");
					warningsBreakdown.append(warningTotals.get(warning)).append("):</td><td class=\"rhs\">");
					String types=TagReport.reference.get(warning);
					Map<String, Integer> warningsPerWarning=uniqueWarnings.get(warning);
					for(String key:warningsPerWarning.keySet()) {
						warningsBreakdown.append("<a href=\"").append(TagReport.REFERENCE_SITE).append(types).append('#').append(key);
						warningsBreakdown.append("\" target=\"ref\">").append(key);
						warningsBreakdown.append("</a>").append(" (").append(warningsPerWarning.get(key)).append("), ");
					}
					// Same trim as for errors, removing the final ", " after the last warning
					// link.
					warningsBreakdown.setLength(warningsBreakdown.length()-2);
					warningsBreakdown.append(END_ROW);
				}
			}
			sb.append(warningsBreakdown);
		}
		if(dtd!=null) {
			sb.append(DTD_USED).append(dtd).append(END_ROW);
		}
		sb.append(END_TABLE);
		//dropdown for options
		sb.append(OPTIONS);
		// Options are listed in the order of optionsStrings. Each value of a key becomes its own
		// list item, and keys with no entry in the map add nothing.
		for(String key:optionsStrings) {
			List<String> values=options.get(key);
			if(values!=null) {
				for(String value:values) {
					sb.append(LIST_ITEM_START).append(value).append(LIST_ITEM_END);
				}
			}
		}
		sb.append(LIST_END);
		if(isNoHtmlValidation()) {
			sb.append(VALIDATE_HTML);
		}
		return sb.toString();
	}

	/**
	 * Escapes the four characters that could end an attribute or open a tag. Because the text is
	 * used both inside href="..." and as link text, quotes need escaping as well as angle
	 * brackets.
	 */
	private static String encodeMarkupChars(String text) {
		return text.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Whole seconds until 120 seconds, then whole minutes by integer division. For example, 119 s
	 * gives "119 seconds" and 150 s gives "2 minutes".
	 */
	private String getDuration() {
		long duration = (System.currentTimeMillis() - startTime) / 1000;
		String taken = duration + " seconds";
		if (duration >= 120) {
			taken = duration / 60 + " minutes";
		}
		return taken;
	}
	
	/**
	 * Only stores values; nothing is output until reportPage is called, which reads these fields.
	 */
	public void setPageDetails(String newPage, String problems, int problemCount) {
		this.problemSummary=problems;
		this.problemCount=problemCount; 
		this.subPage=newPage;
	}
	
	/**
	 * With a location, the entry links to folder/location and carries the stored problem count as
	 * its data-issues value. Without one, it shows plain text with a count of 0. In both cases the
	 * stored summary text follows inside the same span.
	 */
	public void reportPage(String location) {
		displayPageCount++;
		if(location!=null) {
			pages.append(P).append(ISSUE_COUNT).append(problemCount).append(STRONG);
			pages.append(A_TAG).append(folder).append(SLASH).append(location).append(END);
			pages.append(subPage).append(END_A_TAG).append(BREAK_LINE);
		} else {
			pages.append(P).append(ISSUE_COUNT).append('0').append(STRONG);
			pages.append(subPage).append(BREAK_LINE);
		}
		pages.append(problemSummary).append(END_SPAN);
	}
	
	/**
	 * Reads the file written by close. It returns null if the file can't be opened or read, after
	 * logging the failure.
	 */
	public String getReport() {
		String report=null;
		BufferedReader br=null;
		try {
			File results=FileUtils.getFile(outputFile);
			br=FileUtils.getLocalUTF8Reader(results);
			// The array is sized from the file length in bytes, which bounds the number of chars a
			// UTF-8 reader can produce.
			char[] chars=new char[(int) results.length()];
			// the byte length can exceed the char count, so keep only what was read
			int total=0;
			int read;
			// The loop stops when the buffer is full or the reader reports no more data, so a
			// short read still keeps everything read so far.
			while(total<chars.length && (read=br.read(chars, total, chars.length-total))>0) {
				total+=read;
			}
			report=new String(chars, 0, total);
		} catch (Exception e) {
			GeneralUtils.LOGGER.log(Level.SEVERE, "Couldn't get main report", e);
		} finally {
			if(br != null) {
				try {
					br.close();
					br=null;
				} catch (IOException ioe) {
				}
			}
		}
		return report;
	}

	/**
	 * Returns the relative link computed in the constructor, for example "../report.html".
	 */
	public String getSummaryPage() {
		return summaryPage;
	}
	
	/**
	 * True only when accessibility checking was requested without HTML validation; the flag is
	 * fixed in the constructor.
	 */
	public boolean isNoHtmlValidation() {
		return this.noHtmlValidation;
	}
}
