package com.evrirex.validations.problem.wai;

/**
 * A possible WCAG 2.0 level A error (P codes).
 */
public class WaiA2PError extends WaiA2Error {

    public WaiA2PError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
