package com.evrirex.validations.problem;

/**
 * A link that works but deserves a look, or cannot be tested (W codes, HTTP status codes).
 */
public class LinkWarning extends CoreProblem {

    public LinkWarning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
