package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.Section508Problem;

/**
 * A WCAG 1.0 priority 3 (AAA) warning that is also a Section 508 warning.
 */
public class WaiAAA508Warning extends WaiAAAWarning implements Section508Problem {

    public WaiAAA508Warning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
