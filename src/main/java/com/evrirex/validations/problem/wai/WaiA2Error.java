/*
 * Classes a problem under WCAG 2.0 level A; code and message pass unchanged to AccessibilityError.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 2.0 level A error.
 */
public class WaiA2Error extends AccessibilityError {

    public WaiA2Error(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
