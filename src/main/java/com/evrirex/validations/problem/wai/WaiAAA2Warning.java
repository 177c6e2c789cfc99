/*
 * Files a problem under WCAG 2.0 level AAA warnings; its level still comes from the code's first
 * letter.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 2.0 level AAA warning.
 */
public class WaiAAA2Warning extends AccessibilityError {

    public WaiAAA2Warning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
