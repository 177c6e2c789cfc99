package com.evrirex.validations;

import com.evrirex.sgml.CData;
import com.evrirex.sgml.Data;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.Tag;
import com.evrirex.validations.problem.CoreProblem;
import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

/**
 * Helpers shared by the validations: looking inside and above a piece, resolving references to
 * ids and names, and reporting values that must be unique.
 */
public class ValidationTools {

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String A = "a";
    private static final String FOR = "for";
    private static final String LABEL = "label";
    private static final String HEADERS = "headers";
    private static final String USEMAP = "usemap";
    private static final String LIST = "list";
    private static final String CONTEXTMENU = "contextmenu";
    private static final String MENU = "menu";
    private static final String FORM = "form";
    private static final String TABLE = "table";
    private static final String SPACE = " ";
    private static final String COMMA = ", ";

    /**
     * Elements whose 'name' shares the name space of 'id' (HTML 4.01 section 12.2.3).
     */
    private static final List<String> NAME_TAGS = Arrays.asList(A, "applet", FORM, "frame", "iframe", "img", "map");

    /**
     * Elements a label's 'for' may point at.
     */
    private static final List<String> CONTROLS = Arrays.asList("input", "select", "textarea", "button", "output", "meter",
            "progress", "keygen");

    private static final List<String> CELLS = Arrays.asList("td", "th");

    private ValidationTools() {
    }

