package com.evrirex.validations.problem;

/**
 * A warning found by checking the page against its HTML specification (W6xx codes).
 */
public class HtmlWarning extends CoreProblem {

    public HtmlWarning(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
