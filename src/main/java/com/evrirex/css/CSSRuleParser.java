/*
 * getInstance keeps one instance per level, built on first use. The constructor reads the level's
 * table and its includes into word lists and definition sources, then compiles each definition
 * into a tree of Def nodes and checks the names it refers to. Matching works on sets of end
 * positions: match() handles repeats, once() one occurrence of each node kind, and both recurse
 * through referenced types and properties. Every way a definition can consume tokens is kept, and
 * matches() accepts a value when one of them ends exactly at its last token.
 */
package com.evrirex.css;

import com.evrirex.parser.RuleParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rules of one CSS level: its at-rules, pseudo-classes and pseudo-elements, media types and
 * features, and the value definition of each property and descriptor, read from the level's
 * table (css1.txt, css2.1.txt, css3.txt beside this class). Values are matched against the
 * definitions written in the specifications' notation: keywords, &lt;type&gt;, &lt;'property'&gt;,
 * functions, literal ',' and '/', juxtaposition, &amp;&amp;, ||, |, [ ], ?, *, +, #, {a,b}.
 * One shared instance per level; it does not change once read, and reading it fails on a table
 * that names an unknown type or property.
 */
public final class CSSRuleParser implements RuleParser {

    /**
     * computeIfAbsent on a ConcurrentHashMap builds each level at most once, even when several
     * threads ask.
     */
    private static final Map<String, CSSRuleParser> LEVELS = new ConcurrentHashMap<>();
    /**
     * An unbounded repeat count, as set by *, +, # or an empty upper bound in {a,}.
     */
    private static final int MANY = Integer.MAX_VALUE;
    /**
     * Types that isType matches itself; any other <type> must be defined in the table's types
     * section.
     */
    private static final Set<String> BASIC_TYPES = Set.of("length", "angle", "time", "frequency", "resolution",
            "percentage", "number", "integer", "string", "uri", "url", "identifier", "named-color", "hex-color", "urange");

    private final String level;
    /** word lists by section */
    private final Map<String, Set<String>> lists = new HashMap<>();
    /** definitions by section and name, as written */
    private final Map<String, Map<String, String>> sources = new HashMap<>();
    /** compiled definitions by section + ' ' + name */
    private final Map<String, Def> compiled = new HashMap<>();
    /** the units of each dimension type */
    private final Map<String, Set<String>> units = new HashMap<>();

    private CSSRuleParser(String level) {
        this.level = level;
        load(level);
        // Compiling waits until the whole table and its includes are read, so a definition may
        // name one written later. The units section is split into word sets, which hasUnit uses.
        sources.forEach((section, definitions) -> definitions.forEach((name, source) -> {
            if (section.equals("units")) {
                units.put(name, Set.copyOf(Arrays.asList(source.split("\\s+"))));
            } else {
                Def def = new DefParser(source).parse();
                checkNames(def, name);
                compiled.put(section + ' ' + name, def);
            }
        }));
    }

    /**
     * Checks that the types and properties a definition names are known.
     */
    private void checkNames(Def def, String name) {
        // The check recurses through the whole tree, so a bad name even inside a group or function
        // fails construction and names the definition holding it.
        if (def.kind == Def.TYPE && definition("types", def.name) == null && !BASIC_TYPES.contains(def.name)
                || def.kind == Def.PROPERTY && definition("properties", def.name) == null) {
            throw new IllegalStateException("CSS " + level + ": unknown <" + def.name + "> in the definition of " + name);
        }
        if (def.items != null) {
            def.items.forEach(item -> checkNames(item, name));
        }
    }

    /**
     * @param level a CSS level: 1, 2.1 or 3
     * @return the rules of that level
     */
    public static CSSRuleParser getInstance(String level) {
        return LEVELS.computeIfAbsent(level, CSSRuleParser::new);
    }

