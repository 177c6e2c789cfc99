/*
 * Files a problem under WCAG 1.0 priority 2 warnings; its level still comes from the code's first
 * letter.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 1.0 priority 2 (AA) warning.
 */
public class WaiAAWarning extends AccessibilityError {

    public WaiAAWarning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
