package com.evrirex.validations.problem;

/**
 * An error found in the page's style sheets (E7xx codes).
 */
public class CssError extends CoreProblem {

    public CssError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
