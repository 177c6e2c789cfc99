package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.Section508Problem;

/**
 * A WCAG 1.0 priority 1 (A) error that is also a Section 508 error.
 */
public class WaiA508Error extends WaiAError implements Section508Problem {

    public WaiA508Error(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
