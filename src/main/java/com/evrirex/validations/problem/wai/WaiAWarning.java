/*
 * Files a problem under WCAG 1.0 priority 1 warnings; its level still comes from the code's first
 * letter.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 1.0 priority 1 (A) warning.
 */
public class WaiAWarning extends AccessibilityError {

    public WaiAWarning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
