/*
 * Classes a problem under WCAG 1.0 priority 3; its code and message go unchanged to
 * AccessibilityError.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 1.0 priority 3 (AAA) error.
 */
public class WaiAAAError extends AccessibilityError {

    public WaiAAAError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
