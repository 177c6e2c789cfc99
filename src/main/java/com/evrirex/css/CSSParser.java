/*
 * Each public entry builds a parser for one call. Its cursor pos only moves forward as
 * parse(CSSPiece, int) reads comments, block ends and items in turn. An item ending in '{' is
 * pushed on the open stack, so later pieces take it as owner and its block kind as context until a
 * '}' pops it. Every piece goes through piece(), which appends it to the shared list and turns its
 * offset into a line number by binary search over the line starts.
 */
package com.evrirex.css;

import com.evrirex.sgml.Piece;
import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the text of a style sheet into CSSPieces: comments, at-rules, rules, declarations and
 * the ends of blocks. Strings, comments, brackets, url(...) and escapes are followed so that the
 * ';', '{' and '}' within them do not end a piece. Broken text (E700 to E711, E732) is kept with
 * the piece it is in, for the CSS validation to record, and parsing carries on with the next piece.
 */
public final class CSSParser {

    /**
     * Anchored to the end of the value, with any case and any spacing between '!' and 'important'.
     */
    private static final Pattern IMPORTANT = Pattern.compile("!\\s*important\\s*$", Pattern.CASE_INSENSITIVE);

    private final String css;
    private final int startLine;
    /** where each line of the text starts */
    private final int[] lineStarts;
    private final Set<String> ignoreMessages;
    private final Set<String> includeMessages;
    private final int validationLevel;
    private final CSSPiece.Sheet sheet;
    private final List<Piece> pieces = new ArrayList<>();
    /** the rules and at-rules whose blocks are open, innermost first */
    private final Deque<CSSPiece> open = new ArrayDeque<>();
    private int pos;

    private CSSParser(String css, int startLine, Set<String> ignoreMessages, Set<String> includeMessages,
            int validationLevel, boolean cssPage) {
        this.css = css;
        this.startLine = startLine;
        this.ignoreMessages = ignoreMessages;
        this.includeMessages = includeMessages;
        this.validationLevel = validationLevel;
        this.sheet = new CSSPiece.Sheet(cssPage);
        // Index 0 stays 0 for the first line, each '\n' adds the offset after it, and the array
        // doubles when full. For "a\nb\n" the result is {0, 2, 4}.
        int[] starts = new int[16];
        int lines = 1;
        for (int i = 0; i < css.length(); i++) {
            if (css.charAt(i) == '\n') {
                if (lines == starts.length) {
                    starts = Arrays.copyOf(starts, lines * 2);
                }
                starts[lines++] = i + 1;
            }
        }
        lineStarts = Arrays.copyOf(starts, lines);
    }

    /**
     * Parses a style sheet: the text of a style element or of a CSS page.
     *
     * @param startLine the line on which the text starts
     * @param cssPage true for a CSS page, false for a style element
     * @return the pieces in the order of the text
     */
    public static List<Piece> parse(String css, int startLine, Set<String> ignoreMessages, Set<String> includeMessages,
            int validationLevel, boolean cssPage) {
        CSSParser parser = new CSSParser(css, startLine, ignoreMessages, includeMessages, validationLevel, cssPage);
        parser.parse(null, CSSPiece.RULES);
        return parser.pieces;
    }

    /**
     * Parses the declarations of a style attribute.
     *
     * @return its pieces, held by a rule that is not in the text
     */
    static List<Piece> parseStyle(String style) {
        CSSParser parser = new CSSParser(style, 1, null, null, 0, false);
        // The holding rule is made directly rather than through piece(), so it is not in the
        // returned list; its DECLARATIONS block makes the attribute's top-level items parse as
        // declarations it owns.
        CSSPiece rule = new CSSPiece("", 1, null, null, 0, CSSPiece.RULE, parser.sheet, null, CSSPiece.RULES, 0);
        rule.block = CSSPiece.DECLARATIONS;
        parser.parse(rule, CSSPiece.DECLARATIONS);
        return parser.pieces;
    }

    /**
     * @return the url(...) values of a style attribute
     */
    public static List<String> getLinks(String style) {
        List<String> links = new ArrayList<>();
        CSSToken.urls(CSSToken.tokenize(CSSToken.stripComments(style)), links);
        return links;
    }

