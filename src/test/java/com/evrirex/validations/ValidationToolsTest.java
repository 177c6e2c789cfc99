/*
 * Builds small pages of Piece objects by hand, pairs their start and end tags and sets their
 * parents, then runs ValidationTools helpers, AriaValidation, BasicValidation and
 * AccessibilityValidation on them. Problems are stored on the pieces themselves. The messages
 * helper flattens each piece's problems into "number message|" text, so every test can compare
 * exactly what one piece received, and an empty string means nothing was reported.
 */
package com.evrirex.validations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.evrirex.sgml.Data;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.Tag;
import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The shared helpers, the basic check, ARIA roles and the page-level accessibility checks, on
 * pieces paired and nested as the parser and the validator leave them.
 */
class ValidationToolsTest {

    /**
     * One piece a line: "<...>" a tag, anything else text. End tags pair with the nearest open start
     * tag of their element; nesting follows the pairs.
     */
    private static List<Piece> page(String... lines) {
        List<Piece> pieces = new ArrayList<Piece>();
        Deque<Piece> open = new ArrayDeque<Piece>();
        // Line numbers start at 1 and follow the array position, so the "line(s)" lists in later
        // expected messages name positions in the lines passed in.
        int line = 0;
        for (String text : lines) {
            line++;
            // A Tag is built from the text between the brackets, for example "/em" for "</em>",
            // with a null encoder and empty sets.
            Piece piece = text.startsWith("<")
                    ? new Tag(text.substring(1, text.length() - 1), line, null, Set.of(), Set.of(), 0)
                    : new Data(text, line, null, Set.of(), Set.of(), 0);
            pieces.add(piece);
            if (piece.isEndTag()) {
                // ArrayDeque iterates from the most recently pushed piece, so an end tag pairs
                // with the innermost open start tag of the same element.
                for (Piece start : open) {
                    if (start.getStrippedElement().equals(piece.getStrippedElement())) {
                        start.setMatchingTag(piece);
                        piece.setMatchingTag(start);
                        // Popping up to and including the matched start also discards every tag
                        // opened after it, so an unclosed inner tag is closed by the outer end
                        // tag.
                        while (open.pop() != start) {
                            // closed by the outer end tag
                        }
                        break;
                    }
                }
            }
            // A matched end tag takes its start tag's parent, so both sit at the same level; every
            // other piece takes the innermost open tag, or null at top level.
            piece.setParent(piece.isEndTag() && piece.hasMatchingTag() ? piece.getMatchingTag().getParent() : open.peek());
            // Only start tags that are not singletons or "<!" declarations can become parents of
            // later pieces.
            if (piece instanceof Tag && !piece.isEndTag() && !piece.isSingleton() && !text.startsWith("<!")) {
                open.push(piece);
            }
        }
        return pieces;
    }

    private static String messages(Piece piece) {
        StringBuilder sb = new StringBuilder();
        for (ValidationProblem problem : piece.getMessages()) {
            // A piece with no problems yields "", which several tests rely on to assert that
            // nothing was reported.
            sb.append(problem.getCoreProblem().getProblemNumber()).append(' ').append(problem.getShortMessage()).append('|');
        }
        return sb.toString();
    }

    @Test
    void innerTagsAndTextStayWithinTheElement() {
        List<Piece> pieces = page("<a href=\"#main\">", "Skip", "<img alt=\"x\">", "<em>", "to", "</em>", "content", "</a>",
                "outside", "<img alt=\"y\">");
        Piece a = pieces.get(0);
        // Only text between the a tag and its matching "</a>" counts, joined with single spaces;
        // "outside" after the end tag is left out.
        assertEquals("Skip to content", ValidationTools.findInnerText(a, pieces));
        // The second img comes after "</a>", so only the one inside is returned.
        assertEquals(List.of(pieces.get(2)), ValidationTools.findInnerTags(a, pieces, "img"));
        assertSame(pieces.get(3), ValidationTools.findInnerTag(a, pieces, "em"));
        // The search walks up from "to", through em, to the enclosing a.
        assertSame(a, ValidationTools.getParentItem(pieces.get(4), "a"));
        // The starting piece itself is not a candidate, and a top-level a has no parent.
        assertNull(ValidationTools.getParentItem(a, "a"));
        // an element without an end tag holds nothing
        assertEquals("", ValidationTools.findInnerText(pieces.get(9), pieces));
    }

