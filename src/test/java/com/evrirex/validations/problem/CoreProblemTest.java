/*
 * Uses reflection over ValidationProblem's static constants to check three things. Each core
 * problem has a long message. Each belongs to exactly one of the report's error or warning types,
 * on the side its level calls for. Every problem whose short message names US-508 is a Section 508
 * problem of one of four WCAG 1.0 types. The two type arrays mirror the report's tallies, and
 * count finds how many types in an array a problem is an instance of.
 */
package com.evrirex.validations.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.validations.problem.wai.WaiA2Error;
import com.evrirex.validations.problem.wai.WaiA2Warning;
import com.evrirex.validations.problem.wai.WaiAA2Error;
import com.evrirex.validations.problem.wai.WaiAA2Warning;
import com.evrirex.validations.problem.wai.WaiAAA2Error;
import com.evrirex.validations.problem.wai.WaiAAA2Warning;
import com.evrirex.validations.problem.wai.WaiAAAError;
import com.evrirex.validations.problem.wai.WaiAAAWarning;
import com.evrirex.validations.problem.wai.WaiAAError;
import com.evrirex.validations.problem.wai.WaiAAWarning;
import com.evrirex.validations.problem.wai.WaiAError;
import com.evrirex.validations.problem.wai.WaiAWarning;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CoreProblemTest {

    /** The report's error types, in the order it tests them. */
    private static final Class<?>[] ERROR_TYPES = {ParsingError.class, SpellingError.class, CssError.class, LinkError.class,
            HtmlError.class, WaiAError.class, WaiA2Error.class, WaiAAError.class, WaiAA2Error.class, WaiAAAError.class,
            WaiAAA2Error.class};
    /** The report's warning types. */
    private static final Class<?>[] WARNING_TYPES = {ParsingWarning.class, CssWarning.class, LinkWarning.class,
            HtmlWarning.class, WaiAWarning.class, WaiAAWarning.class, WaiAAAWarning.class, WaiA2Warning.class,
            WaiAA2Warning.class, WaiAAA2Warning.class};

    /**
     * Level 0 and 1 problems go on the error side and level 2 on the warning side, as the main
     * test enforces; HTML_VALIDATION is asked for its level itself rather than through
     * getCoreProblem.
     */
    @Test
    void levelFollowsTheCodeLetter() {
        assertEquals(0, ValidationProblem.MISSING_TAG.getCoreProblem().getProblemLevel());
        assertEquals(1, ValidationProblem.INVALID_URL.getCoreProblem().getProblemLevel());
        assertEquals(2, ValidationProblem.EXTRA_WHITESPACE.getCoreProblem().getProblemLevel());
        assertEquals(0, ValidationProblem.HTML_VALIDATION.getProblemLevel());
    }

    /**
     * The report counts each problem under the first type it is an instance of: every problem must
     * fall under exactly one, on the error side for E and P codes and the warning side for W codes.
     */
    @Test
    void everyProblemIsCountedUnderOneTypeOnTheSideOfItsLevel() throws IllegalAccessException {
        // Constants come in two shapes: ValidationProblem wrappers, whose core problem is
        // collected, and bare CoreProblem fields, collected as they are; any other static field is
        // ignored.
        List<CoreProblem> problems = new ArrayList<CoreProblem>();
        List<ValidationProblem> section508 = new ArrayList<ValidationProblem>();
        for (Field field : ValidationProblem.class.getDeclaredFields()) {
            // field.get(null) below only works for static fields, so instance fields are skipped.
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Makes private constants readable too, so none escape the check.
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof ValidationProblem) {
                problems.add(((ValidationProblem) value).getCoreProblem());
                if (((ValidationProblem) value).getShortMessage().contains("US-508")) {
                    section508.add((ValidationProblem) value);
                }
            } else if (value instanceof CoreProblem) {
                problems.add((CoreProblem) value);
            }
        }
        // Guards against a vacuous pass: if reflection found no constants, the loops below would
        // assert nothing.
        assertTrue(problems.size() > 300, "constants found: " + problems.size());
        for (CoreProblem problem : problems) {
            String code = problem.getProblemNumber();
            if (code.equals("EXXX")) {
                continue; // the placeholders for the class-attribute ignores, never reported
            }
            int errorTypes = count(ERROR_TYPES, problem);
            int warningTypes = count(WARNING_TYPES, problem);
            assertTrue(problem.hasLongMessage(), code);
            // For example, a W code has level 2, so it must match no error type and exactly one
            // warning type, such as LinkWarning.
            if (problem.getProblemLevel() == 2) {
                assertEquals(0, errorTypes, code);
                assertEquals(1, warningTypes, code);
            } else {
                assertEquals(1, errorTypes, code);
                assertEquals(0, warningTypes, code);
            }
        }
        // Section 508 problems are WCAG 1.0 ones that the report may count under Section 508.
        assertTrue(section508.size() > 20, "Section 508 problems found: " + section508.size());
        for (ValidationProblem problem : section508) {
            // Each must implement Section508Problem and also be one of the four WAI types that the
            // Section 508 tally may draw from.
            CoreProblem core = problem.getCoreProblem();
            assertTrue(core instanceof Section508Problem && (core instanceof WaiAError || core instanceof WaiAAError
                    || core instanceof WaiAWarning || core instanceof WaiAAAWarning), core.getProblemNumber());
        }
    }

    /**
     * Returns how many of the given types the problem is an instance of; if one listed type
     * extended another, its problems would count twice and fail the exactly-one assertions.
     */
    private static int count(Class<?>[] types, CoreProblem problem) {
        int count = 0;
        for (Class<?> type : types) {
            if (type.isInstance(problem)) {
                count++;
            }
        }
        return count;
    }
}
