package com.evrirex.spelling;

import com.evrirex.exceptions.ValidationException;
import com.evrirex.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The words of one language: a main word list plus any corrections, each read from a UTF-8 stream
 * holding one word a line. Words are kept as written, so proper nouns keep their capitals.
 */
public class SpellingDictionary {
    private final Set<String> words = new HashSet<>();
    private String alphabet;

    /**
     * Adds the words of a stream, one a line, skipping a UTF-8 BOM and blank lines. The stream
     * is closed.
     *
     * @param is the stream to read
     * @throws ValidationException if the stream cannot be read
     */
    public void addMoreWords(InputStream is) throws ValidationException {
        Reader reader = FileUtils.stripBOM(is);
        if (reader == null) {
            return; // empty stream
        }
        try (BufferedReader br = new BufferedReader(reader)) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() != 0) {
                    words.add(line);
                }
            }
        } catch (IOException e) {
            throw new ValidationException(e);
        } finally {
            alphabet = null; // recomputed with the new words
        }
    }

    /**
     * @return true when no word has been loaded (or the dictionary was closed)
     */
    public boolean isEmptyDictionary() {
        return words.isEmpty();
    }

    /**
     * Drops the words, so the memory is freed once a run is finished.
     */
    public void close() {
        words.clear();
        alphabet = null;
    }

    boolean contains(String word) {
        return words.contains(word);
    }

    /**
     * @return every lower case letter used by the words, the letters that suggestions are made from
     */
    String getAlphabet() {
        if (alphabet == null) {
            Set<Character> letters = new TreeSet<>();
            for (String word : words) {
                for (char c : word.toCharArray()) {
                    if (Character.isLetter(c)) {
                        letters.add(Character.toLowerCase(c));
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            for (Character c : letters) {
                sb.append(c.charValue());
            }
            alphabet = sb.toString();
        }
        return alphabet;
    }
}
