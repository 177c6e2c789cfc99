package com.evrirex.validations.problem;

/**
 * An error found while splitting the page into tags and content (E000-E029).
 */
public class ParsingError extends CoreProblem {

    public ParsingError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
