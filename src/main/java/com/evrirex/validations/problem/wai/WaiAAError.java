/*
 * Classes a problem under WCAG 1.0 priority 2; its code and message go unchanged to
 * AccessibilityError.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 1.0 priority 2 (AA) error.
 */
public class WaiAAError extends AccessibilityError {

    public WaiAAError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
