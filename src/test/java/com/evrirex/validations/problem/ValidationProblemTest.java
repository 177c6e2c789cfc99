/*
 * Tests the link-problem factories on ValidationProblem: how they build a code from an HTTP-style
 * number, which long message they pick, and that they hand back one cached instance per number,
 * message and kind.
 */
package com.evrirex.validations.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidationProblemTest {

    /**
     * Error numbers are zero-padded to three digits after the E, so 404 gives E404 and
     * BAD_CHAR_NUM gives E042. The long message comes from text tied to the number, such as the
     * Not Found reason for 404.
     */
    @Test
    void linkErrorsPadNumbersBelowOneHundredAndTakeTheirText() {
        ValidationProblem status = ValidationProblem.newLinkError(404, "Problem with link: a.html");
        assertEquals("E404", status.getCoreProblem().getProblemNumber());
        assertTrue(status.getCoreProblem().getLongMessage().startsWith("Not Found:"));
        assertTrue(status.getCoreProblem() instanceof LinkError);

        ValidationProblem badChar = ValidationProblem.newLinkError(ValidationProblem.BAD_CHAR_NUM, ValidationProblem.BAD_CHAR2);
        assertEquals("E042", badChar.getCoreProblem().getProblemNumber());
        assertTrue(badChar.getCoreProblem().getLongMessage().contains("rfc2396"));
    }

    /**
     * Warning numbers take no padding: 43 gives W43, not W043.
     */
    @Test
    void linkWarningsAreNotPadded() {
        ValidationProblem moved = ValidationProblem.newLinkWarning(301, "Problem with link: b.html");
        assertEquals("W301", moved.getCoreProblem().getProblemNumber());
        assertTrue(moved.getCoreProblem() instanceof LinkWarning);
        assertEquals("W43", ValidationProblem.newLinkWarning(43, ValidationProblem.BAD_REDIRECTED_CHAR2)
                .getCoreProblem().getProblemNumber());
    }

    /**
     * The same number and message return the same object; a different message, or the warning kind
     * with the same pair, gives a new one.
     */
    @Test
    void oneSharedInstancePerNumberAndMessageAndKind() {
        ValidationProblem first = ValidationProblem.newLinkError(410, "Problem with link: c.html");
        assertSame(first, ValidationProblem.newLinkError(410, "Problem with link: c.html"));
        assertNotSame(first, ValidationProblem.newLinkError(410, "Problem with link: d.html"));
        ValidationProblem warning = ValidationProblem.newLinkWarning(410, "Problem with link: c.html");
        assertNotSame(first, warning);
        assertEquals("W410", warning.getCoreProblem().getProblemNumber());
    }

    /**
     * Numbers with no text of their own, such as 502 or 299, get the generic server log advice as
     * their long message, whatever message is passed in.
     */
    @Test
    void numbersWithoutTextFallBackToTheServerLogAdvice() {
        String advice = "Check your web server logs to determine the cause.";
        assertEquals(advice, ValidationProblem.newLinkError(502, "x").getCoreProblem().getLongMessage());
        assertEquals(advice, ValidationProblem.newLinkWarning(299, "x").getCoreProblem().getLongMessage());
    }
}
