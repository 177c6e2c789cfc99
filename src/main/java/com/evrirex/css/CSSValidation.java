/*
 * Checks the CSS of a page's pieces in one pass over them in order. Style-sheet pieces get their
 * problems recorded on themselves; each start tag's style attribute is decoded, parsed into
 * declaration pieces and checked, with problems recorded against that attribute. check keeps
 * per-sheet state (import and namespace ordering, declared prefixes) and resets it whenever the
 * sheet changes, so the pieces of one sheet must come one after another. At-rules and rules whose
 * blocks are not checked go into a set that silences everything they own. Descriptor names are
 * collected during the pass, and the required ones are checked only after all pieces are seen.
 */
package com.evrirex.css;

import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.Tag;
import com.evrirex.validations.problem.CoreProblem;
import com.evrirex.validations.problem.ValidationProblem;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Validates the CSS of a page against the rules of a CSS level: the pieces of its style sheets
 * (style elements or a CSS page) and the style attributes of its tags. It records the syntax
 * problems found by the parser and checks the at-rules, their order and preludes, the selectors'
 * pseudo-classes and pseudo-elements, and each property's or descriptor's name and value.
 * Nothing is recorded where -tv-ignore-css is in force.
 */
public class CSSValidation implements Runnable {

    /**
     * Both the attribute that is read and the attribute that problems are recorded against.
     */
    private static final String STYLE = "style";
    /**
     * Pseudo-elements that may be written with one colon; they still count as pseudo-elements, so
     * whatever follows them is reported.
     */
    private static final Set<String> LEGACY_PSEUDO_ELEMENTS = Set.of("first-line", "first-letter", "before", "after");
    /**
     * Counter style names reported as INVALID_STYLE_NAME; the tokenizer lowercases identifiers, so
     * the test ignores case.
     */
    private static final Set<String> RESERVED_COUNTER_STYLES = Set.of("decimal", "default", "hanging", "inherit",
            "initial", "inline", "inside", "none", "outside");

    private final CSSRuleParser rules;
    private final boolean ignoreVendor;
    private final EntityEncoder encoder;
    private final List<Piece> pieces;

    // the style sheet being checked
    private CSSPiece.Sheet sheet;
    /** a rule other than @charset and @import has been seen in the style sheet */
    private boolean afterImports;
    /** a rule other than @charset, @import and @namespace has been seen in the style sheet */
    private boolean afterNamespaces;
    private final Set<String> namespaces = new HashSet<>();
    /** at-rules and rules whose blocks are not checked (unknown at-rules) */
    private final Set<CSSPiece> skipped = new HashSet<>();
    /** the descriptors given in each @font-face and @counter-style block */
    private final Map<CSSPiece, Set<String>> descriptors = new HashMap<>();

    /**
     * @param rules the rules of the CSS level
     * @param ignoreVendor true when vendor extensions are not reported
     * @param encoder decodes style attributes and escapes the texts of problems
     * @param pieces the pieces of the page
     */
    public CSSValidation(CSSRuleParser rules, boolean ignoreVendor, EntityEncoder encoder, List<Piece> pieces) {
        this.rules = rules;
        this.ignoreVendor = ignoreVendor;
        // A null encoder is replaced by a new default one, so later decode and encode calls need
        // no null checks.
        this.encoder = encoder == null ? new EntityEncoder() : encoder;
        this.pieces = pieces;
    }

    @Override
    public void run() {
        for (Piece piece : pieces) {
            if (piece instanceof CSSPiece) {
                CSSPiece css = (CSSPiece) piece;
                // Problems of a sheet piece are kept only if the piece accepts CSS validation
                // problems and does not already hold the same one.
                check(css, problem -> {
                    if (css.canRecordType(ValidationProblem.CSS_VALIDATION) && isNew(css, problem)) {
                        css.setProblem(problem);
                    }
                });
            } else if (piece instanceof Tag && !piece.isEndTag() && !piece.isVirtual() && !piece.isMalformed()
                    && piece.canRecordType(ValidationProblem.CSS_VALIDATION)) {
                // Only a non-empty style attribute is parsed; the tag itself was already checked
                // for CSS_VALIDATION, so the consumer below does not check it again.
                String style = piece.getAttr(STYLE);
                if (style != null && !style.isEmpty()) {
                    // The first element of the decoded result is parsed into declaration pieces.
                    // Their problems all land on the same tag, so isNew drops repeats, such as the
                    // same unknown property written twice.
                    for (Piece declaration : CSSParser.parseStyle(encoder.decode(style, false, false)[0])) {
                        check((CSSPiece) declaration, problem -> {
                            if (isNew(piece, problem)) {
                                piece.setProblemValue(problem, STYLE);
                            }
                        });
                    }
                }
            }
        }
        // Runs after every piece, once each @font-face and @counter-style block has reported its
        // descriptors. Example: @font-face with only src gets MISSING_FONT_DESCRIPTOR, and
        // @counter-style with neither type nor system gets MISSING_TYPE_DESCRIPTOR. The blocks are
        // visited in HashMap order, not page order.
        descriptors.forEach((rule, names) -> {
            if (rule.canRecordType(ValidationProblem.CSS_VALIDATION)) {
                if (rule.name.equals("font-face") && !(names.contains("font-family") && names.contains("src"))) {
                    rule.setProblem(ValidationProblem.MISSING_FONT_DESCRIPTOR);
                } else if (rule.name.equals("counter-style") && !names.contains("type") && !names.contains("system")) {
                    rule.setProblem(ValidationProblem.MISSING_TYPE_DESCRIPTOR);
                }
            }
        });
    }

