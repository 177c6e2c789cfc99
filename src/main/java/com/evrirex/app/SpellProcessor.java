package com.evrirex.app;

import com.evrirex.parser.CommandLineParser;
import com.evrirex.utils.HttpProcessor;
import com.evrirex.validations.SpellingValidation;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Answers the report's spelling requests on the spell port: {@code ?word=LANG:WORD} adds the word
 * to the corrections dictionary of that language, and {@code ?saved=LANG:WORD LANG:WORD ...} tells
 * which of the words are there already.
 */
public class SpellProcessor implements HttpProcessor {

    private final CommandLineParser cl;

    /**
     * @param cl the parser whose corrections folder the validations use
     */
    public SpellProcessor(CommandLineParser cl) {
        this.cl = cl;
    }

    @Override
    public String process(Map<String, List<String>> params, Map<String, String> headers) {
        // the same folder as the validations read the corrections from
        String folder = cl.getCorrectionsFolder();
        if (folder == null) {
            folder = cl.getResultsFolder(true) + SpellingValidation.DICS_FOLDER;
        }
        if (params.containsKey("word")) {
            new File(folder).mkdirs();
            return SpellingValidation.saveCorrection(params.get("word").get(0), folder);
        }
        if (params.containsKey("saved")) {
            return SpellingValidation.checkSavedWords(params.get("saved").get(0), folder);
        }
        return null;
    }
}