    private void load(String name) {
        // A missing table fails with IllegalArgumentException rather than giving an empty level.
        try (InputStream is = CSSRuleParser.class.getResourceAsStream("css" + name + ".txt")) {
            if (is == null) {
                throw new IllegalArgumentException("No CSS level " + name);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String section = "";
            for (String line; (line = reader.readLine()) != null;) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The include is read by a nested call with its own section variable, so the
                // current section carries on after it; a later entry for the same name overwrites
                // an earlier one.
                if (line.startsWith("include ")) {
                    load(line.substring(8).trim());
                } else if (line.startsWith("[")) {
                    section = line.substring(1, line.length() - 1);
                } else if (line.indexOf(':') > 0) {
                    int colon = line.indexOf(':');
                    String definition = line.substring(colon + 1).trim();
                    for (String key : line.substring(0, colon).trim().split("\\s+")) {
                        sources.computeIfAbsent(section, k -> new HashMap<>()).put(key, definition);
                    }
                } else {
                    lists.computeIfAbsent(section, k -> new HashSet<>()).addAll(Arrays.asList(line.split("\\s+")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return true for level 3: media queries, namespaces, '::' pseudo-elements, page names and
     *         at-rules within conditional rules
     */
    boolean isLevel3() {
        return level.equals("3");
    }

    /**
     * @param list a word list: at-rules, pseudo-classes (functional ones end with "()"),
     *        pseudo-elements, page-pseudos, media-types, globals, margin-rules, feature-blocks
     */
    boolean has(String list, String word) {
        return lists.getOrDefault(list, Collections.emptySet()).contains(word);
    }

    /**
     * @param section properties, media-features, @font-face, @counter-style or @page
     * @return the value definition of the name as the level's specification writes it, or null
     */
    String definition(String section, String name) {
        return sources.getOrDefault(section, Collections.emptyMap()).get(name);
    }

    /**
     * @return true when the value matches the definition of the name in the section
     */
    boolean matches(String section, String name, String value) {
        return matches(section, name, CSSToken.tokenize(value));
    }

    /**
     * @param tokens the value's tokens
     */
    boolean matches(String section, String name, List<CSSToken> tokens) {
        // Only a match that consumes every token from 0 counts; a name with no definition never
        // matches.
        Def def = def(section, name);
        return def != null && match(def, tokens, 0).contains(tokens.size());
    }

    private Def def(String section, String name) {
        return compiled.get(section + ' ' + name);
    }

    // ---------------------------------------------------------------------------------------------
    // value definitions

    /**
     * A node of a value definition, with how many times it may come.
     */
    private static final class Def {
        /**
         * SEQ, ALL, ANY and ONE group items by juxtaposition, &&, || and |; KEYWORD and LITERAL
         * match one token by its text; TYPE and PROPERTY refer to another definition or a basic
         * type by name; FUNCTION has at most one item, for its arguments.
         */
        static final int SEQ = 0, ALL = 1, ANY = 2, ONE = 3, KEYWORD = 4, LITERAL = 5, TYPE = 6, PROPERTY = 7,
                FUNCTION = 8;

        final int kind;
        final String name;
        final List<Def> items;
        int min = 1;
        int max = 1;
        /** repeated items are separated by commas */
        boolean comma;

        Def(int kind, String name, List<Def> items) {
            this.kind = kind;
            this.name = name;
            this.items = items;
        }
    }

    /**
     * Compiles a definition: alternatives (|) of any-order options (||) of all-in-any-order
     * groups (&amp;&amp;) of sequences of terms.
     */
    private static final class DefParser {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        /**
         * '||', '&&', '<...>' and '{...}' are single tokens, symbols stand alone, and other runs
         * of characters are words, with a directly following '(' joined on to mark a function. For
         * "rgb( <number>#{3} )" the tokens are "rgb(", "<number>", "#", "{3}" and ")".
         */
        DefParser(String source) {
            int n = source.length();
            for (int i = 0; i < n;) {
                char c = source.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (source.startsWith("||", i) || source.startsWith("&&", i)) {
                    j = i + 2;
                } else if (c == '{' || c == '<') {
                    j = source.indexOf(c == '{' ? '}' : '>', i) + 1;
                } else if ("[]|?*+#,/)".indexOf(c) < 0) {
                    while (j < n && !Character.isWhitespace(source.charAt(j)) && "[]|?*+#,/(){}<>&".indexOf(source.charAt(j)) < 0) {
                        j++;
                    }
                    if (j < n && source.charAt(j) == '(') {
                        j++;
                    }
                }
                tokens.add(source.substring(i, j));
                i = j;
            }
        }

        Def parse() {
            Def def = alternatives();
            // Tokens left over mean a stray ']' or ')' stopped the parse early.
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Bad value definition at " + tokens.get(pos) + ": " + tokens);
            }
            return def;
        }

        private void expect(String token) {
            if (!peek().equals(token)) {
                throw new IllegalArgumentException("Bad value definition, " + token + " expected at " + pos + ": " + tokens);
            }
            pos++;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private Def alternatives() {
            return list(Def.ONE, "|");
        }

        /**
         * Binding is loosest for |, then ||, then &&, then juxtaposition, each level's items being
         * lists of the next one. A one-item list is returned as that item, without a group node.
         */
        private Def list(int kind, String separator) {
            List<Def> items = new ArrayList<>();
            items.add(kind == Def.ONE ? list(Def.ANY, "||") : kind == Def.ANY ? list(Def.ALL, "&&") : sequence());
            while (peek().equals(separator)) {
                pos++;
                items.add(kind == Def.ONE ? list(Def.ANY, "||") : kind == Def.ANY ? list(Def.ALL, "&&") : sequence());
            }
            return items.size() == 1 ? items.get(0) : new Def(kind, null, items);
        }

        private Def sequence() {
            List<Def> items = new ArrayList<>();
            // A sequence stops before any separator or closing bracket, leaving it for its caller;
            // an empty one matches without consuming a token.
            while (pos < tokens.size() && !Arrays.asList("|", "||", "&&", "]", ")").contains(peek())) {
                items.add(term());
            }
            return items.size() == 1 ? items.get(0) : new Def(Def.SEQ, null, items);
        }

        private Def term() {
            Def def = atom();
            // When a node already has a multiplier or comma, it is wrapped in a one-item SEQ, so
            // the new multiplier repeats the whole repeat. For "<length>{1,4}#", the inner node
            // comes 1 to 4 times and the wrapper repeats that group, comma-separated, without
            // limit.
            for (String t = peek(); t.equals("?") || t.equals("*") || t.equals("+") || t.equals("#") || t.startsWith("{"); t = peek()) {
                pos++;
                if (def.min != 1 || def.max != 1 || def.comma) {
                    def = new Def(Def.SEQ, null, List.of(def));
                }
                if (t.equals("#")) {
                    def.comma = true;
                    def.max = MANY;
                    // A '#' directly followed by {a,b} keeps its commas but takes its counts from
                    // the range: "<x>#{2,3}" comes 2 to 3 times.
                    if (peek().startsWith("{")) {
                        t = tokens.get(pos++);
                    }
                }
                if (t.startsWith("{")) {
                    // One number fixes the count and an empty upper bound means no limit: {2}
                    // gives 2 to 2, {2,} gives 2 to MANY.
                    String[] range = t.substring(1, t.length() - 1).split(",", -1);
                    def.min = Integer.parseInt(range[0].trim());
                    def.max = range.length == 1 ? def.min : range[1].trim().isEmpty() ? MANY : Integer.parseInt(range[1].trim());
                } else if (!t.equals("#")) {
                    // ? gives 0 to 1, * gives 0 to MANY and + gives 1 to MANY.
                    def.min = t.equals("+") ? 1 : 0;
                    def.max = t.equals("?") ? 1 : MANY;
                }
            }
            return def;
        }

        private Def atom() {
            String t = tokens.get(pos++);
            if (t.equals("[")) {
                Def def = alternatives();
                expect("]");
                return def;
            }
            if (t.startsWith("<'")) {
                return new Def(Def.PROPERTY, t.substring(2, t.length() - 2), null);
            }
            if (t.startsWith("<")) {
                return new Def(Def.TYPE, t.substring(1, t.length() - 1), null);
            }
            if (t.endsWith("(")) {
                // Empty brackets give no items, so the function then matches only an empty
                // argument list.
                Def inner = peek().equals(")") ? null : alternatives();
                expect(")");
                return new Def(Def.FUNCTION, t.substring(0, t.length() - 1).toLowerCase(Locale.ENGLISH),
                        inner == null ? List.of() : List.of(inner));
            }
            return new Def(t.equals(",") || t.equals("/") ? Def.LITERAL : Def.KEYWORD, t.toLowerCase(Locale.ENGLISH), null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // matching

    /**
     * @return every position at which a match of the definition (with its repeats) starting at
     *         p can end
     */
    private Set<Integer> match(Def def, List<CSSToken> tokens, int p) {
        // Otherwise repeats are added one at a time. Once count reaches min, each round's reached
        // positions are ends too, and with min 0 the start is also an end.
        if (def.min == 1 && def.max == 1) {
            return once(def, tokens, p);
        }
        Set<Integer> ends = new TreeSet<>();
        if (def.min == 0) {
            ends.add(p);
        }
        Set<Integer> reached = Set.of(p);
        // The loop stops at max, when nothing is reached, when a round reaches the same set as the
        // one before, or after tokens.size() + 1 rounds. For <length>{1,2} on "1px 2px", the
        // rounds reach {1} and then {2}, so the ends are {1, 2}.
        for (int count = 1; count <= def.max && count <= tokens.size() + 1 && !reached.isEmpty(); count++) {
            Set<Integer> next = new TreeSet<>();
            for (int q : reached) {
                // From the second repeat on, a comma-separated node needs a ',' delimiter here and
                // matches after it.
                if (def.comma && count > 1) {
                    if (q < tokens.size() && tokens.get(q).isDelim(',')) {
                        next.addAll(once(def, tokens, q + 1));
                    }
                } else {
                    next.addAll(once(def, tokens, q));
                }
            }
            if (count >= def.min) {
                ends.addAll(next);
            }
            if (next.equals(reached)) {
                break;
            }
            reached = next;
        }
        return ends;
    }

    private Set<Integer> once(Def def, List<CSSToken> tokens, int p) {
        Set<Integer> ends = new TreeSet<>();
        CSSToken token = p < tokens.size() ? tokens.get(p) : null;
        switch (def.kind) {
            case Def.SEQ:
                // Each item is matched from every end of the items before it, starting from {p};
                // an item that cannot match leaves the set empty.
                ends.add(p);
                for (Def item : def.items) {
                    Set<Integer> next = new TreeSet<>();
                    for (int q : ends) {
                        next.addAll(match(item, tokens, q));
                    }
                    ends = next;
                }
                break;
            case Def.ONE:
                for (Def item : def.items) {
                    ends.addAll(match(item, tokens, p));
                }
                break;
            case Def.ANY:
            case Def.ALL:
                // states of (items used, position), explored once each
                int all = (1 << def.items.size()) - 1;
                Set<Long> seen = new HashSet<>();
                Deque<long[]> states = new ArrayDeque<>();
                states.push(new long[] {0, p});
                while (!states.isEmpty()) {
                    long[] state = states.pop();
                    int used = (int) state[0];
                    // A || group may stop after any non-empty set of its items, taken in any
                    // order; a && group only once all its items have matched.
                    if (def.kind == Def.ANY ? used != 0 : used == all) {
                        ends.add((int) state[1]);
                    }
                    for (int i = 0; i < def.items.size(); i++) {
                        if ((used & 1 << i) == 0) {
                            for (int end : match(def.items.get(i), tokens, (int) state[1])) {
                                // The key packs the used mask into the high 32 bits and the end
                                // into the low ones, so each pair is pushed once. Used 0b01 with
                                // end 3 gives (1 << 32) | 3.
                                if (seen.add(((long) (used | 1 << i) << 32) | end)) {
                                    states.push(new long[] {used | 1 << i, end});
                                }
                            }
                        }
                    }
                }
                break;
            case Def.KEYWORD:
                // Besides identifiers, a unitless number token matches a keyword with the same
                // text.
                if (token != null && (token.type == CSSToken.IDENT || token.type == CSSToken.NUMBER && token.unit.isEmpty())
                        && token.text.equals(def.name)) {
                    ends.add(p + 1);
                }
                break;
            case Def.LITERAL:
                if (token != null && token.isDelim(def.name.charAt(0))) {
                    ends.add(p + 1);
                }
                break;
            case Def.FUNCTION:
                // The arguments must be matched by the inner definition from the first token to
                // the last.
                if (token != null && token.type == CSSToken.FUNCTION && token.text.equals(def.name)
                        && (def.items.isEmpty() ? token.args.isEmpty()
                                : match(def.items.get(0), token.args, 0).contains(token.args.size()))) {
                    ends.add(p + 1);
                }
                break;
            case Def.PROPERTY:
                Def property = def("properties", def.name);
                if (property != null) {
                    ends.addAll(match(property, tokens, p));
                }
                break;
            default:
                // A type defined in the table is matched by its definition, and isType is tried
                // only when there is none, so a table entry overrides a basic type of the same
                // name.
                Def type = def("types", def.name);
                if (type != null) {
                    ends.addAll(match(type, tokens, p));
                } else if (token != null && isType(def.name, token)) {
                    ends.add(p + 1);
                }
        }
        return ends;
    }

    /**
     * @return true when the token is of the basic type
     */
    private boolean isType(String type, CSSToken token) {
        boolean number = token.type == CSSToken.NUMBER;
        switch (type) {
            case "length":
            case "angle":
                // Without a unit, only a zero passes: an optional sign, zeros and at most one dot,
                // such as "0", "-0.0" or ".0".
                return number && (token.unit.isEmpty() ? token.text.matches("[-+]?0*\\.?0*") : hasUnit(type, token.unit));
            case "time":
            case "frequency":
            case "resolution":
                return number && hasUnit(type, token.unit);
            case "percentage":
                return number && token.unit.equals("%");
            case "number":
                return number && token.unit.isEmpty();
            case "integer":
                return number && token.unit.isEmpty() && token.text.indexOf('.') < 0;
            case "string":
                return token.type == CSSToken.STRING;
            case "uri":
            case "url":
                return token.type == CSSToken.URL;
            case "identifier":
                return token.type == CSSToken.IDENT && !has("globals", token.text);
            case "named-color":
                return token.type == CSSToken.IDENT && has("colors", token.text);
            case "hex-color":
                // The text must be exactly 3 or 6 hex digits; other lengths fail.
                return token.type == CSSToken.HASH && (token.text.length() == 3 || token.text.length() == 6)
                        && token.text.matches("[0-9a-fA-F]+");
            case "urange":
                return token.type == CSSToken.URANGE;
            default:
                return false;
        }
    }

    private boolean hasUnit(String type, String unit) {
        // A type with no units listed in the table, or a token with no unit, never matches here.
        Set<String> known = units.get(type);
        return known != null && !unit.isEmpty() && known.contains(unit);
    }
}
