package com.evrirex.parser;

import com.evrirex.exceptions.ValidationException;
import com.evrirex.sgml.Attribute;
import com.evrirex.sgml.Element;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Tag;
import com.evrirex.utils.DirSelector;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.validations.problem.ValidationProblem;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Parses DTDs into a map of Elements.
 */
public class DTDParser implements Serializable {

	private static String workspace = GeneralUtils.isWinNT() ? ""
			: "/media/veracrypt1/workspace/Validator/";

	/**
	 * Fixed, so stored .object files must be regenerated whenever the serialized fields change
	 * incompatibly.
	 */
	static final long serialVersionUID = -1L;

	/**
	 * Serialized with the parser, so EntityEncoder must itself be Serializable.
	 */
	private EntityEncoder encoder;

	private boolean xml = true;
	private Map<String, String> entities = new HashMap<String, String>();;
	private Map<String, Element> elements = new HashMap<String, Element>();;
	private String docType;

	/**
	 * Static, so it is never serialized with a parser.
	 */
	private static Map<String, DTDParser> DTDCache = new HashMap<String, DTDParser>();

	private String dtdName;
	private boolean bestFit = false;

	private static final String DOCTYPE = "doctype.dtd";
	private static final String BESTFIT = "bestfit.dtd";
	private static final String PHTML5 = "phtml5.dtd";
	private static final String AT_LINE = " at line ";
	private static final char TAG_START = '<';
	private static final char TAG_END = '>';
	private static final String PUBLIC = "PUBLIC";
	private static final String QUOTE = "\"";
	private static final String CATALOG = "Catalog.cat";
	private static final String SLASH = "/";
	private static final String NULL_STRING = "";

	/**
	 * Constructor
	 */
	public DTDParser() {
		this.encoder = new EntityEncoder();
	}

	/*
	 * Main entry point for parsing the DTDs
	 */
	public static void main(String[] args) {

		GeneralUtils.setupLogging();

		// Runs on the Swing event thread. Exits with 1 after an error dialog, or 0 after success.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				try {

					parseDTDs();

				} catch (Exception e) {

					e.printStackTrace();

					// display a message
					JOptionPane.showMessageDialog(new Frame(),
							e.getMessage() != null ? e.getMessage()
									: "Error - No Message",
							"Parsing Error", JOptionPane.ERROR_MESSAGE);

					System.exit(1);
				}

				// display a message
				JOptionPane.showMessageDialog(new Frame(),
						"DTD Parsing Finished", "Total Validator",
						JOptionPane.INFORMATION_MESSAGE);

