package com.evrirex.validations.problem;

/**
 * A broken link (E codes: files, anchors, HTTP status codes).
 */
public class LinkError extends CoreProblem {

    public LinkError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
