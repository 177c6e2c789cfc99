package com.evrirex.validations.problem.wai;

import com.evrirex.validations.problem.Section508Problem;

/**
 * A possible WCAG 1.0 priority 1 (A) error that is also a possible Section 508 error.
 */
public class WaiA508PError extends WaiAPError implements Section508Problem {

    public WaiA508PError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
