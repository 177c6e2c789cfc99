/*
 * Files a problem under WCAG 2.0 level AA warnings; its level still comes from the code's first
 * letter.
 */
package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.AccessibilityError;

/**
 * A WCAG 2.0 level AA warning.
 */
public class WaiAA2Warning extends AccessibilityError {

    public WaiAA2Warning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
