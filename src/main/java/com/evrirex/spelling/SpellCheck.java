package com.evrirex.spelling;

import com.evrirex.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Spell checks text, a word at a time, against the dictionary of one language. The text of the
 * last check is kept with each misspelt word marked up by the markers that
 * SpellingValidation.format turns into spans and add-word links.
 * <p>
 * The options map holds two kinds of key. uppercase, mixedcase, wordswithdigits and punctuated
 * tell whether such words are skipped: a missing key skips them and false checks them.
 * ignorepossessive, ignoreplurals, apostrophesplit, ignoreesplurals, swapszligs and
 * ignoresuggestions are off unless set to true.
 */
public class SpellCheck {
    private static final String BAD_START = "<VALIDA>";
    private static final String BAD_END = "</VALIDA>";
    private static final String EM_START = "<VALIDB>";
    private static final String EM_END = "</VALIDB>";
    private static final String PORT_START = "<VALIDC>";
    private static final String PORT_END = "</VALIDC>";
    private static final String HREF_START = "<VALIDD>";
    private static final String HREF_END = "</VALIDD>";
    private static final String LINK_START = "<VALIDE>";
    private static final String LINK_END = "</VALIDE>";
    private static final String SEPARATORS = "()[]{}<>\"\u201c\u201d\u201e\u201f\u00ab\u00bb\u2039\u203a\u2014\u2013\u2026!?;,\u00a1\u00bf";
    private static final String[] FRENCH_ELISIONS = { "c", "d", "j", "l", "m", "n", "s", "t", "qu", "jusqu", "lorsqu", "puisqu", "quoiqu", "presqu", "quelqu" };
    private static final int MAX_SUGGESTIONS = 5;
    private static final int MAX_TWO_EDIT_LENGTH = 8;
    private final String dictionaryFile;
    private SpellingDictionary dictionary = new SpellingDictionary();
    private String langCode;
    private Locale locale = Locale.ROOT;
    private Map<String,Boolean> options = new HashMap<>();
    private boolean saveBadWords;
    private String spellPort;
    private boolean showLangCodes;
    private String text;
    private long wordsTested;
    private final Set<String> badWords = new TreeSet<>();

    /**
     * @param dictionaryFile the word list this checker's dictionary is loaded from, or null when
     *                       it has none of its own (a sub-code or a foreign language)
     */
    public SpellCheck(String dictionaryFile) {
        this.dictionaryFile = dictionaryFile;
    }

    /**
     * Readies the checker for a language. The options are copied, so keys added later for other
     * languages do not change this one.
     *
     * @param dictionary    the loaded words
     * @param langCode      the language code, used for the add-word links and saved words
     * @param options       the spell options
     * @param saveBadWords  if the misspelt words are collected to be saved
     * @param spellPort     the port of the add-word links, or null for no links
     * @param showLangCodes if the language code is shown beside each misspelt word
     */
    public void setOptions(SpellingDictionary dictionary, String langCode, Map<String,Boolean> options,
                           boolean saveBadWords, String spellPort, boolean showLangCodes) {
        this.dictionary = dictionary;
        this.langCode = langCode;
        this.locale = langCode == null ? Locale.ROOT : Locale.forLanguageTag(langCode);
        this.options = new HashMap<>(options);
        this.saveBadWords = saveBadWords;
        this.spellPort = spellPort;
        this.showLangCodes = showLangCodes;
    }

