/*
 * Breaks a markup document into an ordered sequence of Piece objects (tags, text, CDATA sections,
 * comment error markers and CSS results) and returns two lists: every piece, and the subset used
 * for HTML5 checks. lookForBOM runs first, settles the character set from a byte order mark, an
 * XML declaration, a meta tag or a CSS @charset rule, and returns a pushback reader. parseFile
 * then reads that reader one character at a time as a state machine. Fields shared with
 * handleSpecial and specialTagCheck switch it into raw-text modes for script, style, math, svg,
 * textarea and title, in which content is gathered until the matching end tag. getParser may load
 * a DTD parser from a doctype tag, and its entity encoder then goes to every later piece; end tags
 * are paired with earlier start tags by a backward scan.
 */
package com.evrirex.parser;

import com.evrirex.exceptions.ValidationException;
import com.evrirex.options.Option;
import com.evrirex.sgml.CData;
import com.evrirex.sgml.Data;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.RealAttribute;
import com.evrirex.sgml.SupportedDTDs;
import com.evrirex.sgml.Tag;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.utils.TVReader;
import com.evrirex.validations.problem.ValidationProblem;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * This class processes the contents of a file looking for
 * <b>HTML</b> tags. It converts these <b>HTML</b> tags into a list of
 * <code>Piece</code> objects, which may be tags, data or comments.
 * An <b>SGML</b> parser is also activated if it can identify one from
 * the document.
 * 
 * @see Piece
 * @see DTDParser
 */

public class TagParser {

    private static final char TAG_END = '>';

    private static final char TAG_START = '<';

    private static final String UTF16 = "UTF-16";

    private static final String UTF16LE = "UTF-16LE";

    private static final String UTF16BE = "UTF-16BE";

    private static final String UTF8 = "UTF-8";

    private static final String FRAMESET = "frameset";

    private static final String SCRIPT = "script";

    private static final String STYLE = "style";

    private static final String MATH = "math";

    private static final String SVG = "svg";

    private static final String TEXTAREA = "textarea";

    private static final String TITLE = "title";

    private static final String SCRIPT_ENDTAG = "</script";

    private static final String STYLE_ENDTAG = "</style";

    private static final String MATH_ENDTAG = "</math";

    private static final String SVG_ENDTAG = "</svg";

    private static final String TEXTAREA_ENDTAG = "</textarea";

    private static final String TITLE_ENDTAG = "</title";

    private static final String DEBUG_FILE = "DebugCopy.html";

    private static final String THREE_NULLS = "Three null characters found at ";

    private static final String MODIFIED_TO_UTF16 = "Modified character set to: UTF16";

    private static final String BOM_UTF16 = "The BOM specifies a character set of UTF16, but ";

    private static final String BOM_UTF16LE = "The BOM specifies a character set of UTF16LE, but ";

    private static final String HTTP_HEADER_SPECIFIES = "the 'content-type' HTTP header specifies ";

    private static final String MODIFIED_TO_UTF16LE = "Modified character set to: UTF16LE";

    private static final String BOM_UTF8 = "The BOM specifies a character set of UTF8, but ";

    private static final String MODIFIED_TO_UTF8 = "Modified character set to: UTF8";

    private static final String BAD_CHAR_SET_SPECIFIED = "Found character that is not allowed in the character set: ";

    private static final String POLYGLOT_NOT_UTF8 = "The character encoding must be UTF-8 and not: ";

    /**
     * Compared with a tag's stripped element in getParser, and with the four bytes after '<' when
     * lookForBOM searches for an XML declaration.
     */
    private static final String XML = "?xml";

    /**
     * Exactly what newPiece holds when the second '[' of a "<![CDATA[" opening arrives, because
     * '!' and the first '[' are read back into it.
     */
    private static final String CDATA = "![CDATA";

    private static final String ENCODING = "ENCODING";

    private static final String META = "meta";

    private static final String CHARSET = "CHARSET";

    private static final String AT_CHARSET = "@charset \"";

    private static final String MODIFIED_TO = "Modified character set to: ";

    private static final String CHARSET_LC = "charset";

    private static final String HTTP_EQUIV = "http-equiv";

    private static final String CONTENT_TYPE = "content-type";

    private static final String DOCTYPE = "!doctype";

    private static final String HTML = "html";

    private static final String HTML5_DOCTYPE = "about:legacy-compat";

    private static final String HTML5_DTD = "dtds/5.1/html5.dtd";

    private static final String XHTML5_DTD = "dtds/5.1/xhtml5.dtd";

    private static final String SLASHES = "-//";

    private static final String NULL_STRING = "";

    private static final String ISO_IEC = "ISO/IEC";

    private static final String ABOUT = "about:";

    private static final String OBJECT_SUFFIX = ".object";

    private static final String EOF = "Premature EOF";

    /**
     * Fixed text of every Data piece that reports a comment problem; the comment's own text is
     * never kept in a piece.
     */
    private static final String BAD_COMMENT = "<!-- BAD COMMENT HERE -->";

    private static final String CDATA_SECTION = "<![CDATA[";

    private static final String CDATA_SECTION_END = "]]>";

    /**
     * These six indexes are passed to handleSpecial to pick the recorded start tag, the end-tag
     * prefix and the mode flag to clear.
     */
    private static final int SCRIPT_TYPE = 0;

    private static final int STYLE_TYPE = 1;

    private static final int MATH_TYPE = 2;

    private static final int SVG_TYPE = 3;

    private static final int TEXTAREA_TYPE = 4;

    private static final int TITLE_TYPE = 5;

    /**
     * Ten, the length of "</textarea", which is the longest of the six end-tag prefixes, so the
     * window in handleSpecial can hold any of them. It also sizes the pushback readers, which take
     * back at most two characters at once.
     */
    private static final int BUFFER_SIZE = TEXTAREA_ENDTAG.length();

    /**
     * The Unicode replacement character. Non-whitespace control characters are replaced by it, and
     * the first one in a piece is reported as a character not allowed in the reader's charset.
     */
    private static final int DEFAULT_CHAR = 0xFFFD;

    /**
     * handleSpecial tests style content for this character and passes the result to the style
     * start tag.
     */
    private static final CharSequence LEFT_BRACE  = "{";

    /**
     * True inside style content, and for the whole input when a pure CSS page is parsed, so that
     * newlines are also counted into styleLines.
     */
    private boolean   inStyle;

    /**
     * Newlines seen since style mode began. Subtracting it from the current line number at the
     * closing tag gives the line on which the CSS started.
     */
    private int       styleLines;

    private boolean   inScript;

    private boolean   inMath;

    private boolean   inSvg;

    private boolean   inTextArea;

    private boolean   inTitle;

    /**
     * Set when a textarea or title opens. The next piece routed while neither element is open
     * clears it and is kept out of piecesH5, unless that piece is the end tag allowed by
     * addH5EndTag.
     */
    private boolean   inTextAreaOrTitle;

    /**
     * Set by handleSpecial when a textarea or title end tag is recognised, so the main loop still
     * adds the end tag it builds from the same '>' to piecesH5 while it clears inTextAreaOrTitle.
     */
    private boolean   addH5EndTag;

    /**
     * This field and the five below hold the start tag that opened each raw-text mode.
     * handleSpecial links end tags to them, and the backward match may pair textAreaTag and
     * titleTag again even if they already have a partner.
     */
    private Piece     scriptTag;

    private Piece     styleTag;

    private Piece     mathTag;

    private Piece     svgTag;

    private Piece     textAreaTag;

    private Piece     titleTag;

    /**
     * Window shared by two uses. In comment, CDATA or "<![" mode, buffer[0..2] hold the last three
     * non-whitespace characters, newest at index 0. In raw-text modes handleSpecial keeps the last
     * end-tag-length characters, newest at the highest used index. Each mode start fills it with
     * 0xFFFF, which never equals '-', ']' or a tag letter, so older content cannot complete a
     * match.
     */
    char[]            buffer       = new char[BUFFER_SIZE];

