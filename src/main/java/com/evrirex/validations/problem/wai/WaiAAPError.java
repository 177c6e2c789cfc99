package com.evrirex.validations.problem.wai;

/**
 * A possible WCAG 1.0 priority 2 (AA) error (P codes).
 */
public class WaiAAPError extends WaiAAError {

    public WaiAAPError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