    /**
     * Checks every word of the text. getText then returns the text with the misspelt words marked.
     *
     * @param text the decoded text
     * @return true if no word is misspelt
     */
    public boolean checkSpelling(String text) {
        StringBuilder marked = new StringBuilder(text.length() + 16);
        boolean allGood = true;
        int copied = 0;
        int length = text.length();
        int i = 0;
        while (i < length) {
            while (i < length && isSeparator(text.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < length && !isSeparator(text.charAt(i))) {
                i++;
            }
            // trim what cannot begin or end a word, such as quotes and full stops
            int end = i;
            while (start < end && !isWordChar(text.charAt(start))) {
                start++;
            }
            while (end > start && !isWordChar(text.charAt(end - 1))) {
                end--;
            }
            if (start == end) {
                continue;
            }
            String word = text.substring(start, end).replace('\u2019', '\'').replace('\u02bc', '\'');
            if (!checkToken(word)) {
                allGood = false;
                String lower = word.toLowerCase(locale);
                // a possessive is saved as its word, which then passes with or without the 's
                if (isOn("ignorepossessive") && lower.length() > 2 && lower.endsWith("'s")) {
                    lower = lower.substring(0, lower.length() - 2);
                }
                if (saveBadWords) {
                    badWords.add(lower);
                } else {
                    marked.append(text, copied, start);
                    markWord(marked, text.substring(start, end), word, lower);
                    copied = end;
                }
            }
        }
        marked.append(text, copied, length);
        this.text = marked.toString();
        return allGood;
    }

    private void markWord(StringBuilder sb, String original, String word, String lower) {
        sb.append(BAD_START);
        if (spellPort != null && spellPort.length() > 0 && langCode != null) {
            String langWord = FileUtils.encodeURIComponent(langCode + ':' + lower);
            sb.append(PORT_START).append(spellPort).append(PORT_END).append(langWord);
            sb.append(HREF_START).append(spellPort).append(HREF_END).append(langWord);
            sb.append(LINK_START).append(original).append(LINK_END);
        } else {
            sb.append(original);
        }
        sb.append(BAD_END);
        List<String> suggestions = isOn("ignoresuggestions") ? new ArrayList<>() : getSuggestions(word);
        if (!suggestions.isEmpty() || (showLangCodes && langCode != null)) {
            sb.append(EM_START).append(" (");
            if (showLangCodes && langCode != null) {
                sb.append(langCode);
                if (!suggestions.isEmpty()) {
                    sb.append(": ");
                }
            }
            sb.append(String.join(", ", suggestions)).append(')').append(EM_END);
        }
    }

    /**
     * A token is a run of text between separators, trimmed to start and end with a letter or digit.
     *
     * @return true if the token is spelt right or is not to be checked
     */
    private boolean checkToken(String word) {
        boolean hasLetter = false;
        boolean hasDigit = false;
        boolean punctuated = false;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (Character.isLetter(c)) {
                hasLetter = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (c != '\'' && c != '-' && !isMark(c)) {
                punctuated = true;
            }
        }
        if (!hasLetter) {
            return true; // numbers and symbols
        }
        if (punctuated) {
            if (skips("punctuated")) {
                return true;
            }
            if (isKnown(word)) {
                wordsTested++;
                return true;
            }
            // check each part, e.g. the parts of and/or
            boolean good = true;
            int start = 0;
            for (int i = 0; i <= word.length(); i++) {
                if (i == word.length() || !(isWordChar(word.charAt(i)) || isMark(word.charAt(i)) || word.charAt(i) == '\'' || word.charAt(i) == '-')) {
                    String part = trim(word.substring(start, i));
                    if (part.length() > 0 && !checkToken(part)) {
                        good = false;
                    }
                    start = i + 1;
                }
            }
            return good;
        }
        if (hasDigit) {
            if (skips("wordswithdigits")) {
                return true;
            }
            wordsTested++;
            return isKnown(word);
        }
        if (word.indexOf('-') != -1) {
            if (isKnown(word)) {
                wordsTested++;
                return true;
            }
            boolean good = true;
            for (String part : word.split("-")) {
                part = trim(part);
                if (part.length() > 0 && !checkToken(part)) {
                    good = false;
                }
            }
            return good;
        }
        if (isUpperCase(word)) {
            if (skips("uppercase")) {
                return true;
            }
        } else if (isMixedCase(word) && skips("mixedcase")) {
            return true;
        }
        wordsTested++;
        return checkWord(word);
    }

    /**
     * Checks a word of letters and apostrophes under the language rules.
     */
    private boolean checkWord(String word) {
        if (isKnown(word)) {
            return true;
        }
        if (isOn("ignorepossessive")) {
            if (word.length() > 2 && (word.endsWith("'s") || word.endsWith("'S"))) {
                return checkWord(word.substring(0, word.length() - 2));
            }
            if (word.length() > 1 && word.endsWith("'")) {
                return checkWord(word.substring(0, word.length() - 1));
            }
        }
        if (isOn("apostrophesplit")) {
            int index = word.indexOf('\'');
            if (index > 0 && index < word.length() - 1) {
                String prefix = word.substring(0, index);
                boolean prefixGood = isKnown(prefix + '\'');
                for (String elision : FRENCH_ELISIONS) {
                    if (elision.equals(prefix.toLowerCase(locale))) {
                        prefixGood = true;
                    }
                }
                return prefixGood && checkWord(word.substring(index + 1));
            }
        }
        String lower = word.toLowerCase(locale);
        if (isOn("ignoreplurals")) {
            if ((lower.endsWith("s") || lower.endsWith("x")) && knownStem(word, 1, "")) {
                return true;
            }
            if (lower.endsWith("es") && knownStem(word, 2, "")) {
                return true;
            }
            if (lower.endsWith("ies") && knownStem(word, 3, "y")) {
                return true;
            }
            if (lower.endsWith("aux") && knownStem(word, 3, "al")) {
                return true;
            }
        }
        if (isOn("ignoreesplurals")) {
            if (lower.endsWith("s") && knownStem(word, 1, "")) {
                return true;
            }
            if (lower.endsWith("es") && knownStem(word, 2, "")) {
                return true;
            }
            if (lower.endsWith("ces") && knownStem(word, 3, "z")) {
                return true;
            }
        }
        if (isOn("swapszligs")) {
            if (word.indexOf('\u00df') != -1 && isKnown(word.replace("\u00df", "ss"))) {
                return true;
            }
            if (lower.contains("ss") && isKnown(word.replace("ss", "\u00df"))) {
                return true;
            }
        }
        return false;
    }

    private boolean knownStem(String word, int cut, String ending) {
        return word.length() > cut + 1 && isKnown(word.substring(0, word.length() - cut) + ending);
    }

    /**
     * A word is known as written, in lower case (e.g. at the start of a sentence, or a saved
     * correction) or, when all in capitals, with only its first letter a capital.
     */
    private boolean isKnown(String word) {
        if (dictionary.contains(word)) {
            return true;
        }
        String lower = word.toLowerCase(locale);
        if (dictionary.contains(lower)) {
            return true;
        }
        return isUpperCase(word) && dictionary.contains(capitalise(lower));
    }

    /**
     * Words one or two edits away, in the case of the misspelt word: one edit first, two edits
     * only when one gives nothing.
     */
    private List<String> getSuggestions(String word) {
        String suffix = "";
        if (isOn("ignorepossessive") && word.length() > 2 && (word.endsWith("'s") || word.endsWith("'S"))) {
            suffix = word.substring(word.length() - 2);
            word = word.substring(0, word.length() - 2);
        }
        String lower = word.toLowerCase(locale);
        String alphabet = dictionary.getAlphabet();
        Set<String> found = new LinkedHashSet<>();
        Set<String> edits = edits(lower, alphabet);
        for (String edit : edits) {
            addSuggestion(found, edit);
        }
        if (found.isEmpty() && lower.length() <= MAX_TWO_EDIT_LENGTH) {
            for (String edit : edits) {
                for (String edit2 : edits(edit, alphabet)) {
                    addSuggestion(found, edit2);
                    if (found.size() >= MAX_SUGGESTIONS) {
                        break;
                    }
                }
                if (found.size() >= MAX_SUGGESTIONS) {
                    break;
                }
            }
        }
        List<String> suggestions = new ArrayList<>();
        boolean upper = isUpperCase(word);
        boolean capital = !upper && Character.isUpperCase(word.charAt(0));
        for (String suggestion : found) {
            if (suggestions.size() == MAX_SUGGESTIONS) {
                break;
            }
            if (upper) {
                suggestion = suggestion.toUpperCase(locale);
            } else if (capital) {
                suggestion = capitalise(suggestion);
            }
            suggestions.add(suggestion + suffix);
        }
        return suggestions;
    }

    private void addSuggestion(Set<String> found, String candidate) {
        if (candidate.isEmpty()) {
            return;
        }
        if (dictionary.contains(candidate)) {
            found.add(candidate);
        } else {
            String capitalised = capitalise(candidate);
            if (dictionary.contains(capitalised)) {
                found.add(capitalised);
            }
        }
    }

    /**
     * @return the words one edit away: swapped neighbours, replaced, dropped and added letters
     */
    private static Set<String> edits(String word, String alphabet) {
        Set<String> edits = new LinkedHashSet<>();
        int length = word.length();
        for (int i = 0; i < length - 1; i++) {
            edits.add(word.substring(0, i) + word.charAt(i + 1) + word.charAt(i) + word.substring(i + 2));
        }
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < alphabet.length(); j++) {
                edits.add(word.substring(0, i) + alphabet.charAt(j) + word.substring(i + 1));
            }
        }
        for (int i = 0; i < length; i++) {
            edits.add(word.substring(0, i) + word.substring(i + 1));
        }
        for (int i = 0; i <= length; i++) {
            for (int j = 0; j < alphabet.length(); j++) {
                edits.add(word.substring(0, i) + alphabet.charAt(j) + word.substring(i));
            }
        }
        edits.remove(word);
        return edits;
    }

    private String capitalise(String word) {
        return word.isEmpty() ? word : word.substring(0, 1).toUpperCase(locale) + word.substring(1);
    }

    /**
     * @return true for a word of two or more letters, all of them capitals
     */
    private static boolean isUpperCase(String word) {
        int letters = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (Character.isLetter(c)) {
                if (!Character.isUpperCase(c)) {
                    return false;
                }
                letters++;
            }
        }
        return letters > 1;
    }

    /**
     * @return true for a word with a capital after its first letter, such as iPhone or McDonald
     */
    private static boolean isMixedCase(String word) {
        for (int i = 1; i < word.length(); i++) {
            if (Character.isUpperCase(word.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static String trim(String word) {
        int start = 0;
        int end = word.length();
        while (start < end && !isWordChar(word.charAt(start))) {
            start++;
        }
        while (end > start && !isWordChar(word.charAt(end - 1))) {
            end--;
        }
        return word.substring(start, end);
    }

    private static boolean isSeparator(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || SEPARATORS.indexOf(c) != -1;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c);
    }

    private static boolean isMark(char c) {
        int type = Character.getType(c);
        return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK;
    }

    /**
     * @return true if words of this kind are skipped (the default)
     */
    private boolean skips(String key) {
        return !Boolean.FALSE.equals(options.get(key));
    }

    private boolean isOn(String key) {
        return Boolean.TRUE.equals(options.get(key));
    }

    public String getText() {
        return text;
    }

    public long getWordsTested() {
        return wordsTested;
    }

    public Set<String> getBadWords() {
        return badWords;
    }

    public boolean isSaveBadWords() {
        return saveBadWords;
    }

    public SpellingDictionary getDictionary() {
        return dictionary;
    }

    public String getDictionaryFile() {
        return dictionaryFile;
    }

    public String getLangCode() {
        return langCode;
    }
}
