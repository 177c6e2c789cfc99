/*
 * Tests the CSS parser and CSSValidation by turning every problem of every parsed piece into a
 * "line code" string and comparing it with the codes each level should give. parse runs CSSParser
 * over the text and then CSSValidation with the rule parser for a level, optionally skipping
 * vendor checks. problems flattens the result in piece order and then in recording order. The
 * cases cover broken syntax, at-rules, selectors, properties and values, and style attributes of
 * HTML tags.
 */
package com.evrirex.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.Tag;
import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The CSS parser and validation by group of problems: each problem as "line code".
 */
class CSSValidationTest {

    @Test
    void brokenTextIsReportedAndParsingCarriesOn() {
        // Each line of this sheet breaks the syntax in its own way, so the codes in the expected
        // list follow the sheet from top to bottom.
        List<String> found = problems("2.1", false, false, String.join("\n",
                "a { content: \"open",
                "}",
                "b { color: red; width: 1px) }",
                "@ ;",
                "c color: red;",
                "{ color: red } d, { }",
                "e { : red; color; *zoom: 1; top: }",
                "f { width: rect(1px }",
                "g { colr: red }",
                "h { color: red /* open"));

        assertEquals(List.of("1 E701", "3 E703", "4 E704", "5 E705", "6 E706", "6 E706", "7 E708", "7 E709", "7 E711",
                "7 E709", "8 E707", "9 E776", "10 E702", "10 E700"), found);
        // An @import that is still open at the end of the input gives E710 on its line.
        assertEquals(List.of("1 E710"), problems("2.1", false, false, "@import \"x.css\""));
        // HTML comment markers around a sheet are accepted and give no problems.
        assertEquals(List.of(), problems("2.1", false, false, "<!--\np { color: red }\n-->"));
    }

    @Test
    void atRulesFollowTheirLevel() {
        List<String> found = problems("3", true, false, String.join("\n",
                "@charset \"UTF-8\";",
                "@import url(a.css) screen and (min-widht: 1px);",
                "h1 { color: red }",
                "@import \"b.css\";",
                "@namespace svg url(x);",
                "@media screen, , print { }",
                "@media (orientation: round), tv and { }",
                "@media paper { }",
                "@page :middle { }",
                "@font-face { font-family: x; }",
                "@counter-style none { symbols: a }",
                "@keyframes k { to, to { } 120% { } }",
                "@font-feature-values { @swash { a: b } }",
                "@frobnicate x;",
                "p { @page { } }",
                "@charset \"x\";",
                "@media screen and (min-width: 100px) { @page :first { margin: 1cm } }"));

        // assertContains ignores order, and each expected entry uses up one occurrence. A code
        // that appears twice on a line therefore has to be listed twice.
        assertContains(found, "2 E760", "4 E725", "5 E735", "6 E757", "7 E761", "7 E726", "8 E758", "9 E729", "10 E734",
                "11 E738", "11 E737", "12 E762", "12 E763", "13 E730", "13 E733", "14 E721", "15 E728", "16 E723", "16 E724");
        // There are 19 expected entries, so with the size check no problem beyond them can be
        // reported.
        assertEquals(19, found.size(), found.toString());
        // The same kinds of rules at level 2.1 give other codes: @charset gets E722, a media query
        // with a feature gets E758, and @page inside @media gets E728.
        assertEquals(List.of("1 E722", "2 E721", "3 E758", "4 E728"), problems("2.1", false, false, String.join("\n",
                "@charset \"UTF-8\";",
                "@font-face { font-family: x; src: url(x.ttf) }",
                "@media screen and (color) { }",
                "@media print { @page { } }")));
    }

    @Test
    void selectorsFollowTheirLevel() {
        assertEquals(List.of("2 E756"), problems("1", false, false, "a:active, p:first-line { }\na:hover { }"));
        assertEquals(List.of("2 E756", "3 E756", "4 E755", "5 E756"), problems("2.1", false, false, String.join("\n",
                "p:before, a:hover, li:first-child, :lang(en) { }",
                "p::before { }",
                "a:hovr { }",
                "p:first-line em { }",
                "li:nth-child(2) { }")));
        assertEquals(List.of("3 E755", "4 E736", "5 W776"), problems("3", false, false, String.join("\n",
                "@namespace svg url(http://www.w3.org/2000/svg);",
                "p::before, li:nth-child(2n+1), :not(a:hover), svg|rect, *|p, p::selection { }",
                "p::before:hover { }",
                "html|p { }",
                "p::-moz-selection { }")));
    }

