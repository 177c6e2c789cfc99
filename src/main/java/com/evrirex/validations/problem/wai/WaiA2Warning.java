/*
 * Files a problem under WCAG 2.0 level A warnings; the code's first letter still sets its level.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 2.0 level A warning.
 */
public class WaiA2Warning extends AccessibilityError {

    public WaiA2Warning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
