package com.evrirex.validations.problem;

/**
 * An error found by checking the page against its HTML specification (E6xx codes).
 */
public class HtmlError extends CoreProblem {

    public HtmlError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
