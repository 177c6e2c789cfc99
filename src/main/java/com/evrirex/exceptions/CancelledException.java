package com.evrirex.exceptions;

/**
 * Thrown to unwind a piece of work that the user has cancelled.
 */
public class CancelledException extends Exception {

    private static final long serialVersionUID = 1L;

    public CancelledException() {
        super("Cancelled");
    }
}
