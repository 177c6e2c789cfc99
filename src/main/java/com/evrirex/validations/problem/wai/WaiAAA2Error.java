/*
 * Classes a problem under WCAG 2.0 level AAA; code and message go unchanged to AccessibilityError.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 2.0 level AAA error.
 */
public class WaiAAA2Error extends AccessibilityError {

    public WaiAAA2Error(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
