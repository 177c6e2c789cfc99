/*
 * Files a problem under WCAG 1.0 priority 3 warnings; its level still comes from the code's first
 * letter.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 1.0 priority 3 (AAA) warning.
 */
public class WaiAAAWarning extends AccessibilityError {

    public WaiAAAWarning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
