package com.evrirex.validations.problem;

/**
 * A warning found in the page's style sheets (W7xx codes).
 */
public class CssWarning extends CoreProblem {

    public CssWarning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
