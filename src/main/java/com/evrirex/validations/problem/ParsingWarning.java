package com.evrirex.validations.problem;

/**
 * A warning found while splitting the page into tags and content (W001-W003).
 */
public class ParsingWarning extends CoreProblem {

    public ParsingWarning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