    private void parse(CSSPiece root, int rootContext) {
        int n = css.length();
        while (true) {
            while (pos < n && Character.isWhitespace(css.charAt(pos))) {
                pos++;
            }
            if (pos >= n) {
                break;
            }
            // '<!--' and '-->' are skipped only at the top level of a style element or page, with
            // no root and no open block; anywhere else they are read as part of an item.
            if (root == null && open.isEmpty() && (css.startsWith("<!--", pos) || css.startsWith("-->", pos))) {
                pos += css.startsWith("<!--", pos) ? 4 : 3; // the HTML comment around a style sheet
                continue;
            }
            CSSPiece owner = open.isEmpty() ? root : open.peek();
            int context = open.isEmpty() ? rootContext : open.peek().block;
            if (css.startsWith("/*", pos)) {
                // An unclosed comment runs to the end of the text and carries
                // BAD_CSS_COMMENT_ERROR, after which the loop ends.
                int end = css.indexOf("*/", pos + 2);
                int stop = end < 0 ? n : end + 2;
                CSSPiece comment = piece(CSSPiece.COMMENT, css.substring(pos, stop), pos, owner, context);
                if (end < 0) {
                    comment.syntaxProblems.add(ValidationProblem.BAD_CSS_COMMENT_ERROR);
                }
                pos = stop;
            } else if (css.charAt(pos) == '}') {
                // The END piece is owned by the block it closes and takes that opener's own
                // context, so it sits at the opener's level; a '}' with nothing open gets
                // MISSING_SELECTOR and the root context.
                CSSPiece opener = open.poll();
                CSSPiece end = piece(CSSPiece.END, "}", pos, opener, opener == null ? rootContext : opener.context);
                if (opener == null) {
                    end.syntaxProblems.add(ValidationProblem.MISSING_SELECTOR);
                }
                pos++;
            } else {
                item(owner, context);
            }
        }
        for (CSSPiece opener : open) {
            opener.syntaxProblems.add(ValidationProblem.MISSING_BLOCK_END);
        }
    }

    /**
     * Reads an at-rule, a rule's selector or a declaration, up to the ';' or '{' that ends it
     * (both kept in its text), or the '}' of the block (not kept) or the end of the text.
     */
    private void item(CSSPiece owner, int context) {
        int n = css.length();
        int start = pos;
        // Problems wait here until the piece exists, since its kind is known only after the scan.
        List<ValidationProblem> found = new ArrayList<>();
        Deque<Character> brackets = new ArrayDeque<>();
        char end = 0;
        while (pos < n) {
            char c = css.charAt(pos);
            // An escape skips the backslash and the next character, which can put pos past n;
            // Math.min below brings it back.
            if (c == '\\') {
                pos += 2;
                continue;
            }
            if (c == '"' || c == '\'') {
                // A negative result marks an unclosed string, and -close - 1 is where scanning
                // resumes: for -8, at 7.
                int close = CSSToken.stringEnd(css, pos);
                if (close < 0) {
                    found.add(ValidationProblem.MISSING_CSS_QUOTE);
                    pos = -close - 1;
                } else {
                    pos = close + 1;
                }
                continue;
            }
            // Comments inside an item are skipped whole, so their ';', '{' or '}' do not end it;
            // an unclosed one ends the item at the end of the text.
            if (c == '/' && css.startsWith("/*", pos)) {
                int close = css.indexOf("*/", pos + 2);
                if (close < 0) {
                    found.add(ValidationProblem.BAD_CSS_COMMENT_ERROR);
                    pos = n;
                    break;
                }
                pos = close + 2;
                continue;
            }
            // url( counts only where a name starts, not inside one; its argument is skipped when
            // urlEnd gives a positive end, otherwise the characters are scanned singly.
            if ((c == 'u' || c == 'U') && css.regionMatches(true, pos, "url(", 0, 4)
                    && (pos == start || !CSSToken.isNameChar(css.charAt(pos - 1)))) {
                int close = CSSToken.urlEnd(css, pos + 4);
                if (close > 0) {
                    pos = close;
                    continue;
                }
            }
            if (c == '(' || c == '[') {
                brackets.push(c);
            } else if (c == ')' || c == ']') {
                // A closer that does not match the innermost opener is recorded and left unpopped,
                // and scanning goes on.
                if (!brackets.isEmpty() && brackets.peek() == (c == ')' ? '(' : '[')) {
                    brackets.pop();
                } else {
                    found.add(ValidationProblem.MISMATCHED_PAIR);
                }
            } else if (c == ';' || c == '{' || c == '}') {
                // A terminator still ends the item inside open brackets, adding BLOCK_NOT_LAST for
                // '}' or MISMATCHED_PAIR for ';' and '{'.
                if (!brackets.isEmpty()) {
                    found.add(c == '}' ? ValidationProblem.BLOCK_NOT_LAST : ValidationProblem.MISMATCHED_PAIR);
                }
                end = c;
                break;
            }
            pos++;
        }
        pos = Math.min(pos, n);
        if (end == 0 && !brackets.isEmpty()) {
            found.add(ValidationProblem.MISMATCHED_PAIR);
        }
        // body leaves out the terminator, while text keeps a ';' or '{' because pos moves past it
        // first; a '}' stays unread for parse() to close the block.
        String body = css.substring(start, pos);
        if (end == ';' || end == '{') {
            pos++;
        }
        String text = css.substring(start, pos).trim();
        String clean = CSSToken.stripComments(body).trim();
        // A ';' with only spaces or comments before it makes no piece unless something in it was
        // broken.
        if (clean.isEmpty() && end == ';' && found.isEmpty()) {
            return; // a stray ';'
        }
        CSSPiece piece;
        if (clean.startsWith("@")) {
            piece = piece(CSSPiece.AT_RULE, text, start, owner, context);
            // With no identifier after '@', nameEnd stays 1 and the empty name gives MISSING_RULE.
            // For "@media screen {", clean is "@media screen", so the name is "media" and the
            // value "screen".
            int nameEnd = CSSToken.isIdentStart(clean, 1) ? CSSToken.nameEnd(clean, 1) : 1;
            piece.name = clean.substring(1, nameEnd).toLowerCase(Locale.ENGLISH);
            piece.value = clean.substring(nameEnd).trim();
            if (piece.name.isEmpty()) {
                found.add(ValidationProblem.MISSING_RULE);
            } else if (end != ';' && end != '{') {
                found.add(ValidationProblem.MISSING_SEMI);
            }
            if (end == '{') {
                piece.block = blockOf(piece.name, context);
            }
            List<CSSToken> tokens = CSSToken.tokenize(piece.value);
            // @import keeps its first token when it is a string or url, with false so getLinks
            // always returns it.
            if (piece.name.equals("import") && !tokens.isEmpty()
                    && (tokens.get(0).type == CSSToken.STRING || tokens.get(0).type == CSSToken.URL)) {
                piece.links.put(tokens.get(0).text, false);
            }
        } else if (end == '{') {
            piece = piece(CSSPiece.RULE, text, start, owner, context);
            piece.value = clean;
            piece.block = CSSPiece.DECLARATIONS;
            if (clean.isEmpty()) {
                found.add(ValidationProblem.MISSING_SELECTOR);
            }
        } else if (context == CSSPiece.RULES || context == CSSPiece.KEYFRAMES) {
            piece = piece(CSSPiece.RULE, text, start, owner, context);
            piece.value = clean;
            found.add(ValidationProblem.MISSING_BLOCK);
        } else {
            piece = piece(CSSPiece.DECLARATION, text, start, owner, context);
            declaration(piece, clean, found);
        }
        piece.end = end;
        piece.syntaxProblems.addAll(found);
        // putIfAbsent keeps the first entry when a declaration names the same url twice.
        if (piece.kind == CSSPiece.DECLARATION) {
            List<String> urls = new ArrayList<>();
            CSSToken.urls(CSSToken.tokenize(piece.value), urls);
            for (String url : urls) {
                piece.links.putIfAbsent(url, true);
            }
        }
        if (piece.block >= 0) {
            open.push(piece);
        }
    }

