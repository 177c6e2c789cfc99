package com.evrirex.exceptions;

/**
 * An invalid option or option value, given on the command line or in a settings field. The
 * message says what is wrong.
 */
public class CommandLineException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandLineException(String message) {
        super(message);
    }
}