    /**
     * Either the parser passed to parseFile or one loaded by getParser from a doctype; getParser()
     * may drop it.
     */
    private DTDParser parser;

    /**
     * Doctype string of the current parser. A doctype equal to it, ignoring case, keeps that
     * parser instead of loading a new one.
     */
    private String    parserDocType;

    /**
     * Set by any frameset start tag and never cleared in this class.
     */
    private boolean   frameset;

    /**
     * Set by lookForBOM when the input has no BOM and its first byte is not '<'. The first text
     * piece is then emitted even when it is only whitespace, and the flag clears after that.
     */
    private boolean   initialData  = false;

    /**
     * Taken from the reader, or set by a "?xml" tag in getParser. It selects the XHTML5 DTD over
     * the HTML5 one and makes style content outside CDATA entity-decoded before CSS parsing.
     */
    private boolean   isXml;

    /**
     * Raw text collected for the current style element (only when parseCss is set), textarea or
     * title element, or for the whole input on a CSS page. It still ends with the end-tag prefix,
     * which handleSpecial cuts off.
     */
    StringBuilder     specialData;

    /**
     * When false, style content is not collected and style elements produce no CSS pieces.
     */
    private boolean   parseCss;

    /**
     * Given to every piece built here; it is replaced whenever getParser loads a parser.
     */
    private EntityEncoder entityEncoder;
    
    private int validationLevel;
    
    /**
     * When null, no CSS is parsed, even text that has been collected.
     */
    private String cssLevel;
    
    /**
     * Provides parseCSS, which turns style text into pieces.
     */
    private Option option;
    
    /**
     * Parses a file containing <b>HTML</b> and returns a list of Pieces
     * representing the divided-up tags and data.
     * 
     * @param reader A TVReader object containing the HTML document to be
     * parsed.
     * @param httpStream True if the data has been taken from an HTTP
     * stream.
     * @param parserInput The DTDParser if one exists, otherwise null.
     * @param onDemand True if a parser must be created on demand based on
     * the contents of the file.
     * @param commandLineParser The options controlling the validation.
     * @param encoder The entity encoder to use when there is no DTDParser.
     * @param cssPage True if we are validating a pure CSS page.
     * @return A list containing two lists of Pieces. The first holds all
     * pieces, and the second the pieces used for HTML5 validation.
     * @throws ValidationException If an error occurs during the parsing.
     */