    private void check(CSSPiece piece, Consumer<ValidationProblem> report) {
        // Entering another sheet restarts the ordering rules and forgets its namespaces; if two
        // sheets' pieces were interleaved, this state would reset midway.
        if (piece.sheet != sheet) {
            sheet = piece.sheet;
            afterImports = false;
            afterNamespaces = false;
            namespaces.clear();
        }
        // Parser syntax problems are reported even for pieces inside skipped blocks.
        piece.syntaxProblems.forEach(report);
        // A piece owned by a skipped block is not checked. If it opens a block itself, it is
        // skipped too, so whole nested trees are silenced: in @foo { @media x { a { } } }, every
        // piece below @foo is skipped.
        if (piece.owner != null && skipped.contains(piece.owner)) {
            if (piece.block >= 0) {
                skipped.add(piece);
            }
            return;
        }
        // Kinds other than these three return here and do not move the ordering state.
        switch (piece.kind) {
            case CSSPiece.AT_RULE:
                checkAtRule(piece, report);
                break;
            case CSSPiece.RULE:
                checkRule(piece, report);
                break;
            case CSSPiece.DECLARATION:
                checkDeclaration(piece, report);
                break;
            default:
                return;
        }
        // Only top-level rules and at-rules move the ordering flags, and only after their own
        // check, so an @import is judged by what came before it. An ordinary rule's name is taken
        // as "", which sets both flags. Unknown or misplaced top-level at-rules also set them,
        // since checkAtRule returns normally.
        if (piece.owner == null && piece.kind != CSSPiece.DECLARATION) {
            String name = piece.kind == CSSPiece.AT_RULE ? piece.name : "";
            afterImports |= !name.equals("charset") && !name.equals("import");
            afterNamespaces |= !name.equals("charset") && !name.equals("import") && !name.equals("namespace");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // at-rules

    private void checkAtRule(CSSPiece piece, Consumer<ValidationProblem> report) {
        String name = piece.name;
        // An at-rule without a name is left alone here.
        if (name.isEmpty()) {
            return;
        }
        // Vendor at-rules are reported (unless ignored) but not added to skipped; any declarations
        // directly in them are then dropped by checkDeclaration.
        if (isVendor(name)) {
            vendor("@" + name, report);
            return;
        }
        // A name is known if any of the three lists holds it: plain at-rules, margin rules or
        // feature blocks.
        boolean margin = rules.has("margin-rules", name);
        boolean feature = rules.has("feature-blocks", name);
        if (!rules.has("at-rules", name) && !margin && !feature) {
            report.accept(ValidationProblem.UNKNOWN_AT_RULE);
            skip(piece);
            return;
        }
        boolean statement = name.equals("charset") || name.equals("import") || name.equals("namespace");
        boolean allowed;
        // Margin rules belong directly in @page, feature blocks in a FEATURES context, and other
        // at-rules at top level. At level 3 they may also sit in a RULES context, except @charset,
        // @import and @namespace.
        if (margin) {
            allowed = piece.owner != null && "page".equals(piece.owner.name);
        } else if (feature) {
            allowed = piece.context == CSSPiece.FEATURES;
        } else {
            allowed = piece.owner == null || !statement && rules.isLevel3() && piece.context == CSSPiece.RULES;
        }
        if (!allowed) {
            report.accept(ValidationProblem.NOT_ALLOWED_HERE);
            skip(piece);
            return;
        }
        // A statement with a block, or a block at-rule ended by ';', is reported, but the prelude
        // is still checked.
        if (statement && piece.block >= 0) {
            report.accept(ValidationProblem.INVALID_AT_RULE);
        } else if (!statement && piece.end == ';') {
            report.accept(ValidationProblem.MISSING_BLOCK);
        }
        // The prelude is tokenized once and shared by the cases below; the media, page and
        // font-family checks read the raw prelude instead.
        List<CSSToken> tokens = CSSToken.tokenize(piece.value);
        switch (name) {
            case "charset":
                checkCharset(piece, tokens, report);
                break;
            case "import":
                if (afterImports) {
                    report.accept(ValidationProblem.IMP_MUST_BE_FIRST);
                }
                // The first token must be a string or url(); its text is what checkUri sees.
                if (tokens.isEmpty() || tokens.get(0).type != CSSToken.STRING && tokens.get(0).type != CSSToken.URL) {
                    report.accept(ValidationProblem.INVALID_AT_RULE);
                } else {
                    checkUri(tokens.get(0).text, report);
                    String value = piece.value;
                    // The first token's end in the raw prelude, with the quote taken at index 0 or
                    // "url(" as four characters. Example: "a.css" screen gives stringEnd 6, end 7,
                    // media "screen"; url(a.css) print gives urlEnd 10 and media "print".
                    int end = tokens.get(0).type == CSSToken.STRING ? CSSToken.stringEnd(value, 0) + 1 : CSSToken.urlEnd(value, 4);
                    String media = value.substring(Math.max(end, 0)).trim();
                    if (!media.isEmpty()) {
                        // Media after @import is checked only when the rules define the media type
                        // "all"; otherwise any media list makes the rule invalid.
                        if (rules.has("media-types", "all")) {
                            checkMediaList(media, report);
                        } else {
                            report.accept(ValidationProblem.INVALID_AT_RULE);
                        }
                    }
                }
                break;
            case "namespace":
                if (afterNamespaces) {
                    report.accept(ValidationProblem.NAMESPACE_MUST_BE_FIRST);
                }
                // Valid forms are a string or url alone, or an identifier prefix then one.
                // Example: svg url(x) records "svg" for namespace-prefix checks; an invalid form
                // records nothing.
                CSSToken last = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
                if (last == null || tokens.size() > 2 || last.type != CSSToken.STRING && last.type != CSSToken.URL
                        || tokens.size() == 2 && tokens.get(0).type != CSSToken.IDENT) {
                    report.accept(ValidationProblem.INVALID_AT_RULE);
                } else if (tokens.size() == 2) {
                    namespaces.add(tokens.get(0).text);
                }
                break;
            case "media":
                checkMediaList(piece.value, report);
                break;
            case "page":
                checkPage(piece.value, report);
                break;
            case "font-face":
                // @font-face takes no prelude.
                if (!piece.value.isEmpty()) {
                    report.accept(ValidationProblem.INVALID_AT_RULE);
                }
                // Registers the block so checkDescriptor collects its descriptor names for the
                // check in run.
                descriptors.put(piece, new HashSet<>());
                break;
            case "counter-style":
                // Exactly one identifier is allowed, and it must not be reserved: @counter-style
                // none gives INVALID_STYLE_NAME.
                if (tokens.size() != 1 || tokens.get(0).type != CSSToken.IDENT) {
                    report.accept(ValidationProblem.INVALID_AT_RULE);
                } else if (RESERVED_COUNTER_STYLES.contains(tokens.get(0).text)) {
                    report.accept(ValidationProblem.INVALID_STYLE_NAME);
                }
                descriptors.put(piece, new HashSet<>());
                break;
            case "font-feature-values":
                checkFontFamilies(piece.value, report);
                break;
            case "keyframes":
                // A keyframes name is a single identifier or string.
                if (tokens.size() != 1 || tokens.get(0).type != CSSToken.IDENT && tokens.get(0).type != CSSToken.STRING) {
                    report.accept(ValidationProblem.INVALID_AT_RULE);
                }
                break;
            default:
                if (!piece.value.isEmpty()) {
                    report.accept(ValidationProblem.INVALID_AT_RULE); // margin rules and feature blocks
                }
        }
    }

    /**
     * Only pieces with a block own anything, so statements need not be remembered.
     */
    private void skip(CSSPiece piece) {
        if (piece.block >= 0) {
            skipped.add(piece);
        }
    }

    private void checkCharset(CSSPiece piece, List<CSSToken> tokens, Consumer<ValidationProblem> report) {
        // @charset is allowed only in a CSS page, and must sit at offset 0 written exactly as
        // @charset followed by one space and a double quote. Example: @charset 'utf-8'; at offset
        // 0 still gets CS_MUST_BE_FIRST.
        if (!piece.sheet.cssPage) {
            report.accept(ValidationProblem.CS_NOT_ALLOWED_HERE);
        } else if (piece.offset != 0 || !piece.getText().startsWith("@charset \"")) {
            report.accept(ValidationProblem.CS_MUST_BE_FIRST);
        }
        if (tokens.size() != 1 || tokens.get(0).type != CSSToken.STRING) {
            report.accept(ValidationProblem.INVALID_AT_RULE);
            return;
        }
        boolean known;
        // Charset.isSupported throws IllegalArgumentException (including
        // IllegalCharsetNameException) for malformed names; these count as unknown charsets.
        try {
            known = Charset.isSupported(tokens.get(0).text);
        } catch (IllegalArgumentException e) {
            known = false;
        }
        if (!known) {
            report.accept(ValidationProblem.CS_BAD_CHARSET);
        }
    }

    /**
     * Checks the media types (CSS 2.1) or media queries (CSS 3) of @media or @import.
     */
    private void checkMediaList(String list, Consumer<ValidationProblem> report) {
        // Parts are split at commas outside strings and brackets, and lowercased. An empty part,
        // as in "screen,,print", gives MISSING_MEDIA. Below level 3, each part must be a bare
        // media type.
        for (String part : CSSToken.split(list, ',')) {
            String query = part.trim().toLowerCase(Locale.ENGLISH);
            if (query.isEmpty()) {
                report.accept(ValidationProblem.MISSING_MEDIA);
            } else if (!rules.isLevel3()) {
                if (!rules.has("media-types", query)) {
                    report.accept(problem(ValidationProblem.INVALID_MEDIA, "Unknown media type: " + query));
                }
            } else {
                checkMediaQuery(query, report);
            }
        }
    }

    /**
     * [only | not]? type [and (expression)]* | (expression) [and (expression)]*
     */
    private void checkMediaQuery(String query, Consumer<ValidationProblem> report) {
        // 0 at the start, 1 after only/not, 2 after a type or expression, 3 after "and"
        int state = 0;
        int n = query.length();
        for (int i = 0; i < n;) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' && (state == 0 || state == 3)) {
                int close = query.indexOf(')', i);
                if (close < 0) {
                    report.accept(ValidationProblem.INVALID_AT_RULE);
                    return;
                }
                checkMediaExpression(query.substring(i + 1, close), report);
                state = 2;
                i = close + 1;
            } else if (c == ':') {
                report.accept(ValidationProblem.MEDIA_QUERY_PARSING_ERROR);
                return;
            } else if (CSSToken.isIdentStart(query, i)) {
                int end = CSSToken.nameEnd(query, i);
                String word = query.substring(i, end);
                // "only" and "not" count only as the first word; later they are read as a type or
                // as an error.
                if (state == 0 && (word.equals("only") || word.equals("not"))) {
                    state = 1;
                } else if (state < 2) {
                    if (!rules.has("media-types", word)) {
                        report.accept(problem(ValidationProblem.INVALID_MEDIA, "Unknown media type: " + word));
                    }
                    state = 2;
                } else if (state == 2 && word.equals("and")) {
                    state = 3;
                } else {
                    report.accept(ValidationProblem.INVALID_AT_RULE);
                    return;
                }
                i = end;
            } else {
                report.accept(ValidationProblem.INVALID_AT_RULE);
                return;
            }
        }
        // The query must end after a type or expression: "screen and" ends in state 3 and "only"
        // in state 1, and both are invalid.
        if (state != 2) {
            report.accept(ValidationProblem.INVALID_AT_RULE);
        }
    }