				System.exit(0);
			}
		});
	}

	/*
	 * Parses all the DTDs
	 */
	private static void parseDTDs() throws Exception {

		// set the look and feel
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		DirSelector ds = new DirSelector(null, "Select a folder to parse",
				workspace + "source/templates/dtds");
		String dir = ds.getDirectory();

		if (dir != null) {
			File folder = new File(dir);

			if (folder.isDirectory()) {
				parseFolder(folder);
			}
		}
	}

	/*
	 * Parse a documents folder
	 */
	private static void parseFolder(File folder) throws Exception {

		// get list of files in folder
		File[] files = folder.listFiles();

		// loop through files
		for (File file : files) {

			if (file.isDirectory()) {
				// folder

				parseFolder(file);

			} else if (file.getName().endsWith(".dtd")) {
				// dtd file

				DTDParser parser = new DTDParser();
				// getType must run first. It sets dtdName, used by serialise, and returns the
				// folder used to resolve referenced files.
				String directory = parser.getType(file);

				parser.parseFile(new FileInputStream(file), directory);

				// serialise
				if (parser != null) {
					serialise(parser, directory);
				}
			}
		}
	}

	/*
	 * Stores the parser as a serialised object
	 */
	private static void serialise(DTDParser parser, String directory)
			throws Exception {

		// Written as <directory>/<dtdName>.object for deserialise to read back.
		try (ObjectOutputStream oos = new ObjectOutputStream(
				new FileOutputStream(directory + '/' + parser.dtdName
						+ ".object"))) {

			oos.writeObject(parser);
			oos.flush();
		}
	}

	/*
	 * Creates the parser or reads it from the serialised stream
	 */
	private static DTDParser deserialise(InputStream dtd, String dtdName)
			throws ValidationException {

		DTDParser parser = null;

		// These names build a fresh parser with default entities and no elements, and the stream
		// is not read.
		if (dtdName.indexOf(DOCTYPE) != -1) {
			// using doctype.dtd

			parser = new DTDParser();
			parser.encoder.populateDefault();
		} else if (dtdName.indexOf(BESTFIT) != -1) {
			// using bestfit.dtd

			parser = new DTDParser();
			parser.encoder.populateDefault();
			parser.setBestFit(true);
		} else {

			// Any other name must supply a serialized DTDParser. Any failure is rethrown as
			// ValidationException.
			try (ObjectInputStream ois = new ObjectInputStream(dtd)) {
				parser = (DTDParser) ois.readObject();
			} catch (Exception e) {

				e.printStackTrace();
				throw new ValidationException(e.getMessage());
			}
		}

		return parser;
	}

	/*
	 * Parses an input stream
	 */
	private void parseFile(InputStream source, String directory)
			throws Exception {

		PushbackInputStream src = null;
		if (source instanceof BufferedInputStream) {
			// Capacity 4 matches the most characters ever pushed back at once, in the "<!---" case
			// below.
			src = new PushbackInputStream(source, 4);
		} else {
			src = new PushbackInputStream(new BufferedInputStream(source), 4);
		}

		int i = -1;
		int currentLine = 1;
		boolean withinTag = false;
		boolean inComment = false;
		boolean inSpecial = false;
		boolean inDTDComment = false;

		StringBuilder newTag = new StringBuilder();
		StringBuilder data = new StringBuilder();
		char[] buffer = new char[4];

		try {

			while ((i = src.read()) != -1) {

				char c = (char) i;

				// add to history
				if (inComment || inSpecial || inDTDComment) {

					buffer[3] = buffer[2];
					buffer[2] = buffer[1];
					buffer[1] = buffer[0];
					buffer[0] = c;
				}

				// increment line count
				if (c == '\n') {
					currentLine++;
				}

				// test for dtd comment
				if (inDTDComment) {

					// check for end
					if (buffer[2] == '-' && buffer[1] == '-') {

						inDTDComment = false;
					} else {

						// inside comment
						continue;
					}
				}

				// check for close tag
				if (c == TAG_END) {

					// test for end of comment
					if (inComment) {

						// check for end of comment
						if (buffer[3] != '-' && buffer[2] == '-'
								&& buffer[1] == '-') {

							// end of comment
							inComment = false;
							continue;
						}

						continue;
					} else if (inSpecial) {

						// check for end
						if (buffer[2] == ']' && buffer[1] == ']') {
							// end of special section

							inSpecial = false;
							data = new StringBuilder();
							continue;
						}
					}

					// test for close without open
					if (!withinTag) {
						throw new ValidationException(
								(data.length() == 0 ? ValidationProblem.EXTRA_END_ERROR
										.getShortMessage()
										: ValidationProblem.MISSING_START_ERROR
												.getShortMessage())
										+ AT_LINE + currentLine);
					}

					withinTag = false;

					// parse new tag
					parseNewTag(newTag.toString(),
							inSpecial ? data.toString() : null, directory);

					// reset tag
					newTag = new StringBuilder();

					// clear data
					if (!inSpecial) {
						data = new StringBuilder();
					}

					continue;
				}

				// test if comment
				if (inComment || inDTDComment) {
					// inside a comment
					continue;
				}

				// test for new tag
				if (c == TAG_START) {

					// test for open without close
					if (withinTag) {
						throw new ValidationException(
								(newTag.length() == 0 ? ValidationProblem.EXTRA_START_ERROR
										.getShortMessage()
										: ValidationProblem.MISSING_END_ERROR
												.getShortMessage())
										+ AT_LINE + currentLine);
					}

					// clear data
					if (!inSpecial && data.length() > 0) {
						data = new StringBuilder();
					}

					char first = (char) src.read();
					// test for special sections eg. <!ENTITY
					if (first != -1 && first == '!') {

						// check for comment or special section
						char second = (char) src.read();
						// test for special section
						if (second != -1 && second == '[') {
							// special section

							inSpecial = true;

							// History is reset so dashes or brackets from an earlier section
							// cannot end this one at once.
							buffer[0] = buffer[1] = buffer[2] = buffer[3] = (char) -1;

							continue;
						} else if (second != -1 && second == '-') {
							// first dash

							char third = (char) src.read();
							if (third != -1 && third == '-') {
								// second dash

								char fourth = (char) src.read();
								// check for (!---)
								if (fourth == -1 || fourth == '-') {
									// invalid comment

									// push back
									src.unread(fourth);
									src.unread(third);
									src.unread(second);
									src.unread(first);

									// assume start tag
									withinTag = true;
									continue;
								}

								// new comment
								inComment = true;

								// clear buffer
								buffer[0] = buffer[1] = buffer[2] = buffer[3] = (char) -1;

								continue;
							} else {
								// not a comment not a DTC

								// push back
								src.unread(third);
								src.unread(second);
								src.unread(first);

								// assume start tag
								withinTag = true;
								continue;
							}
						} else {
							// not a comment not a DTC

							// push back
							src.unread(second);
							src.unread(first);

							// assume start tag
							withinTag = true;
							continue;
						}
					} else {

						// push back
						src.unread(first);

						// start of new tag
						withinTag = true;
					}
				} else if (withinTag) {

					// check for DTD comment
					if (c == '-') {

						// check for second dash
						char first = (char) src.read();
						// A single '-' inside a tag is tag text. Only "--" opens a DTD comment.
						if (first == -1 || first != '-') {
							// not a comment

							// push back
							src.unread(first);

							// direct add to tag
							newTag.append(c);
							continue;
						}

						inDTDComment = true;

						// clear buffer
						buffer[0] = buffer[1] = buffer[2] = buffer[3] = (char) -1;
						continue;
					}

					// tag
					newTag.append(c);
				} else {
					// add data
					data.append(c);
				}
			}

			// test for open without close
			if (withinTag) {
				throw new ValidationException((newTag.length() == 0 ? ValidationProblem.EXTRA_START_ERROR
						.getShortMessage()
						: ValidationProblem.MISSING_END_ERROR
								.getShortMessage()) + AT_LINE + currentLine);
			}

		} finally {
			// close
			if (src != null) {
				src.close();
			}
			source.close();
		}

		// add !doctype as EMPTY
		Element element = new Element("!doctype", xml ? "EMPTY" : "- O EMPTY");
		elements.put("!doctype", element);

		// add #pcdata as EMPTY
		element = new Element("#pcdata", xml ? "EMPTY" : "- O EMPTY");
		elements.put("#pcdata", element);
	}

	/*
	 * Caters for new tag
	 */
	private void parseNewTag(String text, String data, String directory)
			throws Exception {

		// trim
		text = Tag.trimWhitespace(text);

		// test for DTD conditional sections
		if (data != null) {

			// The first "%name;" in the section header is resolved. If there is no ';', the name
			// ends at the next space. Unless it expands to "include" (ignoring case and
			// surrounding space), the declaration is skipped.
			int index = data.indexOf('%');
			int end = data.indexOf(';');

			if (end == -1) {
				end = data.indexOf(' ', index);
			}

			if (index != -1 && end != -1) {

				// find and resolve entity
				String conditional = data.substring(index, end + 1);
				conditional = replaceEntities(conditional)
						.toLowerCase(Locale.ENGLISH).trim();

				// add entries
				if (!"include".equals(conditional)) {
					return;
				}
			}
		}

		// This prefix test is case-sensitive, unlike the ELEMENT and ATTLIST tests.
		if (text.startsWith("!ENTITY ")) {
			// new entity

			int index = text.indexOf(PUBLIC);
			if (index != -1) {
				// values in DTD

				loadCharEntities(text, directory);
			} else {

				addEntity(text);
			}
		} else if (text.toUpperCase(Locale.ENGLISH).startsWith("!ELEMENT ")) {
			// new element

			// resolve entities
			text = replaceEntities(text).toLowerCase(Locale.ENGLISH);

			GeneralUtils.LOGGER.fine(text);

			// tokenize
			StringTokenizer st = new StringTokenizer(text, " ");

			// remove <!ELEMENT
			st.nextToken();

			String name = st.nextToken();

			// check start of element list eg? (p1 | p2 | p3)
			if (name.charAt(0) == '(') {
				// element list

				// get element list
				int index = text.indexOf('(');
				int end = text.indexOf(')') + 1;
				name = text.substring(index, end);

				String value = text.substring(end).trim();

				// tokenize element list
				st = new StringTokenizer(name, "(|)");

				while (st.hasMoreTokens()) {

					name = st.nextToken().trim();

					// The first declaration of an element wins. Later ones are ignored.
					if (!elements.containsKey(name)) {
						Element element = new Element(name, value);
						elements.put(name, element);

						// xml stays true only while every element added so far reports XML style.
						// Once false it never returns to true.
						if (xml) {
							xml = element.isXml();
						}
					}
				}
			} else if (!elements.containsKey(name)) {
				// new element

				int index = text.indexOf(' ' + name + ' ') + name.length() + 1;
				String value = text.substring(index).trim();

				Element element = new Element(name, value);
				elements.put(name, element);

				if (xml) {
					xml = element.isXml();
				}
			}
		} else if (text.toUpperCase(Locale.ENGLISH).startsWith("!ATTLIST ")) {
			// new attributes

			// resolve entities
			text = replaceEntities(text).toLowerCase(Locale.ENGLISH);

			// tokenize
			StringTokenizer st = new StringTokenizer(text, " ");

			// remove <!ATTLIST
			st.nextToken();

			String name = st.nextToken();
			String value;

			// check start of element list eg? (p1 | p2 | p3)
			if (name.charAt(0) == '(') {
				// element list

				int index = text.indexOf('(');
				int end = text.indexOf(')') + 1;
				name = text.substring(index, end);

				value = text.substring(end).trim();

				// create attribute
				Attribute attr = new Attribute(value);

				// tokenize
				st = new StringTokenizer(name, "(|)");
				while (st.hasMoreTokens()) {

					// process each element
					name = st.nextToken().trim();

					// get element
					Element e = elements.get(name);

					// add attribute
					if (e != null && e.getAttr() == null) {
						e.setAttr(attr);
					}
				}
			} else {
				// single element

				int index = text.indexOf(" " + name + " ") + name.length() + 1;
				value = text.substring(index).trim();

				// create attribute
				Attribute attr = new Attribute(value);

				Element e = elements.get(name);

				if (e == null) {
					GeneralUtils.LOGGER.severe(name);
				}

				// add attribute
				if (e != null && e.getAttr() == null) {
					e.setAttr(attr);
				}
			}
		} else {
			// Any other declaration is only logged.
			GeneralUtils.LOGGER.severe(text);
		}
	}

	/*
	 * Adds a parameter entity or a character entity reference
	 */
	private void addEntity(String text) throws ValidationException {

		// tokenize
		StringTokenizer st = new StringTokenizer(text, " ");

		// remove <!ENTITY
		st.nextToken();

		String type = st.nextToken();

		if ("%".equals(type)) {

			String name = st.nextToken();

			// The first declaration of a parameter entity wins, as DTD rules require.
			if (entities.containsKey(name)) {
				return;
			}

			int index = text.indexOf(QUOTE) + 1;
			int end = text.lastIndexOf(QUOTE);

			// new entity
			String value = text.substring(index, end);
			// Stored values are already expanded, so later lookups need no further resolution.
			value = replaceEntities(value);

			entities.put(name, value);

			GeneralUtils.LOGGER.fine("Entity: " + name + "=" + value);
		} else {

			String name = type;
			String value = st.nextToken();

			if ("CDATA".equals(value)) {
				value = st.nextToken();
			}

			// Strips the first and last character, the quotes around the value.
			value = value.substring(1, value.length() - 1);

			encoder.addCharEntityRef(name, value);
		}
	}

	/*
	 * Replace entities in string
	 */
	private String replaceEntities(String value) throws ValidationException {

		int index = -1;
		int end = -1;

		// replace any entities in value
		while ((index = value.indexOf('%')) != -1) {

			String entity = NULL_STRING;
			int skip = 0;

			// find next | or ) or SPACE or '>'
			end = value.indexOf('|', index);

			int next = value.indexOf(' ', index);
			if (next != -1 && (end == -1 || end > next)) {
				end = next;
			}

			next = value.indexOf(')', index);
			if (next != -1 && (end == -1 || end > next)) {
				end = next;
			}

			// check for end >
			next = value.indexOf(TAG_END, index);
			if (next != -1 && (end == -1 || end > next)) {
				end = next;
			}

			// check for ;
			next = value.indexOf(';', index);
			// The name ends at the earliest '|', ' ', ')', '>' or ';'. Only ';' is consumed.
			// Example: "(%flow;)" with flow = "a|b" gives "(a|b)".
			if (next != -1 && (end == -1 || end > next)) {
				end = next;

				// skip this char
				if (end != -1) {
					skip = 1;
				}
			}

			// extract entity
			if (end != -1) {
				entity = value.substring(index + 1, end);
				end += skip;
			} else {
				entity = value.substring(index + 1);
			}

			// test for entity
			if (!entities.containsKey(entity)) {
				throw new ValidationException(
						"Missing entity reference: " + entity + " in " + value);
			}

			// get entity
			entity = entities.get(entity);

			// replace entity
			if (entity.trim().length() != 0) {
				// not empty

				value = value.substring(0, index) + entity
						+ (end != -1 ? value.substring(end) : NULL_STRING);
			} else {
				// empty

				// delete
				value = value.substring(0, index).trim()
						+ (end != -1 ? value.substring(end) : NULL_STRING);
			}
		}

		return value;
	}

	/*
	 * Return the encoder
	 */
	public EntityEncoder getEncoder() {
		return encoder;
	}

	/*
	 * Adds all the file entity references
	 */
	private void loadCharEntities(String text, String directory)
			throws Exception {

		// get filename
		StringTokenizer st = new StringTokenizer(text, QUOTE);

		// Splitting on quotes gives: text before the first quote, the public id, the gap between,
		// then the system file name.
		st.nextToken();
		st.nextToken();
		st.nextToken();

		String fileName = st.nextToken();

		// test for DTD
		if (text.indexOf("DTD") != -1) {
			// process DTD

			File dtdFile = new File(directory + fileName);
			parseFile(new FileInputStream(dtdFile), directory);
			return;
		}

		// use current directory
		File entityFile = FileUtils.getFile(directory + fileName);

		String line = null;

		try (BufferedReader br = FileUtils.getLocalUTF8Reader(entityFile)) {

			while ((line = br.readLine()) != null) {
				// process new conversion mapping

				// trim whitespace
				line = line.trim();

				// check for new entity
				if (line.startsWith("<!ENTITY ")) {

					// new entity
					st = new StringTokenizer(line, " \"");

					// remove <!ENTITY
					st.nextToken();

					String name = st.nextToken().trim();
					// Parameter entities in entity files are ignored. Only character entity
					// references are kept.
					if ("%".equals(name)) {
						continue;
					}

					String value = st.nextToken().trim();
					if ("CDATA".equals(value)) {
						value = st.nextToken().trim();
					}

					encoder.addCharEntityRef(name, value);
				}
			}
		}
	}

	/*
	 * Returns the elements
	 */
	public Map<String, Element> getElements() {
		return elements;
	}

	/*
	 * returns if XML
	 */
	public boolean isXml() {
		return xml;
	}

	/*
	 * Reads the doc type from the catalog and returns the DTD's directory
	 */
	private String getType(File dtdFile) throws Exception {

		String directory = dtdFile.getParentFile().getAbsolutePath() + SLASH;

		dtdName = dtdFile.getName();

		// read in Catalog

		try (BufferedReader br = FileUtils
				.getLocalUTF8Reader(directory + CATALOG)) {

			String line = NULL_STRING;
			while ((line = br.readLine()) != null) {

				if (line.startsWith(PUBLIC)) {
					StringTokenizer st = new StringTokenizer(line, QUOTE);

					st.nextToken();
					docType = st.nextToken().trim();

					// The token after the public id is the gap between quoted strings when it
					// trims to empty. The file name then follows.
					String fileName = st.nextToken().trim();
					if (fileName.length() == 0) {
						fileName = st.nextToken();
					}

					// If no entry matches, docType keeps the id of the last PUBLIC line read, or
					// null if there was none.
					if (dtdName.equals(fileName)) {
						return directory;
					}
				}
			}
		}

		return directory;
	}

	/*
	 * Return doc type
	 */
	public String getOrigDocType() {
		return docType;
	}

	/* return if a bestfit DTD */
	public boolean isBestFit() {
		return bestFit;
	}

	/*
	 * Set to best fit
	 */
	private void setBestFit(boolean bestFit) {
		this.bestFit = bestFit;
	}

	/*
	 * Returns if PHTML5 (Polyglot HTML5)
	 */
	public boolean isPolyglot() {
		// Decided by file name alone.
		return PHTML5.equals(dtdName);
	}

	/*
	 * Gets the parser from cache or object serialised version
	 */
	public static DTDParser getParser(InputStream dtd, String dtdName)
			throws ValidationException {

		DTDParser parser = null;

		// Keyed by dtdName. A cached parser is returned as the same shared instance to every
		// caller, and the stream is then unused.
		synchronized (DTDCache) {

			// get parser from cache
			parser = DTDCache.get(dtdName);
			if (parser == null) {
				// no cached version

				parser = deserialise(dtd, dtdName);

				// Only reached when deserialise succeeded, so failures are never cached.
				DTDCache.put(dtdName, parser);
			}
		}

		return parser;
	}
}
