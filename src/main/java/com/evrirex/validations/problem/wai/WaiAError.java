/*
 * Classes a problem under WCAG 1.0 priority 1; code and message go unchanged to
 * AccessibilityError.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 1.0 priority 1 (A) error.
 */
public class WaiAError extends AccessibilityError {

    public WaiAError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