    /**
     * ( feature [: value]? )
     */
    private void checkMediaExpression(String expression, Consumer<ValidationProblem> report) {
        // The expression is split at the first colon, and a second colon is a parsing error. A
        // feature without a value is fine unless it starts with min- or max-: "(min-width)" gives
        // BAD_MEDIA_VALUE with an empty value.
        int colon = expression.indexOf(':');
        String feature = (colon < 0 ? expression : expression.substring(0, colon)).trim();
        String value = colon < 0 ? null : expression.substring(colon + 1).trim();
        if (feature.isEmpty() || value != null && (value.isEmpty() || value.indexOf(':') >= 0)) {
            report.accept(ValidationProblem.MEDIA_QUERY_PARSING_ERROR);
        } else if (isVendor(feature)) {
            vendor(feature, report);
        } else if (rules.definition("media-features", feature) == null) {
            report.accept(problem(ValidationProblem.UNKNOWN_MEDIA_FEATURE, ValidationProblem.UNKNOWN_FEATURE_TEXT + feature));
        } else if (value == null ? feature.startsWith("min-") || feature.startsWith("max-")
                : !rules.matches("media-features", feature, value)) {
            report.accept(problem(ValidationProblem.BAD_MEDIA_VALUE, "Invalid value for the media feature '" + feature
                    + "': " + (value == null ? "" : value) + ". Allowed: " + rules.definition("media-features", feature)));
        }
    }