    public List<List<Piece>> parseFile(TVReader reader, boolean httpStream, DTDParser parserInput,
            boolean onDemand, CommandLineParser commandLineParser, EntityEncoder encoder, boolean cssPage)
                    throws ValidationException {
        // The settings are copied into fields so that handleSpecial can use them without extra
        // parameters.
        isXml = reader.isXml();
        validationLevel = commandLineParser.getValidationLevel();
        final Set<String> ignoreMessages = commandLineParser.getIgnoreMessages();
        final Set<String> includeMessages = commandLineParser.getIncludeMessages();
        parseCss = commandLineParser.isCss();
        cssLevel = commandLineParser.getCssLevel();
        option = commandLineParser.getOption();
        final List<Piece> pieces = new ArrayList<>();
        final List<Piece> piecesH5 = new ArrayList<>();
        // A supplied parser brings its own doctype and entity encoder. Without one, the encoder
        // argument is used and parserDocType keeps whatever value it already had.
        parser = parserInput;
        if (parser != null) {
            parserDocType = parser.getOrigDocType();
            entityEncoder = parser.getEncoder();
        } else {
            entityEncoder = encoder;
        }
        // With FINEST logging, every character read is also written to a debug file in the data
        // folder. If that file cannot be opened, the stack trace is printed and parsing carries on
        // without a copy.
        FileOutputStream debugCopy = null;
        if (GeneralUtils.LOGGER.isLoggable(Level.FINEST)) {
            try {
                debugCopy = new FileOutputStream(FileUtils.getDataFolder() + DEBUG_FILE);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        PushbackReader src = null;
        int i = -1;
        // charNumber is the column within the current line; it is used only in the three-NUL log
        // message.
        int lineNumber = 1;
        int charNumber = 0;
        // styleLines is reset so CSS line numbers count from this document. On a CSS page, style
        // mode is on from the first character.
        styleLines = 0;
        specialData = new StringBuilder();
        if (cssPage) {
            inStyle = true;
        }
        // withinTag means a '<' has opened a piece that no '>' has closed yet. inComment, inCdata
        // and inSpecial mark "<!--", "<![CDATA[" and other "<![" constructs, and the quote flags
        // track an attribute value opened after '='.
        boolean withinTag = false;
        boolean inComment = false;
        boolean inBadComment = false;
        boolean html5CommentError = false;
        boolean htmlCommentWarning = false;
        boolean inCdata = false;
        boolean inSpecial = false;
        boolean inDoubleQuotes = false;
        boolean inSingleQuotes = false;
        // newPiece holds the text of the tag, comment or CDATA being read, and data holds the text
        // between tags. charPos indexes the last character appended to whichever of them is
        // current, and badCharPos the first replacement character in it (-1 for none).
        StringBuilder newPiece = new StringBuilder();
        StringBuilder data = new StringBuilder();
        int charPos = -1;
        int badCharPos = -1;
        try {
            // Runs before lookForBOM, which reads ahead on reader.getInputStream() and calls
            // reader.resetBuffer() between its scans.
            reader.convertToBuffer();
            src = lookForBOM(reader, commandLineParser, pieces, piecesH5, cssPage);
            // One character per iteration. Lookahead reads are pushed back with unread, so the
            // next iteration sees them again.
            while ((i = src.read()) != -1) {
                char c = (char) i;
                charNumber++;
                // FileOutputStream.write(int) keeps only the low eight bits, so characters above
                // 0xFF are cut short in the debug copy.
                if (debugCopy != null) {
                    debugCopy.write(i);
                }
                // Outside HTTP streams a NUL triggers a lookahead. Three NULs in a row abort with
                // a severe log and a null result, and the finally block still closes the streams.
                // One or two NULs are pushed back, so "\0\0A" is read as NUL, NUL, 'A'. End of
                // input during the lookahead stops the loop without handling c.
                if (!httpStream && i == 0) {
                    i = src.read();
                    if (i == -1) {
                        break;
                    }
                    if (i == 0) {
                        i = src.read();
                        if (i == -1) {
                            break;
                        }
                        if (i == 0) {
                            GeneralUtils.LOGGER.severe(THREE_NULLS + lineNumber + ":" + charNumber);
                            return null;
                        } else {
                            src.unread(i);
                            src.unread(0);
                        }
                    } else {
                        src.unread(i);
                    }
                }
                // A lone '\r' or a "\r\n" pair becomes one '\n' and one line count, and each
                // newline in style mode also increments styleLines. A '\r' at the very end of
                // input ends the loop before it is handled.
                if (c == '\n') {
                    lineNumber++;
                    if (inStyle) {
                        styleLines++;
                    }
                    charNumber = 0;
                } else {
                    if (c == '\r') {
                        i = src.read();
                        if (i == -1) {
                            break;
                        }
                        if (i != '\n') {
                            src.unread(i);
                        }
                        c = '\n';
                        lineNumber++;
                        if (inStyle) {
                            styleLines++;
                        }
                        charNumber = 0;
                    } else {
                        // Form feeds and tabs become plain spaces before any other check, so they
                        // count as ordinary whitespace everywhere below.
                        if (c == '\f' || c == '\t') {
                            c = ' ';
                        }
                    }
                }
                // A CSS page is only collected here; it is parsed once, after the loop.
                if (cssPage) {
                    specialData.append(c);
                    continue;
                }
                // Script, style, math and svg content goes only to handleSpecial, so markup inside
                // these elements produces no pieces until their end tag is recognised.
                if (inScript) {
                    handleSpecial(SCRIPT_TYPE, c, pieces, piecesH5, lineNumber, ignoreMessages, includeMessages);
                    continue;
                }
                if (inStyle) {
                    handleSpecial(STYLE_TYPE, c, pieces, piecesH5, lineNumber, ignoreMessages, includeMessages);
                    continue;
                }
                if (inMath) {
                    handleSpecial(MATH_TYPE, c, pieces, piecesH5, lineNumber, ignoreMessages, includeMessages);
                    continue;
                }
                if (inSvg) {
                    handleSpecial(SVG_TYPE, c, pieces, piecesH5, lineNumber, ignoreMessages, includeMessages);
                    continue;
                }
                // Textarea and title content goes to handleSpecial and then falls through, so the
                // loop still builds pieces from it for the full list. The routing checks below
                // keep those pieces out of piecesH5, and handleSpecial adds a single Data piece
                // there instead.
                if (inTextArea) {
                    handleSpecial(TEXTAREA_TYPE, c, pieces, piecesH5, lineNumber, ignoreMessages, includeMessages);
                } else {
                    if (inTitle) {
                        handleSpecial(TITLE_TYPE, c, pieces, piecesH5, lineNumber, ignoreMessages, includeMessages);
                    }
                }
                // In comment, CDATA and "<![" modes the last three non-whitespace characters are
                // tracked, so "--" and "]]" are seen even when spaces separate them.
                if (inComment || inCdata || inSpecial) {
                    if (inSpecial) {
                        // newPiece equals "![CDATA" only when the second '[' of "<![CDATA["
                        // arrives, because '!' and the first '[' were pushed back and read into
                        // it. Any other "<![" stays in special mode until '>'.
                        if (c == '[' && newPiece.toString().equals(CDATA)) {
                            inCdata = true;
                            inSpecial = false;
                        }
                    }
                    if (!Character.isWhitespace(c)) {
                        buffer[2] = buffer[1];
                        buffer[1] = buffer[0];
                        buffer[0] = c;
                        if (inComment) {
                            // Inside a comment, "--" followed by a non-whitespace character other
                            // than '>' raises the comment warning. With "<!-- a--b -->" the buffer
                            // holds 'b', '-', '-' when 'b' arrives.
                            if (!(buffer[2] != '-' || buffer[1] != '-' || c == '>')) {
                                htmlCommentWarning = true;
                            }
                        }
                    } else {
                        // Whitespace straight after "--" in a comment, as in "<!-- a -- >", is an
                        // HTML5 comment error. The comment still closes at that '>' because
                        // whitespace never enters the buffer.
                        if (inComment) {
                            if (buffer[1] == '-') {
                                if (buffer[0] == '-') {
                                    html5CommentError = true;
                                }
                            }
                        }
                    }
                }
                // This runs after the comment buffer update, so the buffer sees the raw character.
                // NUL and other non-whitespace control characters become U+FFFD here.
                if (Character.isISOControl(c)) {
                    if (!Character.isWhitespace(c)) {
                        c = DEFAULT_CHAR;
                    }
                }
                if (c == TAG_END) {
                    // A '>' closes a comment only when the two preceding non-whitespace characters
                    // are both '-'. Any other '>' inside a comment is dropped from the comment
                    // text.
                    if (inComment) {
                        if (buffer[2] == '-') {
                            if (buffer[1] == '-') {
                                inComment = false;
                                withinTag = false;
                                // A well-formed comment leaves no piece, and a flagged one becomes
                                // a Data piece with the BAD_COMMENT text. Comments opened as "<!-"
                                // or "<!" plus whitespace already emitted their piece when they
                                // began.
                                if (!inBadComment) {
                                    Piece piece = null;
                                    if (html5CommentError) {
                                        piece = new Data(BAD_COMMENT, lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                                        piece.setProblem(ValidationProblem.BAD_HTML5_COMMENT);
                                        piece.setMalformed(ValidationProblem.MALFORMED);
                                        pieces.add(piece);
                                        if (!inTextArea && !inTitle) {
                                            if (!inTextAreaOrTitle) {
                                                piecesH5.add(piece);
                                            } else {
                                                inTextAreaOrTitle = false;
                                            }
                                        }
                                    }
                                    // When both flags are set, setProblem is called with the
                                    // warning on the same piece made for the error, so one piece
                                    // stands for the comment.
                                    if (htmlCommentWarning) {
                                        if (piece == null) {
                                            piece = new Data(BAD_COMMENT, lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                                            pieces.add(piece);
                                            if (!inTextArea && !inTitle) {
                                                if (!inTextAreaOrTitle) {
                                                    piecesH5.add(piece);
                                                } else {
                                                    inTextAreaOrTitle = false;
                                                }
                                            }
                                        }
                                        piece.setProblem(ValidationProblem.BAD_HTML_COMMENT);
                                        piece.setMalformed(ValidationProblem.MALFORMED);
                                    }
                                }
                                newPiece = new StringBuilder();
                                // Text before the comment is kept, so positions go on from it.
                                charPos = data.length() - 1;
                                badCharPos = -1;
                            }
                        }
                        continue;
                    } else {
                        if (inCdata) {
                            // A CDATA section ends on a '>' that follows "]]", with spaces between
                            // them allowed. Its piece text runs from "![CDATA[" through the "]]",
                            // and badCharPos offsets index into that text.
                            if (buffer[2] == ']') {
                                if (buffer[1] == ']') {
                                    inCdata = false;
                                    withinTag = false;
                                    Piece cdataPiece = new CData(newPiece.toString(), lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                                    if (badCharPos > -1) {
                                        cdataPiece.setProblem(
                                                new ValidationProblem(BAD_CHAR_SET_SPECIFIED + reader.getCharset(),
                                                        ValidationProblem.BAD_CHARACTER),
                                                badCharPos, badCharPos + 1);
                                    }
                                    pieces.add(cdataPiece);
                                    if (!inTextArea && !inTitle) {
                                        if (!inTextAreaOrTitle) {
                                            piecesH5.add(cdataPiece);
                                        } else {
                                            inTextAreaOrTitle = false;
                                        }
                                    }
                                    newPiece = new StringBuilder();
                                    data = new StringBuilder();
                                    charPos = -1;
                                    badCharPos = -1;
                                }
                            }
                            // Any other '>' is part of the content.
                            if (inCdata) {
                                newPiece.append(c);
                                charPos++;
                            }
                            continue;
                        }
                        // Any other "<![...]>" construct becomes a Tag flagged as
                        // CONDITIONAL_COMMENT, and it is still passed to specialTagCheck.
                        if (inSpecial) {
                            inSpecial = false;
                            withinTag = false;
                            final Tag tag = new Tag(newPiece.toString(), lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                            tag.setProblem(ValidationProblem.CONDITIONAL_COMMENT);
                            tag.setMalformed(ValidationProblem.MALFORMED);
                            pieces.add(tag);
                            if (!inTextArea && !inTitle) {
                                if (!inTextAreaOrTitle) {
                                    piecesH5.add(tag);
                                } else {
                                    inTextAreaOrTitle = false;
                                }
                            }
                            newPiece = new StringBuilder();
                            data = new StringBuilder();
                            charPos = -1;
                            badCharPos = -1;
                            specialTagCheck(tag);
                            continue;
                        }
                    }
                    Tag tag = null;
                    // A '>' outside any tag: with no pending text it becomes an empty Tag flagged
                    // as an extra end. Otherwise the pending text becomes the tag body, flagged as
                    // missing its start, so "abc>" yields a Tag "abc".
                    if (!withinTag) {
                        if (data.length() == 0) {
                            tag = new Tag(NULL_STRING, lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                            tag.setProblem(ValidationProblem.EXTRA_END_ERROR);
                            tag.setMalformed(ValidationProblem.EXTRA_END);
                        } else {
                            tag = new Tag(data.toString(), lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                            tag.setProblem(ValidationProblem.MISSING_START_ERROR);
                            tag.setMalformed(ValidationProblem.MISSING_START);
                        }
                    } else {
                        // A '>' inside a quoted attribute value, as in title="a>b", is kept as
                        // value text.
                        if (inDoubleQuotes || inSingleQuotes) {
                            newPiece.append(c);
                            charPos++;
                            continue;
                        }
                        withinTag = false;
                        tag = new Tag(newPiece.toString(), lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                        if (badCharPos > -1) {
                            tag.setProblem(new ValidationProblem(BAD_CHAR_SET_SPECIFIED + reader.getCharset(),
                                    ValidationProblem.BAD_CHARACTER), badCharPos, badCharPos + 1);
                        }
                        // On-demand mode offers each finished tag to getParser until one yields a
                        // parser; after that, later doctypes are not examined.
                        if (onDemand) {
                            onDemand = !getParser(tag);
                        }
                    }
                    pieces.add(tag);
                    // Each add follows this rule for piecesH5. While a textarea or title is open,
                    // nothing goes there. The first piece after one closes clears
                    // inTextAreaOrTitle and is skipped, unless it is the end tag allowed by
                    // addH5EndTag. For "<title>x</title>", the start tag and "/title" reach
                    // piecesH5, and "x" arrives there from handleSpecial.
                    if (!inTextArea && !inTitle) {
                        if (!inTextAreaOrTitle) {
                            piecesH5.add(tag);
                        } else {
                            inTextAreaOrTitle = false;
                            if (addH5EndTag) {
                                piecesH5.add(tag);
                                addH5EndTag = false;
                            }
                        }
                    }
                    newPiece = new StringBuilder();
                    data = new StringBuilder();
                    charPos = -1;
                    badCharPos = -1;
                    // Mode switches happen only after the tag is stored, so a script or style
                    // start tag is itself routed normally before raw-text mode begins.
                    specialTagCheck(tag);
                    // Look for a match for this tag
                    if (tag.isEndTag()) {
                        // Earlier pieces are scanned backwards. An end tag that already has a
                        // partner makes the scan jump over everything back to that partner, and
                        // the first unpaired, non-singleton start tag with the same element is
                        // linked in both directions. For "<b><i></i></b>", "/b" skips "/i" and "i"
                        // and pairs with "b". If no start tag matches, the end tag stays unpaired.
                        String element = tag.getStrippedElement();
                        if (element != null) {
                            Piece blockStart = null;
                            Piece oldTag = null;
                            boolean skipBlock = false;
                            String oldElement = null;
                            for (int j = pieces.size() - 2; j >= 0; j--) {
                                oldTag = pieces.get(j);
                                oldElement = oldTag.getStrippedElement();
                                if (oldElement != null) {
                                    if (skipBlock) {
                                        if (oldTag == blockStart) {
                                            blockStart = null;
                                            skipBlock = false;
                                        }
                                    } else {
                                        if (oldTag.isEndTag() && oldTag.hasMatchingTag()) {
                                            blockStart = oldTag.getMatchingTag();
                                            skipBlock = true;
                                        } else {
                                            if (!oldTag.isEndTag() && element.equals(oldElement) && !oldTag.isSingleton() && (!oldTag.hasMatchingTag() || oldTag.equals(textAreaTag) || oldTag.equals(titleTag))) {
                                                oldTag.setMatchingTag(tag);
                                                tag.setMatchingTag(oldTag);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    continue;
                } else {
                    // Inside a comment or CDATA section every character except '>' is text,
                    // including '<'.
                    if (inComment || inCdata) {
                        newPiece.append(c);
                        charPos++;
                        if (c == DEFAULT_CHAR) {
                            if (badCharPos == -1) {
                                badCharPos = charPos;
                            }
                        }
                        continue;
                    }
                    if (c == TAG_START) {
                        if (!withinTag) {
                            // Pending text before a '<' is emitted only if it holds
                            // non-whitespace, or if it is the document's leading text after a
                            // first byte other than '<'.
                            if ((data.length() > 0 && data.toString().trim().length() > 0) || initialData) {
                                final Piece dataPiece = new Data(data.toString(), lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                                if (badCharPos > -1) {
                                    dataPiece.setProblem(new ValidationProblem(BAD_CHAR_SET_SPECIFIED + reader.getCharset(),
                                            ValidationProblem.BAD_CHARACTER), badCharPos, badCharPos + 1);
                                }
                                pieces.add(dataPiece);
                                if (!inTextArea && !inTitle) {
                                    if (!inTextAreaOrTitle) {
                                        piecesH5.add(dataPiece);
                                    } else {
                                        inTextAreaOrTitle = false;
                                    }
                                }
                                data = new StringBuilder();
                                charPos = -1;
                                badCharPos = -1;
                                initialData = false;
                            }
                            // Blank text is not emitted either way: positions in the piece that
                            // follows count from this '<'.
                            charPos = -1;
                            // One character past '<' is read ahead. End of input here leaves an
                            // empty open tag for the code after the loop to report.
                            final int one = src.read();
                            if (one == -1) {
                                withinTag = true;
                                break;
                            }
                            final char first = (char) one;
                            // "<!" is read ahead further. "<![" enters special mode, and both
                            // characters are pushed back so they are read again into newPiece.
                            if (first == '!') {
                                final int two = src.read();
                                if (two == -1) {
                                    newPiece.append(first);
                                    withinTag = true;
                                    break;
                                }
                                final char second = (char) two;
                                if (second == '[') {
                                    inSpecial = true;
                                    src.unread(two);
                                    src.unread(one);
                                    withinTag = true;
                                    continue;
                                } else {
                                    // "<!-" or "<!" plus whitespace opens a comment. Only "<!--"
                                    // is well formed; it starts newPiece with "!--" and sets
                                    // withinTag. A bad comment does not set withinTag, so end of
                                    // input inside it adds no piece.
                                    if (second == '-' || Character.isWhitespace(second)) {
                                        inComment = true;
                                        inBadComment = false;
                                        html5CommentError = false;
                                        htmlCommentWarning = false;
                                        // The buffer is cleared so that characters from before
                                        // this comment cannot close or flag it.
                                        for (int j = 0; j < BUFFER_SIZE; j++) {
                                            buffer[j] = (char) 0xFFFF;
                                        }
                                        if (second == '-') {
                                            final int three = src.read();
                                            if (three == -1) {
                                                newPiece.append(first);
                                                newPiece.append(second);
                                                withinTag = true;
                                                break;
                                            }
                                            final char third = (char) three;
                                            if (third == '-') {
                                                newPiece.append(first);
                                                newPiece.append(second);
                                                newPiece.append(third);
                                                withinTag = true;
                                            } else {
                                                // After "<!-", the third character is pushed back
                                                // unless it is a newline. A newline is consumed and
                                                // counted here, because it never passes through the
                                                // loop's newline handling.
                                                inBadComment = true;
                                                if (third == '\n') {
                                                    lineNumber++;
                                                    charNumber = 0;
                                                } else {
                                                    src.unread(three);
                                                }
                                            }
                                        } else {
                                            // With "<!" plus whitespace, that whitespace has
                                            // already been consumed, so a newline in it is counted
                                            // here.
                                            inBadComment = true;
                                            if (second == '\n') {
                                                lineNumber++;
                                                charNumber = 0;
                                            }
                                        }
                                        // A bad comment is reported once, when it opens, with the
                                        // fixed BAD_COMMENT text. At validation level 2 or higher
                                        // it carries only the malformed mark.
                                        if (inBadComment) {
                                            final Piece dataPiece = new Data(BAD_COMMENT, lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                                            if (validationLevel < 2) {
                                                dataPiece.setProblem(ValidationProblem.BAD_COMMENT);
                                            }
                                            dataPiece.setMalformed(ValidationProblem.MALFORMED);
                                            pieces.add(dataPiece);
                                            if (!inTextArea && !inTitle) {
                                                if (!inTextAreaOrTitle) {
                                                    piecesH5.add(dataPiece);
                                                } else {
                                                    inTextAreaOrTitle = false;
                                                }
                                            }
                                        }
                                    } else {
                                        // "<!" followed by any other character, as in a doctype,
                                        // is an ordinary tag. Both characters go back so they
                                        // start newPiece.
                                        src.unread(two);
                                        src.unread(one);
                                        withinTag = true;
                                    }
                                }
                            } else {
                                // Any other character after '<' starts an ordinary tag and is read
                                // again into newPiece.
                                src.unread(one);
                                withinTag = true;
                            }
                        } else {
                            // A '<' while a tag is open is value text if it is inside quotes.
                            // Otherwise the open tag is closed as missing its '>', or flagged as
                            // an extra start when empty, as in "<<b>". withinTag stays true, so
                            // this '<' opens the next tag.
                            if (inDoubleQuotes || inSingleQuotes) {
                                newPiece.append(c);
                                charPos++;
                                continue;
                            }
                            Tag tag = null;
                            if (newPiece.length() == 0) {
                                tag = new Tag(NULL_STRING, lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                                tag.setProblem(ValidationProblem.EXTRA_START_ERROR);
                                tag.setMalformed(ValidationProblem.EXTRA_START);
                            } else {
                                tag = new Tag(newPiece.toString(), lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                                tag.setProblem(ValidationProblem.MISSING_END_ERROR);
                                tag.setMalformed(ValidationProblem.MISSING_END);
                                specialTagCheck(tag);
                            }
                            pieces.add(tag);
                            if (!inTextArea && !inTitle) {
                                if (!inTextAreaOrTitle) {
                                    piecesH5.add(tag);
                                } else {
                                    inTextAreaOrTitle = false;
                                }
                            }
                            newPiece = new StringBuilder();
                            data = new StringBuilder();
                            charPos = -1;
                            badCharPos = -1;
                        }
                    } else {
                        // Inside a tag every character is kept. Outside special and CDATA modes,
                        // the next character is read ahead to handle quotes.
                        if (withinTag) {
                            newPiece.append(c);
                            charPos++;
                            if (c == DEFAULT_CHAR) {
                                if (badCharPos == -1) {
                                    badCharPos = charPos;
                                }
                            }
                            if (!inSpecial && !inCdata) {
                                final int nxt = src.read();
                                if (nxt == -1) {
                                    break;
                                }
                                final char next = (char) nxt;
                                // Doubled quotes, such as an empty value "", are consumed as a
                                // pair without changing quote state, so x="" does not leave the
                                // scanner inside a value.
                                if ((c == '\'' && next == '\'') || (c == '"' && next == '"')) {
                                    newPiece.append(next);
                                    charNumber++;
                                    charPos++;
                                    continue;
                                } else {
                                    src.unread(nxt);
                                }
                                // Inside a value only the matching quote ends it; every other
                                // character is value text.
                                if (inDoubleQuotes) {
                                    if (c == '"') {
                                        inDoubleQuotes = false;
                                    }
                                    continue;
                                } else {
                                    if (inSingleQuotes) {
                                        if (c == '\'') {
                                            inSingleQuotes = false;
                                        }
                                        continue;
                                    }
                                }
                                // An opening quote starts a value only if the nearest
                                // non-whitespace character before it is '='. The scan starts at
                                // length-2 to skip the quote just appended. With a="x>y" the '>'
                                // stays in the value, while in <p "x> the quote starts nothing and
                                // the '>' closes the tag.
                                if (c == '"') {
                                    final char[] chars = newPiece.toString().toCharArray();
                                    for (int j = chars.length - 2; j >= 0; j--) {
                                        if (chars[j] == '=') {
                                            inDoubleQuotes = true;
                                            break;
                                        } else {
                                            if (!Character.isWhitespace(chars[j])) {
                                                break;
                                            }
                                        }
                                    }
                                    continue;
                                } else {
                                    if (c == '\'') {
                                        final char[] chars = newPiece.toString().toCharArray();
                                        for (int j = chars.length - 2; j >= 0; j--) {
                                            if (chars[j] == '=') {
                                                inSingleQuotes = true;
                                                break;
                                            } else {
                                                if (!Character.isWhitespace(chars[j])) {
                                                    break;
                                                }
                                            }
                                        }
                                        continue;
                                    }
                                }
                            }
                            continue;
                        }
                        // Text outside tags. Replacement characters are tracked here for the Data
                        // piece this text will become.
                        data.append(c);
                        charPos++;
                        if (c == DEFAULT_CHAR) {
                            if (badCharPos == -1) {
                                badCharPos = charPos;
                            }
                        }
                    }
                }
            }
        } catch (final IOException ex) {
            // An IOException whose message is "Premature EOF", in any case, is treated as the end
            // of input, and the pieces built so far are kept. Any other IOException is wrapped in
            // a ValidationException.
            if (ex.getMessage() != null) {
                if (ex.getMessage().equalsIgnoreCase(EOF)) {
                    // Do nothing
                } else {
                    throw new ValidationException(ex);
                }
            } else {
                throw new ValidationException(ex);
            }
        } finally {
            // Runs on every exit, including the null return for three NULs. It closes the debug
            // copy, drains and closes the reader, and closes the input stream, ignoring close
            // errors.
            if (debugCopy != null) {
                try {
                    debugCopy.close();
                } catch (final IOException e) {
                }
            }
            if (src != null) {
                readSourceToCompletion(src, httpStream, reader);
            }
            try {
                reader.getInputStream().close();
            } catch (final IOException e) {
            }
        }
        // Input ended inside a construct. An empty '<' gives an extra-start tag, an open comment a
        // BAD_COMMENT Data, an open CDATA section a CData holding only "<![CDATA[", and any other
        // text a tag missing its '>'. Unlike the pieces in the loop, this one goes to both lists
        // whatever the textarea or title state.
        if (withinTag) {
            Piece piece = null;
            if (newPiece.length() == 0) {
                piece = new Tag(NULL_STRING, lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                piece.setProblem(ValidationProblem.EXTRA_START_ERROR);
                piece.setMalformed(ValidationProblem.EXTRA_START);
            } else {
                if (inComment) {
                    piece = new Data(BAD_COMMENT, lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                    piece.setProblem(ValidationProblem.BAD_COMMENT_ERROR);
                    piece.setMalformed(ValidationProblem.MALFORMED);
                } else {
                    if (inCdata) {
                        piece = new CData(CDATA_SECTION, lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                        piece.setProblem(ValidationProblem.BAD_CDATA);
                        piece.setMalformed(ValidationProblem.MALFORMED);
                    } else {
                        piece = new Tag(newPiece.toString(), lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                        piece.setProblem(ValidationProblem.MISSING_END_ERROR);
                        piece.setMalformed(ValidationProblem.MISSING_END);
                        specialTagCheck(piece);
                    }
                }
            }
            pieces.add(piece);
            piecesH5.add(piece);
        } else {
            if (cssPage) {
                String styleDataStr = specialData.toString();
                if (styleDataStr.trim().length() > 0) {
                    if (cssLevel != null) {
                        final List<Piece> cssPieces = option.parseCSS(styleDataStr, lineNumber - styleLines,
                                ignoreMessages, includeMessages, validationLevel, cssLevel, true, null);
                        pieces.addAll(cssPieces);
                        piecesH5.addAll(cssPieces);
                    }
                    specialData = new StringBuilder();
                }
            } else {
                // Trailing text is kept only if it holds non-whitespace; initialData is not
                // checked here.
                if (data.length() > 0 && data.toString().trim().length() > 0) {
                    final Piece dataPiece = new Data(data.toString(), lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                    if (badCharPos > -1) {
                        dataPiece.setProblem(
                                new ValidationProblem(BAD_CHAR_SET_SPECIFIED + reader.getCharset(), ValidationProblem.BAD_CHARACTER),
                                badCharPos, badCharPos + 1);
                    }
                    pieces.add(dataPiece);
                    piecesH5.add(dataPiece);
                }
            }
        }
        // Index 0 holds every piece, and index 1 holds the HTML5 list.
        final List<List<Piece>> results = new ArrayList<>();
        results.add(pieces);
        results.add(piecesH5);
        return results;
    }

    /**
     * An HTTP source is read to its end after parsing, and if that read fails, the raw input
     * stream is drained instead. The reader is closed in every case, and errors while draining or
     * closing are dropped.
     */
    private void readSourceToCompletion(final PushbackReader src, final boolean httpStream, final TVReader reader) {
        try {
            if (httpStream) {
                while (src.read() != -1) {
                }
            }
        } catch (final IOException e) {
            try {
                final InputStream stream = reader.getInputStream();
                while (stream.read() != -1) {
                }
            } catch (final IOException ex) {
            }
        } finally {
            try {
                src.close();
            } catch (final IOException e) {
            }
        }
    }

    private PushbackReader lookForBOM(TVReader reader, CommandLineParser commandLineParser,
            List<Piece> pieces, List<Piece> piecesH5, boolean cssPage) throws IOException {
        final int validationLevel = commandLineParser.getValidationLevel();
        final Set<String> ignoreMessages  = commandLineParser.getIgnoreMessages ();
        final Set<String> includeMessages = commandLineParser.getIncludeMessages();
        boolean foundBOM = false;
        // A CSS page whose charset came from the HTTP header skips all detection, including the
        // BOM and the initialData check.
        if (cssPage && commandLineParser.getHttpCharset() != null) {
            return new PushbackReader(new BufferedReader(reader.getReader()), BUFFER_SIZE);
        }
        
        // The first two bytes decide the BOM: FE FF means UTF-16, FF FE means UTF-16LE, and EF BB
        // followed by BF means UTF-8.
        final InputStream stream = reader.getInputStream();
        final int firstByte = stream.read();
        final int secondByte = stream.read();
        if (firstByte == 0xFE && secondByte == 0xFF) {
            // UTF-16 (big-endian)
            foundBOM = true;
            final String httpCharset = commandLineParser.getHttpCharset();
            if (httpCharset != null) {
                if (!httpCharset.equalsIgnoreCase(UTF16) && !httpCharset.equalsIgnoreCase(UTF16BE)) {
                    final Piece piece = new Data(NULL_STRING, 1, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                    piece.setProblem(new ValidationProblem(BOM_UTF16 + HTTP_HEADER_SPECIFIES + httpCharset, ValidationProblem.BOM_MISMATCH));
                    pieces.add(piece);
                    piecesH5.add(piece);
                }
            } else {
                reader.setCharset(UTF16); 
                GeneralUtils.LOGGER.info(MODIFIED_TO_UTF16);
                commandLineParser.setBomCharset(UTF16);
            }
        } else if (firstByte == 0xFF && secondByte == 0xFE) {
            // UTF-16 (little-endian)
            foundBOM = true;
            final String httpCharset = commandLineParser.getHttpCharset();
            if (httpCharset != null) {
                // Same rule for a little-endian BOM: "UTF-16" or "UTF-16LE" in the header is
                // accepted without a problem.
                if (!httpCharset.equalsIgnoreCase(UTF16) && !httpCharset.equalsIgnoreCase(
                        UTF16LE)) {
                    final Piece piece = new Data(NULL_STRING, 1, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                    piece.setProblem(
                            new ValidationProblem(BOM_UTF16LE + HTTP_HEADER_SPECIFIES + httpCharset, ValidationProblem.BOM_MISMATCH));
                    pieces.add(piece);
                    piecesH5.add(piece);
                }
            } else {
                reader.setCharset(UTF16LE);
                GeneralUtils.LOGGER.info(MODIFIED_TO_UTF16LE);
                commandLineParser.setBomCharset(UTF16LE);
            }
        } else if (firstByte == 0xEF && secondByte == 0xBB) {
            // Only the UTF-8 charset has this beginning of BOM marker
            final int thirdByte = stream.read();
            // EF BB without BF is not taken as a BOM; the no-BOM path below then calls resetBuffer
            // before scanning again.
            if (thirdByte == 0xBF) {
                // Unicode BOM character (always FEFF) converted to UTF-8
                foundBOM = true;
                final String httpCharset = commandLineParser.getHttpCharset();
                if (httpCharset != null) {
                    if (!httpCharset.equalsIgnoreCase(UTF8)) {
                        final Piece piece = new Data(NULL_STRING, 1, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                        piece.setProblem(new ValidationProblem(BOM_UTF8 + HTTP_HEADER_SPECIFIES + httpCharset, ValidationProblem.BOM_MISMATCH));
                        pieces.add(piece);
                        piecesH5.add(piece);
                    }
                } else {
                    reader.setCharset(UTF8);
                    GeneralUtils.LOGGER.info(MODIFIED_TO_UTF8);
                    commandLineParser.setBomCharset(UTF8);
                }
            }
        }
        // Without a BOM, a first byte other than '<' marks leading text, so that text is emitted
        // even if blank.
        if (!foundBOM) {
            if (firstByte != TAG_START) {
                initialData = true;
            }
            reader.resetBuffer();
            // Charset sniffing runs only when the reader has no charset. For HTML it looks for an
            // encoding in any "<?xml" tag, then for a "<meta" tag carrying a charset. A CSS page
            // is only checked for a leading @charset rule. resetBuffer follows each scan.
            if (!reader.haveCharset()) {
                String charset = null;
                int i = -1;
                if (!cssPage) {
                    while ((i = stream.read()) != -1) {
                        final char c = (char) i;
                        if (c == TAG_START) {
                            // getNextChars consumes the four bytes after '<' and compares them
                            // case-insensitively with "?xml". A declaration without a usable
                            // encoding lets the scan go on to later tags.
                            if (XML.equalsIgnoreCase(getNextChars(stream, XML.length()))) {
                                // It is an XML file
                                charset = getCharset(stream, ENCODING, false);
                                if (charset != null) {
                                    break;
                                }
                            }
                        }
                    }
                    reader.resetBuffer();
                    if (charset == null) {
                        while ((i = stream.read()) != -1) {
                            final char c = (char) i;
                            if (c == TAG_START) {
                                // The meta scan runs only if no XML encoding was found; getCharset
                                // decides whether this meta tag names a charset at all.
                                if (META.equalsIgnoreCase(getNextChars(stream, META.length()))) {
                                    charset = getCharset(stream, CHARSET, true);
                                    if (charset != null) {
                                        break;
                                    }
                                }
                            }
                        }
                        reader.resetBuffer();
                    }
                } else {
                    if (AT_CHARSET.equalsIgnoreCase(getNextChars(stream, AT_CHARSET.length()))) {
                        charset = getAtCharset(stream);
                    }
                    reader.resetBuffer();
                }
                // A sniffed charset is applied to the reader, logged and recorded as the other
                // charset. getCharset and getAtCharset have already mapped unsupported names to
                // null.
                if (charset != null) {
                    reader.setCharset(charset);
                    GeneralUtils.LOGGER.info(MODIFIED_TO + charset);
                    commandLineParser.setOtherCharset(charset);
                }
            }
        }
        if (!cssPage && parser != null && parser.isPolyglot()) {
            if (reader.isExplicitlySetCharset() && reader.haveCharset()) {
                final String charset = reader.getCharset();
                if (!charset.equals(UTF8)) {
                    final Piece piece = new Data(NULL_STRING, 1, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                    piece.setProblem(new ValidationProblem(POLYGLOT_NOT_UTF8 + charset, ValidationProblem.NOT_UTF8));
                    pieces.add(piece);
                    piecesH5.add(piece);
                }
            } else {
                final Piece piece = new Data(NULL_STRING, 1, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                piece.setProblem(ValidationProblem.UTF8_NOT_SET);
                pieces.add(piece);
                piecesH5.add(piece);
            }
        }
        // reader.getReader() is called only after every setCharset above, and the main loop reads
        // from the pushback reader returned here.
        return new PushbackReader(new BufferedReader(reader.getReader()), BUFFER_SIZE);
    }

    /**
     * Reads the rest of the current tag up to and including '>', then returns the charset named by
     * attribute. It returns null if the tag is empty, lacks the needed markers, or names a charset
     * the JVM does not support.
     */
    private String getCharset(InputStream stream, String attribute, boolean meta) throws IOException {
        String charset;
        int i = -1;
        final StringBuilder sb = new StringBuilder();
        while ((i = stream.read()) != -1) {
            final char c = (char) i;
            if (c == TAG_END) {
                break;
            }
            sb.append(c);
        }
        if (sb.length() == 0) {
            return null;
        }
        // A meta tag counts only if, after lowercasing, it mentions "charset", or both
        // "http-equiv" and "content-type".
        if (meta) {
            final String tagContents = sb.toString().toLowerCase(Locale.ENGLISH);
            if (tagContents.indexOf(CHARSET_LC) == -1 &&
                    (tagContents.indexOf(HTTP_EQUIV) == -1 ||
                            tagContents.indexOf(CONTENT_TYPE) == -1)) {
                return null;
            }
        }
        // FileUtils.getCharset extracts the value. Charset.isSupported returns false for unknown
        // names and throws IllegalCharsetNameException for malformed ones; both cases become null.
        charset = FileUtils.getCharset(sb.toString(), attribute);
        if (charset != null) {
            try {
                if (!Charset.isSupported(charset)) {
                    charset = null;
                }
            } catch (final IllegalCharsetNameException e) {
                    charset = null;
            }
        }
        return charset;
    }

    private String getAtCharset(InputStream stream) throws IOException {
        int i = -1;
        final StringBuilder sb = new StringBuilder();
        boolean foundQuote = false;
        while ((i = stream.read()) != -1) {
            final char c = (char) i;
            if (c == '"') {
                foundQuote = true;
                continue;
            }
            if (c == ';') {
                if (foundQuote) {
                    break;
                }
            }
            sb.append(c);
            foundQuote = false;
        }
        if (sb.length() == 0) {
            return null;
        }
        String charset = sb.toString();
        try {
            if (!Charset.isSupported(charset)) {
                charset = null;
            }
        } catch (final IllegalCharsetNameException e) {
                charset = null;
        }
        return charset;
    }

    /**
     * Reads up to size bytes in a single read call and decodes them with the platform default
     * charset. A short read leaves zero bytes at the end, so the comparison with the expected text
     * fails.
     */
    private String getNextChars(InputStream stream, int size) throws IOException {
        final byte[] bytes = new byte[size];
        stream.read(bytes);
        return new String(bytes);
    }

    /**
     * Called for each character while a raw-text mode is on. type picks the recorded start tag and
     * the end-tag prefix, such as "</script" for SCRIPT_TYPE.
     */
    private void handleSpecial(int type, char c, List<Piece> pieces, List<Piece> piecesH5,
            int lineNumber, Set<String> ignoreMessages, Set<String> includeMessages) {
        Piece specialTag = null;
        String endTag = null;
        switch (type) {
            case SCRIPT_TYPE:
                specialTag = scriptTag;
                endTag = SCRIPT_ENDTAG;
                break;
            case STYLE_TYPE:
                specialTag = styleTag;
                endTag = STYLE_ENDTAG;
                break;
            case MATH_TYPE:
                specialTag = mathTag;
                endTag = MATH_ENDTAG;
                break;
            case SVG_TYPE:
                specialTag = svgTag;
                endTag = SVG_ENDTAG;
                break;
            case TEXTAREA_TYPE:
                specialTag = textAreaTag;
                endTag = TEXTAREA_ENDTAG;
                break;
            case TITLE_TYPE:
                specialTag = titleTag;
                endTag = TITLE_ENDTAG;
                break;
        }
        // The window uses the first endTag.length() slots of buffer, oldest first. On '>' it is
        // lowercased and compared with the prefix, so "</SCRIPT>" ends script mode but "</script
        // >" does not, because the space sits inside the window.
        final int bufferLen = endTag.length() - 1;
        if (c == TAG_END) {
            if (endTag.equals(new String(buffer, 0, bufferLen + 1).toLowerCase(Locale.ENGLISH))) {
                if (type == STYLE_TYPE && parseCss) {
                    // specialData still ends with the prefix itself, so endTag.length() characters
                    // are cut; "a{}</style" becomes "a{}".
                    String styleDataStr = specialData.substring(0, specialData.length() - bufferLen - 1);
                    boolean inCData = false;
                    // A CDATA wrapper is unwrapped. The opening marker is removed when the trimmed
                    // text starts with it, the closing "]]>" only if it then ends the trimmed
                    // text, and inCData is set only when both were found.
                    if (styleDataStr.trim().startsWith(CDATA_SECTION)) {
                        int index = styleDataStr.indexOf(CDATA_SECTION);
                        styleDataStr = styleDataStr.substring(0, index) +
                                styleDataStr.substring(index + CDATA_SECTION.length());
                        if (styleDataStr.trim().endsWith(CDATA_SECTION_END)) {
                            index = styleDataStr.lastIndexOf(CDATA_SECTION_END);
                            styleDataStr = styleDataStr.substring(0, index) +
                                    styleDataStr.substring(index + CDATA_SECTION_END.length());
                            inCData = true;
                        }
                    }
                    if (styleDataStr.trim().length() > 0) {
                        // In an XML document, style text outside CDATA is entity-decoded before
                        // CSS parsing.
                        if (isXml && !inCData) {
                            final String[] decodedStr = entityEncoder.decode(styleDataStr, false, false);
                            styleDataStr = decodedStr[0];
                        }
                        // The style start tag is told whether its content contains '{'.
                        specialTag.setStyle(styleDataStr.contains(LEFT_BRACE));
                        if (cssLevel != null) {
                            final List<Piece> cssPieces = option.parseCSS(styleDataStr, lineNumber - styleLines,
                                    ignoreMessages, includeMessages, validationLevel, cssLevel, false, specialTag);
                            pieces.addAll(cssPieces);
                            piecesH5.addAll(cssPieces);
                        }
                    }
                    specialData = new StringBuilder();
                } else if (type == TEXTAREA_TYPE || type == TITLE_TYPE) {
                    // Textarea and title text goes to piecesH5 as one Data piece if it holds
                    // non-whitespace. addH5EndTag then lets the main loop add the end tag it
                    // builds from the same '>'.
                    final String specialDataStr = specialData.substring(0, specialData.length() - bufferLen - 1);
                    if (specialDataStr.length() > 0 && specialDataStr.trim().length() > 0) {
                        final Piece dataPiece = new Data(specialDataStr, lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                        piecesH5.add(dataPiece);
                    }
                    specialData = new StringBuilder();
                    addH5EndTag = true;
                }
                // For the other four types the main loop never saw these characters, so the end
                // tag is built here from the window minus its '<', for example "/script". It is
                // added to both lists and paired with the start tag.
                if (type != TEXTAREA_TYPE && type != TITLE_TYPE) {
                    final Tag tag = new Tag(new String(buffer, 1, bufferLen), lineNumber, entityEncoder, ignoreMessages, includeMessages, validationLevel);
                    pieces.add(tag);
                    piecesH5.add(tag);
                    specialTag.setMatchingTag(tag);
                    tag.setMatchingTag(specialTag);
                }
                // Clearing the flag returns the main loop to normal scanning from the next
                // character.
                switch (type) {
                    case SCRIPT_TYPE:
                        inScript = false;
                        break;
                    case STYLE_TYPE:
                        inStyle = false;
                        break;
                    case MATH_TYPE:
                        inMath = false;
                        break;
                    case SVG_TYPE:
                        inSvg = false;
                        break;
                    case TEXTAREA_TYPE:
                        inTextArea = false;
                        break;
                    case TITLE_TYPE:
                        inTitle = false;
                        break;
                }
            } else {
                // A '>' that does not end the element is shifted into the window like any other
                // character and kept in the collected text.
                for (int i = 0; i < bufferLen; i++) {
                    buffer[i] = buffer[i + 1];
                }
                buffer[bufferLen] = c;
                if (type == STYLE_TYPE && parseCss || type == TEXTAREA_TYPE || type == TITLE_TYPE) {
                    specialData.append(c);
                }
            }
        } else {
            // Each character drops the oldest window slot and fills the last one; only style with
            // parseCss, textarea and title keep the text.
            for (int i = 0; i < bufferLen; i++) {
                buffer[i] = buffer[i + 1];
            }
            buffer[bufferLen] = c;
            if (type == STYLE_TYPE && parseCss || type == TEXTAREA_TYPE || type == TITLE_TYPE) {
                specialData.append(c);
            }
        }
    }

    /**
     * Turns raw-text modes on and off after a tag. A non-singleton start tag of script, style,
     * math, svg, textarea or title opens its mode only while none of the other five is open,
     * recording the start tag and clearing the window; the matching end tag closes it. Style also
     * resets styleLines, and textarea and title also set inTextAreaOrTitle. Any frameset start tag
     * sets frameset.
     */
    private void specialTagCheck(Piece piece) {
        final String element = piece.getStrippedElement();
        if (element != null && element.equals(SCRIPT) && !piece.isSingleton() &&
                !inStyle && !inMath && !inSvg && !inTextArea && !inTitle) {
            if (piece.isEndTag()) {
                inScript = false;
            } else {
                // A repeated start tag while the mode is already open keeps the first recorded tag
                // and does not clear the window.
                if (!inScript) {
                    inScript = true;
                    scriptTag = piece;
                    for (int i = 0; i < BUFFER_SIZE; i++) {
                        buffer[i] = (char) 0xFFFF;
                    }
                }
            }
        } else if (element != null && element.equals(STYLE) && !piece.isSingleton() &&
                    !inScript && !inMath && !inSvg && !inTextArea && !inTitle) {
            if (piece.isEndTag()) {
                inStyle = false;
            } else {
                if (!inStyle) {
                    inStyle = true;
                    styleLines = 0;
                    styleTag = piece;
                    for (int i = 0; i < BUFFER_SIZE; i++) {
                        buffer[i] = (char) 0xFFFF;
                    }
                }
            }
        } else if (element != null && element.equals(MATH) && !piece.isSingleton() &&
                    !inScript && !inStyle && !inSvg && !inTextArea && !inTitle) {
            if (piece.isEndTag()) {
                inMath = false;
            } else {
                if (!inMath) {
                    inMath = true;
                    mathTag = piece;
                    for (int i = 0; i < BUFFER_SIZE; i++) {
                        buffer[i] = (char) 0xFFFF;
                    }
                }
            }
        } else if (element != null && element.equals(SVG) && !piece.isSingleton() &&
                    !inScript && !inMath && !inStyle && !inTextArea && !inTitle) {
            if (piece.isEndTag()) {
                inSvg = false;
            } else {
                if (!inSvg) {
                    inSvg = true;
                    svgTag = piece;
                    for (int i = 0; i < BUFFER_SIZE; i++) {
                        buffer[i] = (char) 0xFFFF;
                    }
                }
            }
        } else if (element != null && element.equals(TEXTAREA) && !piece.isSingleton() &&
                    !inScript && !inMath && !inStyle && !inSvg && !inTitle) {
            if (piece.isEndTag()) {
                inTextArea = false;
            } else {
                if (!inTextArea) {
                    inTextArea = true;
                    inTextAreaOrTitle = true;
                    textAreaTag = piece;
                    for (int i = 0; i < BUFFER_SIZE; i++) {
                        buffer[i] = (char) 0xFFFF;
                    }
                }
            }
        } else if (element != null && element.equals(TITLE) && !piece.isSingleton() &&
                !inScript && !inMath && !inStyle && !inTextArea && !inSvg) {
            if (piece.isEndTag()) {
                inTitle = false;
            } else {
                if (!inTitle) {
                    inTitle = true;
                    inTextAreaOrTitle = true;
                    titleTag = piece;
                    for (int i = 0; i < BUFFER_SIZE; i++) {
                        buffer[i] = (char) 0xFFFF;
                    }
                }
            }
        } else if (element != null && element.equals(FRAMESET) && !piece.isEndTag()) {
            frameset = true;
        }
    }

    /**
     * Returns true when the tag settles the parser, which stops on-demand checks. "?xml" tags only
     * set isXml and return false, so a later doctype is still examined.
     */
    private boolean getParser(final Tag tag) throws ValidationException {
        if (tag.getStrippedElement() != null && tag.getStrippedElement().equals(XML)) {
            isXml = true;
        } else if (tag.getStrippedElement() != null && tag.getStrippedElement().equals(DOCTYPE)) {
            final Map<String, RealAttribute> attributes = tag.getAttributes();
            if (attributes != null) {
                for (final RealAttribute attr : attributes.values()) {
                    String val = attr.getValue();
                    if (attributes.size() == 1 && attributes.containsKey(HTML)) {
                        // A bare HTML doctype maps to the legacy-compat doctype
                        val = HTML5_DOCTYPE;
                    }
                    // Only values beginning with "-//", "ISO/IEC" or "about:" are looked up, and
                    // the first one that loads a DTD decides the result.
                    if (val.startsWith(SLASHES) || val.startsWith(ISO_IEC) || val.startsWith(ABOUT)) {
                        if (val.equalsIgnoreCase(parserDocType)) {
                            // It is not null but already correct
                            return true;
                        } else {
                            // An unknown identifier flags the tag and stops at once. When the
                            // DTD's object file cannot be opened, the loop goes on to later
                            // attributes, and if none succeeds the tag is flagged below.
                            String dtdName = SupportedDTDs.getDTDFromDocType(val);
                            if (dtdName == null) {
                                tag.setProblem(ValidationProblem.UNRECOGNISED_DTD);
                                return false;
                            } else {
                                if (HTML5_DTD.equals(dtdName) && isXml) {
                                    dtdName = XHTML5_DTD;
                                }
                                // Try to get a new parser
                                final InputStream dtd = FileUtils.getLocalInputStream(FileUtils.getInstallationFolder() + dtdName + OBJECT_SUFFIX);
                                if (dtd != null) {
                                    parserDocType = val;
                                    parser = DTDParser.getParser(dtd, dtdName);
                                    entityEncoder = parser.getEncoder();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // Reached when a doctype has no usable identifier or no DTD file could be opened.
            tag.setProblem(ValidationProblem.UNRECOGNISED_DTD);
        }
        return false;
    }

    /**
     * Returns the current DTDParser.
     * 
     * @return The DTDParser, or null if one was not detected.
     */

    public DTDParser getParser() {
        // A parser with no doctype from this document and none of its own is discarded here, so
        // later calls also return null.
        if (parser != null && parserDocType == null && parser.getOrigDocType() == null) {
            parser = null;
        }
        return parser;
    }

    /**
     * Returns the document type.
     * 
     * @return A string containing the document type, or null if there is
     * none.
     */

    public String getParserDocType() {
        return parserDocType;
    }

    /**
     * Reports on whether the document uses frames.
     * 
     * @return True if the document uses frames, otherwise false.
     */

    public boolean isFrameset() {
        return frameset;
    }

}
