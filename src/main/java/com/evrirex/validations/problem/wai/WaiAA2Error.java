/*
 * Classes a problem under WCAG 2.0 level AA; code and message pass unchanged to
 * AccessibilityError.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 2.0 level AA error.
 */
public class WaiAA2Error extends AccessibilityError {

    public WaiAA2Error(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
