package com.evrirex;

import com.evrirex.exceptions.CancelledException;

/**
 * Something whose work the user can cancel, such as a validation run.
 */
public interface Cancellor {

    /**
     * Asks the work to stop as soon as it can.
     */
    void cancel();

    boolean isCancelled();

    /**
     * Throws CancelledException once cancel has been called, so long work can stop at safe points.
     */
    void checkCancelled() throws CancelledException;
}