    @Test
    void duplicateIdsAndAnchorNamesAreReportedOnTheLaterTag() {
        List<Piece> pieces = page("<div id=\"main\">", "</div>", "<a id=\"top\" name=\"top\">", "</a>", "<p id=\"main\">",
                "</p>", "<a name=\"main\">", "</a>");
        Map<String, Piece> ids = new HashMap<String, Piece>();
        Map<String, Piece> names = new HashMap<String, Piece>();
        // With a names map and true, anchor names are checked against ids as well; the first piece
        // seen for a value is kept and later ones are reported.
        ValidationTools.uniqueIdCheck(pieces, ids, names, true, ValidationProblem.NON_UNIQUE_ID_TEXT,
                ValidationProblem.NON_UNIQUE_ID);
        // An a whose id and name share the value "top" is not treated as a clash with itself.
        assertEquals("", messages(pieces.get(0)) + messages(pieces.get(2)));
        String duplicate = "E631 " + ValidationProblem.NON_UNIQUE_ID_TEXT + " main See matching tag(s) on line(s): 1|";
        // The p reuses the div's id, and the message points back to the div's line, 1.
        assertEquals(duplicate, messages(pieces.get(4)));
        // An anchor name "main" clashes with the div's id, so ids and names share one pool of
        // values here.
        assertEquals(duplicate, messages(pieces.get(6)));
        // The maps keep the first piece for each value, not the later duplicate.
        assertSame(pieces.get(0), ids.get("main"));
        assertSame(pieces.get(2), names.get("top"));

        // without names an anchor name does not clash with an id
        List<Piece> again = page("<div id=\"main\">", "</div>", "<a name=\"main\">", "</a>");
        ValidationTools.uniqueIdCheck(again, new HashMap<String, Piece>(), null, false,
                ValidationProblem.WCAG2_F77_TEXT, ValidationProblem.WCAG2_F77);
        assertEquals("", messages(again.get(2)));
    }

    @Test
    void referencesMustReachASuitableTarget() {
        // The second form's first label names an input that lives in the first form, and its
        // second label names a paragraph.
        List<Piece> pieces = page("<form>", "<label for=\"name\">", "</label>", "<input id=\"name\">", "</form>",
                "<form>", "<label for=\"name\">", "</label>", "<label for=\"note\">", "</label>", "</form>",
                "<p id=\"note\">", "</p>");
        Map<String, Piece> ids = new HashMap<String, Piece>();
        // Run first only to fill ids, where findMatchingItem looks up targets.
        ValidationTools.uniqueIdCheck(pieces, ids, null, false, "", ValidationProblem.WCAG2_F77);
        ValidationProblem problem = ValidationProblem.NO_MATCHING_CONTROL;
        // A label and its input in the same form match, and the label gets no problem.
        assertSame(pieces.get(3), ValidationTools.findMatchingItem("name", pieces.get(1), "for", "label", ids, problem));
        assertEquals("", messages(pieces.get(1)));
        // a control of another form, a paragraph and a missing id all fail
        assertNull(ValidationTools.findMatchingItem("name", pieces.get(6), "for", "label", ids, problem));
        // A paragraph is not an acceptable target for a label's 'for'.
        assertNull(ValidationTools.findMatchingItem("note", pieces.get(8), "for", "label", ids, problem));
        // An id missing from the map fails as well; the problem goes on the piece passed in, so
        // the first label ends up with this one E651.
        assertNull(ValidationTools.findMatchingItem("none", pieces.get(1), "for", "output", ids, problem));
        assertEquals("E651 " + problem.getShortMessage() + "|", messages(pieces.get(6)));
        assertEquals("E651 " + problem.getShortMessage() + "|", messages(pieces.get(1)));
        // output's 'for' may name any element
        assertSame(pieces.get(11), ValidationTools.findMatchingItem("note", pieces.get(8), "for", "output", ids, problem));
    }