    /**
     * Splits a declaration into its property's name and value and its !important.
     */
    private static void declaration(CSSPiece piece, String clean, List<ValidationProblem> found) {
        // The first ':' splits the name from the value, so later colons stay in the value. For
        // "color: red !IMPORTANT", name is "color", important is set and the value is "red".
        int colon = clean.indexOf(':');
        String name = colon < 0 ? clean : clean.substring(0, colon).trim();
        if (colon < 0) {
            found.add(ValidationProblem.INCOMPLETE_DECLARATION);
        } else if (name.isEmpty()) {
            found.add(ValidationProblem.NO_PROPERTY);
        } else if (!CSSToken.isIdent(name)) {
            found.add(ValidationProblem.BAD_IDENT);
        } else {
            String value = clean.substring(colon + 1).trim();
            Matcher m = IMPORTANT.matcher(value);
            if (m.find()) {
                piece.important = true;
                value = value.substring(0, m.start()).trim();
            }
            // On any problem the name stays null and the value empty; in a feature-values block an
            // empty value gives MISSING_FEATURE_VALUE_LIST.
            if (value.isEmpty()) {
                found.add(piece.context == CSSPiece.FEATURE_VALUES ? ValidationProblem.MISSING_FEATURE_VALUE_LIST
                        : ValidationProblem.INCOMPLETE_DECLARATION);
            } else {
                piece.name = name.toLowerCase(Locale.ENGLISH);
                piece.value = value;
            }
        }
    }

    /**
     * @return what the block of the at-rule holds
     */
    private static int blockOf(String name, int context) {
        if (context == CSSPiece.FEATURES) {
            return CSSPiece.FEATURE_VALUES;
        }
        // Names are compared in unprefixed form; any name not listed, such as font-face or page,
        // holds declarations.
        switch (CSSValidation.unprefixed(name)) {
            case "media":
            case "supports":
            case "document":
                return CSSPiece.RULES;
            case "keyframes":
                return CSSPiece.KEYFRAMES;
            case "font-feature-values":
                return CSSPiece.FEATURES;
            default:
                return CSSPiece.DECLARATIONS;
        }
    }

    private CSSPiece piece(int kind, String text, int start, CSSPiece owner, int context) {
        // binarySearch returns an exact line start's index or -(insertion point) - 1, and -line -
        // 2 gives the line before that point. With starts {0, 2, 4} and offset 3 the search
        // returns -3, so the piece is on startLine + 1.
        int line = Arrays.binarySearch(lineStarts, start);
        line = line >= 0 ? line : -line - 2;
        CSSPiece piece = new CSSPiece(text, startLine + line, ignoreMessages, includeMessages, validationLevel, kind,
                sheet, owner, context, start);
        pieces.add(piece);
        return piece;
    }
}