    /**
     * CSS 2.1: @page [:first | :left | :right]?; CSS 3 also a page name and several pseudo-classes.
     */
    private void checkPage(String selector, Consumer<ValidationProblem> report) {
        // The name is the text before the first colon, and each later colon starts a pseudo. split
        // with -1 keeps empty pieces, so "a:" yields "" as a pseudo, which must then appear in
        // page-pseudos. Below level 3, the name must be empty and at most one pseudo is allowed.
        int colon = selector.indexOf(':');
        String name = (colon < 0 ? selector : selector.substring(0, colon)).trim();
        String[] pseudos = colon < 0 ? new String[0] : selector.substring(colon + 1).split(":", -1);
        boolean valid = name.isEmpty() || rules.isLevel3() && CSSToken.isIdent(name);
        valid &= pseudos.length <= 1 || rules.isLevel3();
        for (String pseudo : pseudos) {
            valid &= rules.has("page-pseudos", pseudo.toLowerCase(Locale.ENGLISH));
        }
        if (!valid) {
            report.accept(ValidationProblem.INVALID_PAGE_SELECTOR);
        }
    }

    private void checkFontFamilies(String list, Consumer<ValidationProblem> report) {
        if (list.isEmpty()) {
            report.accept(ValidationProblem.MISSING_FONT_FAMILY);
            return;
        }
        // Each family is one string, or one or more identifiers: Foo Bar, "Baz" passes, while
        // "Foo" Bar does not. Checking stops at the first bad family, so at most one problem is
        // reported.
        for (String family : CSSToken.split(list, ',')) {
            List<CSSToken> tokens = CSSToken.tokenize(family);
            boolean valid = !tokens.isEmpty();
            for (CSSToken token : tokens) {
                valid &= token.type == CSSToken.IDENT || tokens.size() == 1 && token.type == CSSToken.STRING;
            }
            if (!valid) {
                report.accept(ValidationProblem.INVALID_FONT_FAMILY);
                return;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // rules and selectors

    private void checkRule(CSSPiece piece, Consumer<ValidationProblem> report) {
        if (piece.block < 0 || piece.value.isEmpty()) {
            return; // no block, or no selector: found by the parser
        }
        // A rule in any other context is skipped along with its block, so its declarations are not
        // checked.
        if (piece.context != CSSPiece.RULES && piece.context != CSSPiece.KEYFRAMES) {
            report.accept(ValidationProblem.NOT_ALLOWED_HERE);
            skip(piece);
        } else if (piece.context == CSSPiece.KEYFRAMES) {
            checkKeyframeSelector(piece.value, report);
        } else {
            checkSelectors(piece.value, report);
        }
    }

    private void checkKeyframeSelector(String selector, Consumer<ValidationProblem> report) {
        // Each part is from, to, or a 0–100 percentage with optional decimals. Only from and to
        // are checked for duplicates. Example: "150%" and "-5%" give NOT_VALID_PERCENT.
        Set<String> seen = new HashSet<>();
        for (String part : CSSToken.split(selector, ',')) {
            String key = part.trim().toLowerCase(Locale.ENGLISH);
            if (key.isEmpty()) {
                report.accept(ValidationProblem.MISSING_SELECTOR);
            } else if (key.equals("from") || key.equals("to")) {
                if (!seen.add(key)) {
                    report.accept(ValidationProblem.KEYFRAME_DUPLICATE);
                }
            } else if (!key.matches("\\d+(\\.\\d+)?%") || Double.parseDouble(key.substring(0, key.length() - 1)) > 100) {
                report.accept(ValidationProblem.NOT_VALID_PERCENT);
            }
        }
    }

    /**
     * Checks a group of selectors: each made of compound selectors (type or universal selector,
     * .class, #id, [attribute], :pseudo-class, ::pseudo-element) joined by combinators.
     */
    private void checkSelectors(String group, Consumer<ValidationProblem> report) {
        for (String selector : CSSToken.split(group, ',')) {
            String s = selector.trim();
            if (s.isEmpty()) {
                report.accept(ValidationProblem.MISSING_SELECTOR);
                continue;
            }
            // True at the start and after each combinator, so a dangling or leading combinator ("a
            // >", "> a") ends with MISSING_SELECTOR.
            boolean needCompound = true;
            // Shared with compound, which advances the position and sets the flag after a
            // pseudo-element. The flag survives across compounds, so in "p::before span" the
            // second compound is reported.
            int[] state = {0, 0}; // position, 1 after a pseudo-element
            while (state[0] < s.length()) {
                char c = s.charAt(state[0]);
                if (Character.isWhitespace(c)) {
                    state[0]++;
                } else if (">+~".indexOf(c) >= 0) {
                    if (needCompound) {
                        break;
                    }
                    needCompound = true;
                    state[0]++;
                } else if (state[1] == 1) {
                    report.accept(ValidationProblem.PSEUDO_ELEMENT);
                    needCompound = false;
                    break;
                } else if (compound(s, state, report)) {
                    needCompound = false;
                } else {
                    // compound already reported the problem, so MISSING_SELECTOR is not added on
                    // top.
                    needCompound = false;
                    break;
                }
            }
            if (needCompound) {
                report.accept(ValidationProblem.MISSING_SELECTOR);
            }
        }
    }

    /**
     * Reads a compound selector from state[0], checking its names and pseudo-classes.
     *
     * @return false when a problem ends the check of the selector
     */
    private boolean compound(String s, int[] state, Consumer<ValidationProblem> report) {
        int n = s.length();
        int i = state[0];
        // the type selector or universal selector, with its namespace prefix
        int end = i < n && s.charAt(i) == '*' ? i + 1 : CSSToken.isIdentStart(s, i) ? CSSToken.nameEnd(s, i) : i;
        // A '|' not followed by '=' ends a namespace prefix. An empty or "*" prefix is not
        // checked; at level 3, "svg|rect" with no @namespace svg in this sheet gives
        // UNKNOWN_NAMESPACE.
        if (end < n && s.charAt(end) == '|' && (end + 1 >= n || s.charAt(end + 1) != '=')) {
            String prefix = s.substring(i, end);
            if (rules.isLevel3() && !prefix.isEmpty() && !prefix.equals("*") && !namespaces.contains(prefix)) {
                report.accept(problem(ValidationProblem.UNKNOWN_NAMESPACE, "Undeclared namespace prefix: " + prefix));
            }
            i = end + 1;
            end = i < n && s.charAt(i) == '*' ? i + 1 : CSSToken.isIdentStart(s, i) ? CSSToken.nameEnd(s, i) : i;
        }
        i = end;
        // Reads simple selectors until whitespace or a combinator ends the compound.
        while (i < n && !Character.isWhitespace(s.charAt(i)) && ">+~".indexOf(s.charAt(i)) < 0) {
            char c = s.charAt(i);
            // After a pseudo-element only ':' gets through here; a following pseudo is read in
            // full and then reported below, so nothing may follow a pseudo-element.
            if (state[1] == 1 && c != ':') {
                report.accept(ValidationProblem.PSEUDO_ELEMENT);
                return false;
            }
            // '.' or '#' without an identifier after it falls through to BAD_IDENT.
            if ((c == '.' || c == '#') && CSSToken.isIdentStart(s, i + 1)) {
                i = CSSToken.nameEnd(s, i + 1);
            } else if (c == '[') {
                // The attribute selector's contents are not checked; an unclosed '[' swallows the
                // rest.
                int close = s.indexOf(']', i);
                i = close < 0 ? n : close + 1;
            } else if (c == ':') {
                boolean doubleColon = s.startsWith("::", i);
                i += doubleColon ? 2 : 1;
                if (!CSSToken.isIdentStart(s, i)) {
                    report.accept(ValidationProblem.BAD_IDENT);
                    return false;
                }
                int nameEnd = CSSToken.nameEnd(s, i);
                String name = s.substring(i, nameEnd).toLowerCase(Locale.ENGLISH);
                String args = null;
                i = nameEnd;
                if (i < n && s.charAt(i) == '(') {
                    // The matching ')' is found with split, which ignores parentheses and brackets
                    // inside strings and nesting. Example: for ":not(a[b])" the first part is
                    // "a[b]", of length 4. Without a closing ')', the arguments run to the end.
                    int close = CSSToken.split(s.substring(i + 1), ')').get(0).length() + i + 1;
                    args = s.substring(i + 1, Math.min(close, n));
                    i = Math.min(close + 1, n);
                }
                if (state[1] == 1) {
                    report.accept(ValidationProblem.PSEUDO_ELEMENT);
                    return false;
                }
                // A pseudo is an element if written with "::" or if it is a legacy name. A
                // pseudo-class with arguments is looked up as name + "()", so ":nth-child(2)"
                // needs "nth-child()". "::" below level 3 is unknown.
                boolean element = doubleColon || LEGACY_PSEUDO_ELEMENTS.contains(name);
                if (isVendor(name)) {
                    vendor((doubleColon ? "::" : ":") + name, report);
                } else if (doubleColon && !rules.isLevel3() || (element ? !rules.has("pseudo-elements", name)
                        : !rules.has("pseudo-classes", args == null ? name : name + "()"))) {
                    report.accept(ValidationProblem.UNKNOWN_PSEUDO);
                } else if (name.equals("not") && args != null) {
                    checkSelectors(args, report);
                }
                // Set even for an unknown pseudo-element, so anything after it is still reported.
                if (element) {
                    state[1] = 1;
                }
            } else {
                report.accept(ValidationProblem.BAD_IDENT);
                return false;
            }
        }
        state[0] = i;
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // declarations

    private void checkDeclaration(CSSPiece piece, Consumer<ValidationProblem> report) {
        if (piece.name == null || !piece.syntaxProblems.isEmpty()) {
            return; // broken: found by the parser
        }
        CSSPiece owner = piece.owner;
        // Declarations with no owner, or placed directly in a FEATURES context, are not allowed.
        if (owner == null || piece.context == CSSPiece.FEATURES) {
            report.accept(ValidationProblem.NOT_ALLOWED_HERE);
            return;
        }
        // Inside a feature block, the owner's name chooses how many integers the value may hold.
        if (piece.context == CSSPiece.FEATURE_VALUES) {
            if (piece.important) {
                report.accept(ValidationProblem.IMPORTANT_NOT_ALLOWED);
            }
            checkFeatureValues(owner.name, piece.value, report);
            return;
        }
        String section = null;
        // Picks the definition section. @font-face and @counter-style use their own descriptors.
        // In @page, names defined under "@page" are descriptors and the rest are properties.
        // Margin rules and ordinary rules use properties.
        if (owner.kind == CSSPiece.AT_RULE) {
            if (owner.name.equals("font-face") || owner.name.equals("counter-style")) {
                section = "@" + owner.name;
            } else if (owner.name.equals("page") && rules.definition("@page", piece.name) != null) {
                section = "@page";
            } else if (!owner.name.equals("page") && !rules.has("margin-rules", owner.name)) {
                return; // the declarations of an unknown or vendor at-rule
            }
        }
        if (section != null) {
            checkDescriptor(piece, section, report);
        } else {
            checkProperty(piece, report);
            // !important is reported in the declarations of a rule inside @keyframes.
            if (piece.important && owner.context == CSSPiece.KEYFRAMES) {
                report.accept(ValidationProblem.IMPORTANT_NOT_ALLOWED);
            }
        }
    }

    private void checkProperty(CSSPiece piece, Consumer<ValidationProblem> report) {
        String name = piece.name;
        if (isVendor(name)) {
            vendor(name, report);
            return;
        }
        String definition = rules.definition("properties", name);
        if (definition == null) {
            report.accept(problem(ValidationProblem.UNKNOWN_PROPERTY, ValidationProblem.UNKNOWN_PROP_TEXT + name));
            return;
        }
        checkValue(piece, "properties", ValidationProblem.BAD_VALUE, "property", report);
    }

    private void checkDescriptor(CSSPiece piece, String section, Consumer<ValidationProblem> report) {
        // The name is recorded before its validity is checked, so even a disallowed descriptor
        // counts for run's required-descriptor check. Owners that were not registered, such as
        // @page, record nothing.
        Set<String> given = descriptors.get(piece.owner);
        if (given != null) {
            given.add(piece.name);
        }
        if (rules.definition(section, piece.name) == null) {
            report.accept(ValidationProblem.NOT_ALLOWED_HERE);
            return;
        }
        // !important is allowed only for @page descriptors.
        if (piece.important && !section.equals("@page")) {
            report.accept(ValidationProblem.IMPORTANT_NOT_ALLOWED);
        }
        checkValue(piece, section, ValidationProblem.BAD_DESCRIPTOR_VALUE, "descriptor", report);
    }

    /**
     * Checks a declaration's value against the definition of its name; a value that does not
     * match is reported as a vendor extension when it holds one.
     */
    private void checkValue(CSSPiece piece, String section, CoreProblem bad, String what,
            Consumer<ValidationProblem> report) {
        String name = piece.name;
        String value = piece.value;
        // Each url the parser collected in the piece's links is checked for its characters.
        for (String url : piece.links.keySet()) {
            checkUri(url, report); // the url(...) values, found by the parser
        }
        List<CSSToken> tokens = CSSToken.tokenize(value);
        // A single global keyword from the rules passes for properties and descriptors alike; any
        // other value must match the definition.
        if (tokens.size() == 1 && tokens.get(0).type == CSSToken.IDENT && rules.has("globals", tokens.get(0).text)
                || rules.matches(section, name, tokens)) {
            return;
        }
        // A non-matching value that holds a vendor identifier or function is reported as a vendor
        // extension instead; with ignoreVendor, nothing is reported for it at all.
        String extension = vendorToken(tokens);
        if (extension != null) {
            vendor(extension, report);
        } else {
            // The message shows the definition and, for properties, the global keywords this level
            // defines.
            StringBuilder allowed = new StringBuilder(rules.definition(section, name));
            if (section.equals("properties")) {
                for (String global : new String[] {"inherit", "initial", "unset"}) {
                    if (rules.has("globals", global)) {
                        allowed.append(" | ").append(global);
                    }
                }
            }
            report.accept(problem(bad, "Invalid value for the " + what + " '" + name + "': " + value + ". Allowed: " + allowed));
        }
    }

    /**
     * The declarations of @swash, @styleset and the other feature blocks: a list of integers.
     */
    private void checkFeatureValues(String block, String value, Consumer<ValidationProblem> report) {
        List<CSSToken> tokens = CSSToken.tokenize(value);
        // @styleset takes any number of values, @character-variant one or two, and other blocks
        // exactly one; each must be an unsigned integer without a unit. Example: "1 2" in @swash
        // gives INVALID_FEATURE_VALUE_LIST.
        boolean valid = block.equals("styleset") || tokens.size() == 1 || block.equals("character-variant") && tokens.size() == 2;
        for (CSSToken token : tokens) {
            valid &= token.type == CSSToken.NUMBER && token.unit.isEmpty() && token.text.matches("\\d+");
        }
        if (!valid) {
            report.accept(ValidationProblem.INVALID_FEATURE_VALUE_LIST);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    /**
     * URIs may hold only printable US-ASCII characters other than space and &lt;&gt;"{}|\^`.
     */
    private static void checkUri(String uri, Consumer<ValidationProblem> report) {
        // Stops at the first bad character, so each uri is reported at most once.
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c <= ' ' || c > '~' || "<>\"{}|\\^`".indexOf(c) >= 0) {
                report.accept(ValidationProblem.INVALID_URI_CHARSET);
                return;
            }
        }
    }

    /**
     * @return true for a vendor-prefixed name, such as -moz-box-sizing
     */
    static boolean isVendor(String name) {
        // "-moz-box-sizing" passes. "--x" fails at the second character, and "-a" and "-moz" fail
        // because no '-' follows index 2.
        return name.length() > 2 && name.charAt(0) == '-' && name.charAt(1) != '-' && name.indexOf('-', 2) > 0;
    }

    /**
     * @return the name without its vendor prefix
     */
    static String unprefixed(String name) {
        // Example: "-moz-box-sizing" has its second '-' at index 4 and gives "box-sizing".
        return isVendor(name) ? name.substring(name.indexOf('-', 2) + 1) : name;
    }

    /**
     * Searches depth-first through function arguments and returns the first vendor identifier or
     * function name.
     */
    private static String vendorToken(List<CSSToken> tokens) {
        for (CSSToken token : tokens) {
            if ((token.type == CSSToken.IDENT || token.type == CSSToken.FUNCTION) && isVendor(token.text)) {
                return token.text;
            }
            String inner = token.type == CSSToken.FUNCTION ? vendorToken(token.args) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * With ignoreVendor, vendor extensions produce no problem and are silently accepted.
     */
    private void vendor(String name, Consumer<ValidationProblem> report) {
        if (!ignoreVendor) {
            report.accept(problem(ValidationProblem.VENDOR_PREFIXED, ValidationProblem.VENDOR_EXT_TEXT + name));
        }
    }

    /**
     * @return false when the piece has the problem with the same text already
     */
    private static boolean isNew(Piece piece, ValidationProblem problem) {
        // Two problems count as the same when both their core problem and short message match.
        for (ValidationProblem known : piece.getMessages()) {
            if (known.getCoreProblem() == problem.getCoreProblem() && known.getShortMessage().equals(problem.getShortMessage())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text may contain page content, so it is escaped by the encoder before it becomes the
     * message.
     */
    private ValidationProblem problem(CoreProblem core, String text) {
        return new ValidationProblem(encoder.encode(text), core);
    }
}