    @Test
    void sharedValuesListTheOtherLines() {
        List<Piece> pieces = page("<a accesskey=\"s\">", "<b accesskey=\"s\">", "<i accesskey=\"s\">", "<u accesskey=\"t\">");
        Map<String, Set<Piece>> keys = new HashMap<String, Set<Piece>>();
        keys.put("s", Set.of(pieces.get(0), pieces.get(1), pieces.get(2)));
        keys.put("t", Set.of(pieces.get(3)));
        // Each value used by more than one piece reports, on every user, the lines of the others;
        // "t" has a single user and gets nothing.
        ValidationTools.addProblemsWithLineNumbers(keys, ValidationProblem.WCAG2_F17_TEXT, ValidationProblem.WCAG2_F17,
                "accesskey");
        // The lines come out as "1, 3" even though Set.of has no fixed iteration order, so the
        // helper must order them.
        assertEquals("E896 " + ValidationProblem.WCAG2_F17_TEXT + " s See matching tag(s) on line(s): 1, 3|",
                messages(pieces.get(1)));
        assertEquals("", messages(pieces.get(3)));
    }

    @Test
    void pageChecksOfAPageWithoutRealPiecesRecordNothing() {
        // With its only piece marked virtual, the page has no real pieces; the second run uses an
        // empty list.
        List<Piece> virtualOnly = page("<html>");
        virtualOnly.get(0).setVirtual(true);
        new AccessibilityValidation(AccessibilityValidation.WAI_AA, null, null, false, false, "file:/a.html", null, virtualOnly).run();
        new AccessibilityValidation(AccessibilityValidation.WAI_A2, null, null, false, true, "file:/a.html", null, new ArrayList<Piece>()).run();
        // Neither run may throw, and neither may leave a message on the virtual piece.
        assertEquals("", messages(virtualOnly.get(0)));
    }

    @Test
    void listsMayBeMenubarsAndRadioGroups() {
        List<Piece> pieces = page("<ul role=\"menubar\">", "<ul role=\"radiogroup\">");
        for (Piece ul : pieces) {
            AriaValidation.validateRoles(ul.getAttr("role"), "ul", ul, pieces);
        }
        // Neither role on ul yields a problem.
        assertEquals("", messages(pieces.get(0)) + messages(pieces.get(1)));
    }

    @Test
    void basicValidationReportsEndTagsWithoutStartTags() {
        // "</div>" has no start tag; "</br>" has none either but is given a preset problem below.
        List<Piece> pieces = page("<p>", "</p>", "</div>", "</br>");
        // A virtual end tag with no start tag, added after the built pieces.
        Piece virtual = new Tag("/span", 0, null, Set.of(), Set.of(), 0);
        virtual.setVirtual(true);
        pieces.add(virtual);
        pieces.get(3).setProblemElement(ValidationProblem.NO_END_TAG_ALLOWED);
        new BasicValidation(pieces).run();
        // The matched "</p>" and the virtual end tag stay silent.
        assertEquals("", messages(pieces.get(1)) + messages(virtual));
        // Only the unmatched real "</div>" gets E020.
        assertEquals("E020 No matching start tag found:|", messages(pieces.get(2)));
        // The preset problem is reported as E603 in place of E020, so a piece that already has a
        // problem element gets only that problem.
        assertEquals("E603 " + ValidationProblem.NO_END_TAG_ALLOWED.getShortMessage() + "|", messages(pieces.get(3)));
    }
}
