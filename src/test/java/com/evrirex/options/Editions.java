package com.evrirex.options;

import com.evrirex.Validator;

/**
 * Test-only: hands the paid edition to OptionFactory, which nothing in the program does.
 */
public final class Editions {

    private Editions() {
    }

    /**
     * Makes a new paid edition the shared one.
     */
    public static void usePaid() {
        OptionFactory.instance = new PaidOption();
    }

    /**
     * Makes a new free edition the shared one again.
     */
    public static void useFree() {
        OptionFactory.instance = new FreeOption();
    }

    /**
     * Runs the command line program in the paid edition (for tests that start it in its own JVM).
     *
     * @param args the Validator's arguments
     */
    public static void main(String[] args) {
        usePaid();
        Validator.main(args);
    }
}