    /**
     * The nearest enclosing start tag of piece (not piece itself) whose element is element, or
     * null when there is none.
     */
    public static Piece getParentItem(Piece piece, String element) {
        Piece parent = piece.getParent();
        while (parent != null) {
            if (element.equals(parent.getStrippedElement())) {
                return parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * The first start tag of element between piece and its end tag, or null. A piece without an
     * end tag has nothing inside it.
     */
    public static Piece findInnerTag(Piece piece, List<Piece> pieces, String element) {
        List<Piece> found = findInner(piece, pieces, element, true);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Every start tag of element between piece and its end tag, nested ones included, in document
     * order. Empty when there are none.
     */
    public static List<Piece> findInnerTags(Piece piece, List<Piece> pieces, String element) {
        return findInner(piece, pieces, element, false);
    }

    /**
     * The text between piece and its end tag: the trimmed text of each content piece inside,
     * nested ones included, joined by single spaces. CDATA sections do not count. Empty, never
     * null, when there is no text.
     */
    public static String findInnerText(Piece piece, List<Piece> pieces) {
        StringBuilder text = new StringBuilder();
        int[] range = innerRange(piece, pieces);
        for (int i = range[0]; i < range[1]; i++) {
            Piece inner = pieces.get(i);
            if (inner instanceof Data && !(inner instanceof CData)) {
                String innerText = inner.getText();
                if (innerText != null && innerText.length() > 0) {
                    if (text.length() > 0) {
                        text.append(' ');
                    }
                    text.append(innerText);
                }
            }
        }
        return text.toString();
    }

    /**
     * Resolves value, taken from attribute attrName of piece (an element tag), against targets
     * (ids or names to the first piece that has them). The target must also suit the reference:
     * a label's 'for' needs a form control in the same form as the label, 'headers' a cell of the
     * same table, 'usemap' a map, 'list' a datalist, 'contextmenu' and 'menu' a menu, and 'form' a
     * form. Returns the target, or records problem on the attribute's value and returns null.
     */
    public static Piece findMatchingItem(String value, Piece piece, String attrName, String element,
            Map<String, Piece> targets, ValidationProblem problem) {
        Piece target = targets.get(value);
        if (target != null && !suits(target, piece, attrName, element)) {
            target = null;
        }
        if (target == null) {
            piece.setProblemValue(problem, attrName);
        }
        return target;
    }

    /**
     * Collects the 'id' of every start tag into ids, and when names is given the 'name' of the
     * elements whose names share the id name space into names; each value maps to the first tag
     * that has it. A value met again is reported on the later tag, as text, the value and the line
     * of the first tag. With checkNames, anchor names and ids must also be unique together,
     * though one tag may give the same value to both.
     */
    public static void uniqueIdCheck(List<Piece> pieces, Map<String, Piece> ids, Map<String, Piece> names,
            boolean checkNames, String text, CoreProblem problem) {
        Map<String, Piece> anchors = new HashMap<String, Piece>();
        for (Piece piece : pieces) {
            if (!(piece instanceof Tag) || piece.isEndTag() || piece.isMalformed() || piece.isVirtual()) {
                continue;
            }
            String id = piece.getAttr(ID);
            if (id != null) {
                Piece first = ids.get(id);
                if (first == null && checkNames) {
                    first = anchors.get(id);
                }
                if (first != null && first != piece) {
                    reportDuplicate(piece, first, ID, id, text, problem);
                }
                ids.putIfAbsent(id, piece);
            }
            String element = piece.getStrippedElement();
            String name = piece.getAttr(NAME);
            if (names == null || name == null || !NAME_TAGS.contains(element)) {
                continue;
            }
            if (checkNames && A.equals(element)) {
                Piece first = anchors.get(name);
                if (first == null) {
                    first = ids.get(name);
                }
                if (first != null && first != piece) {
                    reportDuplicate(piece, first, NAME, name, text, problem);
                }
                anchors.putIfAbsent(name, piece);
            }
            names.putIfAbsent(name, piece);
        }
    }

    /**
     * For each value used by more than one piece, reports problem on attrName of every one of
     * them, as text, the value and the lines of the others.
     */
    public static void addProblemsWithLineNumbers(Map<String, Set<Piece>> matches, String text, CoreProblem problem,
            String attrName) {
        for (Map.Entry<String, Set<Piece>> entry : matches.entrySet()) {
            Set<Piece> same = entry.getValue();
            if (same.size() < 2) {
                continue;
            }
            for (Piece piece : same) {
                TreeSet<Integer> lines = new TreeSet<Integer>();
                for (Piece other : same) {
                    if (other != piece) {
                        lines.add(other.getLineNumber());
                    }
                }
                StringJoiner lineList = new StringJoiner(COMMA);
                for (int line : lines) {
                    lineList.add(String.valueOf(line));
                }
                piece.setProblemValue(new ValidationProblem(text + SPACE + entry.getKey() + ValidationProblem.SEE
                        + lineList, problem), attrName);
            }
        }
    }

    private static void reportDuplicate(Piece piece, Piece first, String attrName, String value, String text,
            CoreProblem problem) {
        piece.setProblemValue(new ValidationProblem(text + SPACE + value + ValidationProblem.SEE
                + first.getLineNumber(), problem), attrName);
    }

    private static boolean suits(Piece target, Piece piece, String attrName, String element) {
        String targetElement = target.getStrippedElement();
        if (FOR.equals(attrName) && LABEL.equals(element)) {
            Piece form = getParentItem(piece, FORM);
            return CONTROLS.contains(targetElement) && (form == null || getParentItem(target, FORM) == form);
        }
        if (HEADERS.equals(attrName)) {
            return CELLS.contains(targetElement) && getParentItem(target, TABLE) == getParentItem(piece, TABLE);
        }
        if (USEMAP.equals(attrName)) {
            return "map".equals(targetElement);
        }
        if (LIST.equals(attrName)) {
            return "datalist".equals(targetElement);
        }
        if (CONTEXTMENU.equals(attrName) || MENU.equals(attrName)) {
            return MENU.equals(targetElement);
        }
        if (FORM.equals(attrName)) {
            return FORM.equals(targetElement);
        }
        return true;
    }

    /**
     * Start tags of element inside piece; with firstOnly, stops at the first.
     */
    private static List<Piece> findInner(Piece piece, List<Piece> pieces, String element, boolean firstOnly) {
        List<Piece> found = new ArrayList<Piece>();
        int[] range = innerRange(piece, pieces);
        for (int i = range[0]; i < range[1]; i++) {
            Piece inner = pieces.get(i);
            if (inner instanceof Tag && !inner.isEndTag() && element.equals(inner.getStrippedElement())) {
                found.add(inner);
                if (firstOnly) {
                    break;
                }
            }
        }
        return found;
    }

    /**
     * The indexes in pieces just after piece and of its end tag; an empty range when piece has no
     * end tag there.
     */
    private static int[] innerRange(Piece piece, List<Piece> pieces) {
        int[] range = {0, 0};
        if (piece.hasMatchingTag() && !piece.isEndTag()) {
            int start = pieces.indexOf(piece) + 1;
            Piece endTag = piece.getMatchingTag();
            int size = pieces.size();
            for (int end = start; start > 0 && end < size; end++) {
                if (pieces.get(end) == endTag) {
                    range[0] = start;
                    range[1] = end;
                    break;
                }
            }
        }
        return range;
    }
}
