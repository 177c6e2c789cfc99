package com.evrirex.css;

import com.evrirex.sgml.Piece;
import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A piece of a style sheet: a comment, an at-rule up to its ';' or '{', a rule's selector up to
 * its '{', a declaration, or a block's '}'. Its text is the source text; its line number is the
 * line on which it starts. The problems of its syntax are found when it is parsed and recorded
 * by the CSS validation, with the others.
 */
public class CSSPiece extends Piece {

    static final int COMMENT = 0, AT_RULE = 1, RULE = 2, DECLARATION = 3, END = 4;
    /** What a block holds */
    static final int RULES = 0, DECLARATIONS = 1, KEYFRAMES = 2, FEATURES = 3, FEATURE_VALUES = 4;

    /**
     * What the pieces of one style sheet (a style element, a style attribute or a CSS page)
     * share.
     */
    static final class Sheet {
        final boolean cssPage;

        Sheet(boolean cssPage) {
            this.cssPage = cssPage;
        }
    }

    final int kind;
    final Sheet sheet;
    /** The at-rule or rule whose block holds this piece (for an END piece, the one it ends), or null */
    final CSSPiece owner;
    /** What the block holding this piece holds */
    final int context;
    /** Where the piece starts in the style sheet's text */
    final int offset;
    /** The at-rule's name without '@' or the property's name, in lower case; null when missing */
    String name;
    /** The at-rule's prelude, the selector or the declaration's value, without comments */
    String value = "";
    boolean important;
    /** What the piece's block holds, or -1 when it has none */
    int block = -1;
    /** The character that ended the piece: ';', '{', '}' or 0 for the end of the text */
    char end;
    final List<ValidationProblem> syntaxProblems = new ArrayList<>();
    /** The links: true for url(...) values, which are only checked, false for @import */
    final Map<String, Boolean> links = new LinkedHashMap<>();

    CSSPiece(String text, int lineNumber, Set<String> ignoreMessages, Set<String> includeMessages, int validationLevel,
            int kind, Sheet sheet, CSSPiece owner, int context, int offset) {
        super(text, lineNumber, ignoreMessages, includeMessages, validationLevel);
        this.kind = kind;
        this.sheet = sheet;
        this.owner = owner;
        this.context = context;
        this.offset = offset;
    }

    /**
     * @param reportBroken true when broken links are reported
     * @return the links to test: @import always (they are followed), url(...) only to report them
     *         when broken; each with true when it is only checked and not followed
     */
    public Map<String, Boolean> getLinks(boolean reportBroken) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        links.forEach((link, dontFollow) -> {
            if (reportBroken || !dontFollow) {
                result.put(link, dontFollow);
            }
        });
        return result;
    }
}