    @Test
    void propertiesAndValuesFollowTheirLevel() {
        List<String> css21 = problems("2.1", false, false, String.join("\n",
                "p { margin: 0 auto; font: bold 12px/1.5 Arial, sans-serif; color: inherit; clip: rect(0, 1px, auto, 0) }",
                "p { border-radius: 1px }",
                "p { color: 12px }",
                "p { -moz-box-sizing: border-box }",
                "p { display: -webkit-box }"));
        // An unknown property gives E776 and a bad value gives E777. Vendor properties and vendor
        // values give only the warning W776.
        assertEquals(List.of("2 E776", "3 E777", "4 W776", "5 W776"), css21);
        // inherit is not an allowed value at level 1.
        assertEquals(List.of("1 E777"), problems("1", false, false, "p { color: inherit }"));
        assertEquals(List.of("3 E777"), problems("3", false, false, String.join("\n",
                "p { border-radius: 1px 2px / 3px; box-shadow: 0 0 2px red, inset 1px 1px rgba(0, 0, 0, .5) }",
                "p { transition: opacity 1s ease-in, color 2s; transform: rotate(45deg) translateX(10px); color: initial }",
                "p { margin: 0 auto 0 0 0 }")));
        // With ignoreVendor set, the vendor property and the vendor value that gave W776 above
        // give nothing.
        assertEquals(List.of(), problems("3", false, true, "p { -moz-box-sizing: border-box; display: -webkit-box }"));
        // Both lines carry !important and both get E779.
        assertEquals(List.of("1 E778", "1 E779", "1 E728", "2 E779"), problems("3", false, false, String.join("\n",
                "@font-face { font-family: x; src: url(a.ttf) format(1); font-style: italic !important; size: 1px }",
                "@keyframes k { from { opacity: 0 !important } }")));

        List<Piece> pieces = parse("3", false, false, "p { color: 12px }");
        // The allowed values are listed with their angle brackets written as entities.
        assertEquals("Invalid value for the property 'color': 12px. Allowed: &lt;color&gt; | inherit | initial | unset",
                pieces.get(1).getMessages()[0].getShortMessage());
    }

    @Test
    void styleAttributesAreValidated() {
        // The tag holds an inline style with a bad value, a misspelt property and a vendor
        // property. CSSValidation is run over that single tag.
        Tag tag = new Tag("p style=\"color: 12px; colr: red; -moz-x: 1\"", 4, new EntityEncoder(), Set.of(), Set.of(), 0);
        new CSSValidation(CSSRuleParser.getInstance("2.1"), false, new EntityEncoder(), List.of(tag)).run();

        List<String> codes = new ArrayList<>();
        for (ValidationProblem problem : tag.getMessages()) {
            codes.add(problem.getCoreProblem().getProblemNumber());
        }
        // The codes come in the order of the declarations and match those the same faults give in
        // a sheet.
        assertEquals(List.of("E777", "E776", "W776"), codes);
    }

    /**
     * @return the validated pieces of the style sheet
     */
    private static List<Piece> parse(String level, boolean cssPage, boolean ignoreVendor, String css) {
        // The first line is numbered 1, which matches the line numbers used in the expected lists.
        List<Piece> pieces = CSSParser.parse(css, 1, Set.of(), Set.of(), 0, cssPage);
        new CSSValidation(CSSRuleParser.getInstance(level), ignoreVendor, new EntityEncoder(), pieces).run();
        return pieces;
    }

    /**
     * @return the problems of the style sheet's pieces, each as "line code"
     */
    private static List<String> problems(String level, boolean cssPage, boolean ignoreVendor, String css) {
        List<String> found = new ArrayList<>();
        // The pieces are kept in the order the parser returns them, so the strings come out
        // grouped by piece and then in recording order.
        for (Piece piece : parse(level, cssPage, ignoreVendor, css)) {
            for (ValidationProblem problem : piece.getMessages()) {
                found.add(piece.getLineNumber() + " " + problem.getCoreProblem().getProblemNumber());
            }
        }
        return found;
    }

    private static void assertContains(List<String> found, String... expected) {
        // The copy lets each expected entry remove one occurrence while the failure message still
        // shows the full list.
        List<String> left = new ArrayList<>(found);
        for (String problem : expected) {
            assertTrue(left.remove(problem), problem + " in " + found);
        }
    }
}
