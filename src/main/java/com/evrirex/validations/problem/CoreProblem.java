package com.evrirex.validations.problem;

/**
 * The fixed part of a validation problem: its code, such as "E012", "P040" or "W001", and the
 * long message that explains it. The letter of the code gives the level: E is an error, P a
 * possible error and W a warning. The class of the problem gives the check it belongs to.
 */
public abstract class CoreProblem {

    private final String problemNumber;
    private final String longMessage;

    protected CoreProblem(String problemNumber, String longMessage) {
        this.problemNumber = problemNumber;
        this.longMessage = longMessage;
    }

    /**
     * The code, letter and number, e.g. "E012".
     */
    public String getProblemNumber() {
        return problemNumber;
    }

    /**
     * The explanation, an HTML fragment.
     */
    public String getLongMessage() {
        return longMessage;
    }

    public boolean hasLongMessage() {
        return longMessage != null && longMessage.length() > 0;
    }

    /**
     * 0 for an error (E code), 1 for a possible error (P code), 2 for a warning (W code). A
     * validation level filters problems by this value: level plus validation level may not pass 2.
     */
    public int getProblemLevel() {
        switch (problemNumber.charAt(0)) {
            case 'W':
                return 2;
            case 'P':
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public String toString() {
        return problemNumber;
    }
}
