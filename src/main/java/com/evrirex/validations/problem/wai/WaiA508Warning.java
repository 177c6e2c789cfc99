package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.Section508Problem;

/**
 * A WCAG 1.0 priority 1 (A) warning that is also a Section 508 warning.
 */
public class WaiA508Warning extends WaiAWarning implements Section508Problem {

    public WaiA508Warning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
