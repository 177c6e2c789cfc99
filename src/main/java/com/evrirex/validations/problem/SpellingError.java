package com.evrirex.validations.problem;

/**
 * Words not found in the dictionary (E031).
 */
public class SpellingError extends CoreProblem {

    public SpellingError(String problemNumber, String longMessage) {
        super(problemNumber, longMessage);
    }
}
