package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.Section508Problem;

/**
 * A WCAG 1.0 priority 2 (AA) error that is also a Section 508 error.
 */
public class WaiAA508Error extends WaiAAError implements Section508Problem {

    public WaiAA508Error(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
