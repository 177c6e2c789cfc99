package com.evrirex.options;

/**
 * Hands out the edition in use. Nothing here sells the paid edition, so the free one is used;
 * only test code sets the field to the paid edition.
 */
public class OptionFactory {

    /**
     * The one shared edition.
     */
    static Option instance = new FreeOption();

    private OptionFactory() {
    }

    /**
     * @return the edition in use
     */
    public static Option getInstance() {
        return instance;
    }
}
