/*
 * Runs SpellCheck over a SpellingDictionary loaded from a small in-memory word list and checks the
 * options that decide which words are tested and how unknown words are marked. checker() loads the
 * words and then passes the dictionary, the language code, an option map, the save-bad-words flag,
 * a port string and a show-language flag to setOptions, before any call to checkSpelling.
 * checkSpelling returns false when a tested word is not found and leaves the resulting text,
 * marked or not, for getText.
 */
package com.evrirex.spelling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The checker's rules, with a small word list.
 */
public class SpellCheckTest {
    /**
     * The list starts with a byte-order mark and contains a CRLF line ending and an empty line, so
     * loading must tolerate all three. The words mix lower case, a capitalised Paris, a word with
     * ß and the French elision d'.
     */
    private static final String WORDS = "\uFEFFthe\r\ncat\nsat\non\nmat\n\nhello\nhouse\nParis\nwell\nknown\nit\nluz\nStraße\nhomme\nil\nd'\n";

    private static SpellCheck checker(String lang, Map<String,Boolean> options, boolean saveBadWords, String port, boolean showLang) throws Exception {
        SpellingDictionary dictionary = new SpellingDictionary();
        dictionary.addMoreWords(new ByteArrayInputStream(WORDS.getBytes(StandardCharsets.UTF_8)));
        SpellCheck spellCheck = new SpellCheck("x.dic");
        spellCheck.setOptions(dictionary, lang, options, saveBadWords, port, showLang);
        return spellCheck;
    }

    /**
     * Reads alternating name and Boolean arguments; an odd count throws
     * ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException.
     */
    private static Map<String,Boolean> options(Object... pairs) {
        Map<String,Boolean> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], (Boolean) pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void marksMisspeltWordsWithSuggestionsAndLinks() throws Exception {
        SpellCheck spellCheck = checker("en", options(), false, null, false);
        assertFalse(spellCheck.checkSpelling("The cat sat on the mta."));
        // The unknown word goes in VALIDA and its suggestion in VALIDB, with the punctuation left
        // outside both.
        assertEquals("The cat sat on the <VALIDA>mta</VALIDA><VALIDB> (mat)</VALIDB>.", spellCheck.getText());
        // Six words are tested: The, cat, sat, on, the and mta.
        assertEquals(6, spellCheck.getWordsTested());
        assertTrue(spellCheck.checkSpelling("Hello, cat!"));
        assertEquals("Hello, cat!", spellCheck.getText());

        // With a port string and showLang, the marked word carries the port, the word with its
        // language prefix encoded as en%3Amta, and its original spelling; the suggestion gets the
        // language prefix and takes the capital of Mta.
        spellCheck = checker("en", options(), false, "9890", true);
        assertFalse(spellCheck.checkSpelling("(Mta)"));
        assertEquals("(<VALIDA><VALIDC>9890</VALIDC>en%3Amta<VALIDD>9890</VALIDD>en%3Amta<VALIDE>Mta</VALIDE></VALIDA>"
                + "<VALIDB> (en: Mat)</VALIDB>)", spellCheck.getText());

        // ignoresuggestions drops the VALIDB part and leaves only the mark.
        spellCheck = checker("en", options("ignoresuggestions", true), false, null, false);
        assertFalse(spellCheck.checkSpelling("mta"));
        assertEquals("<VALIDA>mta</VALIDA>", spellCheck.getText());
    }

    @Test
    public void skipsUpperMixedDigitsAndPunctuatedUnlessAsked() throws Exception {
        String text = "NASA iPhone MP3 cat.mta 42";
        SpellCheck spellCheck = checker("en", options(), false, null, false);
        // By default all-capital, mixed-case, digit-containing and punctuated words are skipped,
        // and so is the plain number, so no word is tested.
        assertTrue(spellCheck.checkSpelling(text));
        assertEquals(0, spellCheck.getWordsTested());

        // Setting these options to false makes those words tested; 42 is still left alone.
        spellCheck = checker("en", options("uppercase", false, "mixedcase", false, "wordswithdigits", false,
                "punctuated", false, "ignoresuggestions", true), false, null, false);
        assertFalse(spellCheck.checkSpelling(text));
        assertEquals("<VALIDA>NASA</VALIDA> <VALIDA>iPhone</VALIDA> <VALIDA>MP3</VALIDA> <VALIDA>cat.mta</VALIDA> 42",
                spellCheck.getText());
        // A word in capitals is accepted when its lower-case form (house) or its capitalised form
        // (Paris) is listed.
        assertTrue(spellCheck.checkSpelling("HOUSE PARIS"));
    }

    @Test
    public void capitalsHyphensAndSavedBadWords() throws Exception {
        SpellCheck spellCheck = checker("en", options("ignoresuggestions", true), false, null, false);
        // A capitalised word matches a lower-case entry, but a lower-case form of a capitalised
        // entry does not; well-known passes because both parts are listed.
        assertTrue(spellCheck.checkSpelling("House on Paris, well-known"));
        assertFalse(spellCheck.checkSpelling("paris well-knwon"));
        // When one part of a hyphenated word is unknown, the whole hyphenated word is marked.
        assertEquals("<VALIDA>paris</VALIDA> <VALIDA>well-knwon</VALIDA>", spellCheck.getText());

        // With saveBadWords on, checkSpelling still returns false, but the text comes back
        // unmarked and the unknown words are collected in lower case; ignorepossessive reduces
        // Mta's to mta.
        spellCheck = checker("en", options("ignorepossessive", true), true, "9890", false);
        assertFalse(spellCheck.checkSpelling("The Mta's cat sat on the tac"));
        assertEquals("The Mta's cat sat on the tac", spellCheck.getText());
        assertEquals(Set.of("mta", "tac"), spellCheck.getBadWords());
    }

    @Test
    public void languageRules() throws Exception {
        // cats and houses are not listed, so only the plural and possessive options accept all
        // four words.
        String english = "cat's cats' cats houses";
        assertFalse(checker("en", options(), false, null, false).checkSpelling(english));
        assertTrue(checker("en", options("ignorepossessive", true, "ignoreplurals", true), false, null, false).checkSpelling(english));

        assertFalse(checker("fr", options(), false, null, false).checkSpelling("l'homme"));
        // With apostrophesplit, l' and qu' are accepted even though only d' is listed, and the
        // typographic apostrophe in d’homme is treated like the plain one; x' is still rejected.
        SpellCheck french = checker("fr", options("apostrophesplit", true), false, null, false);
        assertTrue(french.checkSpelling("l'homme qu'il d\u2019homme"));
        assertFalse(french.checkSpelling("x'homme"));

        // ignoreesplurals lets luces match the listed luz.
        assertTrue(checker("es", options("ignoreesplurals", true), false, null, false).checkSpelling("luces"));
        assertFalse(checker("de", options(), false, null, false).checkSpelling("Strasse"));
        // swapszligs lets ss match the ß in the listed Straße.
        assertTrue(checker("de", options("swapszligs", true), false, null, false).checkSpelling("Strasse"));
    }
}
