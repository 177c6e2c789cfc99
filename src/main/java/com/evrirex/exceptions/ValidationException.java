package com.evrirex.exceptions;

/**
 * A failure that stops a validation or a step of it (reading a page, a DTD or a file, writing
 * the report).
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    /**
     * Wraps the failure that caused it; the message is the cause's class name and message.
     */
    public ValidationException(Exception cause) {
        super(cause);
    }
}
