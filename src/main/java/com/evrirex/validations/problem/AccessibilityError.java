package com.evrirex.validations.problem;

/**
 * An accessibility problem. Every WCAG 1.0, WCAG 2.0 and Section 508 problem class derives from it, whatever its level.
 */
public class AccessibilityError extends CoreProblem {

    public AccessibilityError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
