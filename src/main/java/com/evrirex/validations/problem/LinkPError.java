package com.evrirex.validations.problem;

/**
 * A link that could not be tested and should be checked by hand (P codes). Counted with the link errors.
 */
public class LinkPError extends LinkError {

    public LinkPError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
