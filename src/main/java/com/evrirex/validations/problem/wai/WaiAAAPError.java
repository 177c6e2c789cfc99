package com.evrirex.validations.problem.wai;

/**
 * A possible WCAG 1.0 priority 3 (AAA) error (P codes).
 */
public class WaiAAAPError extends WaiAAAError {

    public WaiAAAPError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
