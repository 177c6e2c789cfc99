package com.evrirex.validations.problem.wai;

/**
 * A possible WCAG 1.0 priority 1 (A) error (P codes).
 */
public class WaiAPError extends WaiAError {

    public WaiAPError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
