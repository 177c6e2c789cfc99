/*
 * Spell checks a parsed document held as a list of pieces, and manages the word lists behind those
 * checks. The static populateSpellCheckers builds a map from language code to SpellCheck. It loads
 * external dictionaries first, then the English, Italian, French, Spanish and German ones from the
 * installation's dics folder. A SpellingValidation is built on that map, and run walks the pieces:
 * it gives each one a language, loads or aliases checkers as needed, and flags misspelt text or
 * attributes. finishUp must come afterwards; it writes collected bad words into per-language .dic
 * files in a corrections folder, sums the words tested and empties the map. saveCorrection and
 * checkSavedWords handle single words against those same corrections files, and format turns
 * encoded markers in checked text into HTML.
 */
package com.evrirex.validations;

import com.evrirex.exceptions.ValidationException;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.Attribute;
import com.evrirex.sgml.Data;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.RealAttribute;
import com.evrirex.sgml.Tag;
import com.evrirex.spelling.SpellCheck;
import com.evrirex.spelling.SpellingDictionary;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.validations.problem.ValidationProblem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Spell checks the text and selected attributes of a document.
 */
public class SpellingValidation implements Runnable {
    /**
     * Dictionary file names, resolved under the installation's dics folder by
     * populateSpellCheckers when no external dictionary already covers the language.
     */
    private static final String GB_DICTIONARY = "en-gb.dic";
    private static final String US_DICTIONARY = "en-us.dic";
    private static final String IT_DICTIONARY = "it.dic";
    private static final String FR_DICTIONARY = "fr.dic";
    private static final String ES_DICTIONARY = "es.dic";
    private static final String DE_DICTIONARY = "de.dic";
    /**
     * The public codes are primary codes and key internalLangs; the private ones are alternative
     * codes that share the checker of their primary code.
     */
    public static final String EN = "en";
    private static final String ENG = "eng";
    public static final String EN_GB = "en-GB";
    private static final String ENG_GB = "eng-gb";
    public static final String EN_US = "en-US";
    private static final String ENG_US = "eng-us";
    public static final String IT = "it";
    private static final String ITA = "ita";
    public static final String FR = "fr";
    private static final String FRA = "fra";
    private static final String FRE = "fre";
    public static final String ES = "es";
    private static final String ESL = "esl";
    private static final String SPA = "spa";
    public static final String DE = "de";
    private static final String DEU = "deu";
    private static final String GER = "ger";
    /**
     * Each group lists a primary code first, followed by its synonyms; addSynonyms registers one
     * SpellCheck under every code in a group.
     */
    private static final String[] ENGLISH = { EN, ENG };
    private static final String[] FRENCH = { FR, FRA, FRE };
    private static final String[] GERMAN = { DE, DEU, GER };
    private static final String[] SPANISH = { ES, ESL, SPA };
    private static final String[] ITALIAN = { IT, ITA };
    /**
     * Maps each primary code to its whole group, itself included; read by addSynonyms to register
     * groups and by getEffectiveLang to map synonyms back to a primary code.
     */
    private static final Map<String,String[]> internalLangs = new HashMap<>();
    static {
        internalLangs.put(EN, ENGLISH);
        internalLangs.put(FR, FRENCH);
        internalLangs.put(DE, GERMAN);
        internalLangs.put(ES, SPANISH);
        internalLangs.put(IT, ITALIAN);
    }
    /**
     * Markers as they appear after entity encoding; format swaps each one for its HTML fragment,
     * working through VALIDA to VALIDE in order.
     */
    private static final Pattern VALIDA_START = Pattern.compile("&lt;VALIDA&gt;");
    private static final Pattern VALIDA_END = Pattern.compile("&lt;/VALIDA&gt;");
    private static final Pattern VALIDB_START = Pattern.compile("&lt;VALIDB&gt;");
    private static final Pattern VALIDB_END = Pattern.compile("&lt;/VALIDB&gt;");
    private static final Pattern VALIDC_START = Pattern.compile("&lt;VALIDC&gt;");
    private static final Pattern VALIDC_END = Pattern.compile("&lt;/VALIDC&gt;");
    private static final Pattern VALIDD_START = Pattern.compile("&lt;VALIDD&gt;");
    private static final Pattern VALIDD_END = Pattern.compile("&lt;/VALIDD&gt;");
    private static final Pattern VALIDE_START = Pattern.compile("&lt;VALIDE&gt;");
    private static final Pattern VALIDE_END = Pattern.compile("&lt;/VALIDE&gt;");
    /**
     * Element names whose content is never checked: script in run, math always, and code, samp and
     * kbd unless spellCheckCode is set, via badAncestor.
     */
    private static final String SCRIPT = "script";
    private static final String MATH = "math";
    private static final String CODE = "code";
    private static final String SAMP = "samp";
    private static final String KBD = "kbd";
    private static final String EQUAL_QUOTE = "=\"";
    private static final String DOUBLE_QUOTE = "\"";
    private static final String HTML = "html";
    private static final String META = "meta";
    private static final String XML_LANG = "xml:lang";
    private static final String LANG = "lang";
    /**
     * Attributes that getAttrs considers, in this priority order, when attribute checking is on.
     */
    private static final String ALT = "alt";
    private static final String TITLE = "title";
    private static final String LABEL = "label";
    private static final String PROMPT = "prompt";
    private static final String STANDBY = "standby";
    private static final String SUMMARY = "summary";
    /**
     * HTML fragments used by format; the LINK_BACK parts surround text placed between the C, D and
     * E markers, which fills the anchor's attribute values and its visible text.
     */
    private static final String START_SPAN = "<span>";
    private static final String END_SPAN = "</span>";
    private static final String SPAN_CLASS = "<span class=\"em\">";
    private static final String LINK_BACK_A = "<a class=\"addword\" data-port=\"";
    private static final String LINK_BACK_B = "\" data-word=\"";
    private static final String LINK_BACK_C = "\" title=\"Add word to dictionary\" href=\"http://127.0.0.1:";
    private static final String LINK_BACK_D = "/?word=";
    private static final String LINK_BACK_E = "\">";
    private static final String END_LINK = "</a>";
    /**
     * Result messages returned by saveCorrection to its caller.
     */
    private static final String ADDED_WORD = "Word successfully added to your dictionary";
    private static final String COULD_NOT_CREATE_DICT = "Could not create the dictionary";
    private static final String COULD_NOT_READ_DICT = "Could not read the dictionary";
    private static final String ALREADY_EXISTS = "Word already in dictionary";
    private static final String COULD_NOT_GET_LANG = "The word appears invalid. Is this an old results page?";
    private static final String NAME = "name";
    private static final String CONTENT = "content";
    private static final String DESCRIPTION = "description";
    private static final String COMMA = ",";
    private static final String HTTP_EQUIV = "http-equiv";
    private static final String CONTENT_LANGUAGE = "content-language";
    private static final String DIC_SUFFIX = ".dic";
    /**
     * Subfolder of the installation folder that holds the bundled dictionaries.
     */
    public static final String DICS_FOLDER = "dics";
    private static final String SPELLCHECK = "spellcheck";
    private static final String COMMA_SPACE = ", ";
    /**
     * spellCheckers is the map from populateSpellCheckers; addSpellChecker adds new codes and
     * aliases to it during run, and finishUp later clears it.
     */
    private EntityEncoder ee;
    private boolean spellCheckAttrs;
    private boolean spellCheckCode;
    private boolean saveBadWords;
    private boolean saveForeign;
    private List<Piece> pieces;
    private String spellPort;
    private Map<String,SpellCheck> spellCheckers;
    private String contentLanguageHeader;
    /**
     * One options map handed to every SpellCheck this object configures; addSpellChecker adds
     * per-language entries to it.
     */
    private Map<String,Boolean> spellOptions;
    private String correctionsFolder;
    private String defaultLangCode;
    /**
     * Lowercased, validated codes that must not get a checker, built from the same comma list
     * format as in populateSpellCheckers.
     */
    private List<String> ignoreLangCodes;
    private boolean showLangCodes;
    

    /**
     * @param externalDics        - comma separated list of dictionaries
     * @param useBritish          if British otherwise USA
     * @param ignoreLangs          - comma separated list of languages to ignore
     * @return the spell checkers keyed by language code
     */
    public static Map<String,SpellCheck> populateSpellCheckers(String externalDics, boolean useBritish, String ignoreLangs) {
        // Each external dictionary claims its language and that language's synonyms first. A
        // bundled dictionary is then loaded only for a primary code still missing. For example, an
        // external dictionary whose file name yields fr maps fr, fra and fre to that checker, so
        // the bundled French file is never opened. A code listed in ignoreLangs keeps its whole
        // group out of the map.
        Map<String,SpellCheck> spellCheckers = new HashMap<>();
        List<String> ignoreLangCodes = getIgnoreList(ignoreLangs);
        StringTokenizer st = new StringTokenizer(externalDics, COMMA);
        while (st.hasMoreTokens()) {
            String externalDic = st.nextToken().trim();
            String langCode = getCodeFromFileName(externalDic);
            // The map check keeps the first dictionary named for a language; a later one for the
            // same code, or one whose file name yields no code, is skipped without error.
            if (langCode != null && spellCheckers.get(langCode) == null) { // first one prevails!
                SpellCheck spellCheck = new SpellCheck(externalDic);
                addSynonyms(spellCheckers, langCode, spellCheck, ignoreLangCodes);
            }
        }
        String installationPath = FileUtils.getInstallationFolder() + DICS_FOLDER + File.separatorChar;
        // English defaults to the British or US file according to useBritish, unless an external
        // dictionary already supplied en.
        SpellCheck spellCheck = spellCheckers.get(EN);
        if (spellCheck == null) {
            spellCheck = new SpellCheck(installationPath + (useBritish ? GB_DICTIONARY : US_DICTIONARY));
            addSynonyms(spellCheckers, EN, spellCheck, ignoreLangCodes);
        }
        // also store the other English variant if it is not present
        String otherENLangCode = (useBritish ? EN_US : EN_GB).toLowerCase(Locale.ENGLISH);
        // The other English variant is stored under its lowercased code and its three-letter form,
        // e.g. en-us and eng-us when useBritish is true, each only if not ignored. It is not
        // grouped with en, so lookups reach it only by those codes.
        spellCheck = spellCheckers.get(otherENLangCode);
        if (spellCheck == null) {
            spellCheck = new SpellCheck(installationPath + (useBritish ? US_DICTIONARY : GB_DICTIONARY));
            if (!ignoreLangCodes.contains(otherENLangCode)) {
                spellCheckers.put(otherENLangCode, spellCheck);
            }
            otherENLangCode = useBritish ? ENG_US : ENG_GB;
            if (!ignoreLangCodes.contains(otherENLangCode)) {
                spellCheckers.put(otherENLangCode, spellCheck);
            }
        }

        // add others
        spellCheck = spellCheckers.get(IT);
        // Italian, French, Spanish and German follow the same pattern: the bundled file is loaded
        // only when no external dictionary claimed the primary code.
        if (spellCheck == null) {
            spellCheck = new SpellCheck(installationPath + IT_DICTIONARY);
            addSynonyms(spellCheckers, IT, spellCheck, ignoreLangCodes);
        }

        spellCheck = spellCheckers.get(FR);
        if (spellCheck == null) {
            spellCheck = new SpellCheck(installationPath + FR_DICTIONARY);
            addSynonyms(spellCheckers, FR, spellCheck, ignoreLangCodes);
        }

        spellCheck = spellCheckers.get(ES);
        if (spellCheck == null) {
            spellCheck = new SpellCheck(installationPath + ES_DICTIONARY);
            addSynonyms(spellCheckers, ES, spellCheck, ignoreLangCodes);
        }

        spellCheck = spellCheckers.get(DE);
        if (spellCheck == null) {
            spellCheck = new SpellCheck(installationPath + DE_DICTIONARY);
            addSynonyms(spellCheckers, DE, spellCheck, ignoreLangCodes);
        }        
        return spellCheckers;
    }

    /**
     * Splits the comma list, lowercases each code and keeps only those Attribute.validLangCode
     * accepts; an empty string yields an empty list.
     */
    private static List<String> getIgnoreList(String ignoreLangs) {
        List<String> ignoreLangCodes = new ArrayList<>();
        // check validity here
        StringTokenizer st = new StringTokenizer(ignoreLangs, COMMA);
        while (st.hasMoreTokens()) {
            String langCode = st.nextToken().toLowerCase(Locale.ENGLISH);
            if (Attribute.validLangCode(langCode, false)) {
                ignoreLangCodes.add(langCode);
            }
        }
        return ignoreLangCodes;
    }

    /**
     * Registers spellCheck under every code of the group that contains langCode, or under langCode
     * alone when no group contains it. If any code of the matching group is in the ignore list,
     * none of the group is registered. For example, ignoring eng while adding en leaves both en
     * and eng unmapped.
     */
    private static void addSynonyms(Map<String,SpellCheck> spellCheckers, String langCode, SpellCheck spellCheck, List<String> ignoreLangCodes) {
        boolean foundMatch = false;
        for (String[] lang : internalLangs.values()) {
            boolean foundIgnore = false;
            for (String code : lang) {
                if (code.equals(langCode)) {
                    foundMatch = true;
                }
                if (ignoreLangCodes.contains(code)) {
                    foundIgnore = true;
                }
            }
            // The loop stops at the first group containing langCode; foundMatch then also blocks
            // the lone-code fallback below, even when that group was ignored.
            if (foundMatch) {
                if (!foundIgnore) {
                    for (String code : lang) {
                        spellCheckers.put(code, spellCheck);
                    }
                }
                break;
            }
        }
        if (!foundMatch && !ignoreLangCodes.contains(langCode)) {
            spellCheckers.put(langCode, spellCheck);
        }
    }

    /**
     * We always return null, unless we can get a valid language code from the resource
     *
     * @param dictionaryPath
     * @return the language code or null
     */
    private static String getCodeFromFileName(String dictionaryPath) { // handle here as we wish to not exit if invalid
        // Returns null whenever FileUtils.getFile or CommandLineParser.getCodeFromFileName throws
        // ValidationException; callers treat null as a file with no usable language.
        File dictionaryFile = null;
        try {
            dictionaryFile = FileUtils.getFile(dictionaryPath);
            return CommandLineParser.getCodeFromFileName(dictionaryFile);
        } catch (ValidationException e) {
            // fall through
        }
        return null;
    }

    /**
     * Copies the values into a HashSet so that a checker shared by several synonym codes is saved,
     * counted and closed only once. Bad words are written only when the checker collected them and
     * a corrections folder is given. Returns the total of words tested over the distinct checkers,
     * and leaves the map empty.
     */
    public static long finishUp(Map<String,SpellCheck> spellCheckers, final String correctionsFolder) {
        long wordsTested = 0;
        for (SpellCheck spellCheck : new HashSet<>(spellCheckers.values())) {
            if (spellCheck.isSaveBadWords() && correctionsFolder != null) {
                saveBadWords(spellCheck.getBadWords(), spellCheck.getLangCode(), correctionsFolder);
            }
            wordsTested += spellCheck.getWordsTested();
            spellCheck.getDictionary().close();
            spellCheck = null;
        }
        spellCheckers.clear();
        return wordsTested;
    }

    /**
     * Merges the collected words into langCode.dic in the corrections folder. Nothing is written
     * when there are no words, when the file would resolve outside that folder, or when the
     * existing file cannot be read. This way a read failure never overwrites the file with only
     * the new words.
     */
    private static void saveBadWords(Set<String> badWords, String langCode, String correctionsFolder) {
        if (badWords.isEmpty()) {
            return;
        }
        File dictionary = new File(correctionsFolder + File.separatorChar + langCode + DIC_SUFFIX);
        if (!isInFolder(dictionary, correctionsFolder)) {
            return;
        }
        SortedSet<String> uniqueSortedWords = readDictionary(dictionary, langCode);
        if (uniqueSortedWords == null) {
            return;
        }
        uniqueSortedWords.addAll(badWords);
        saveDictionary(dictionary, uniqueSortedWords);
    }

    public SpellingValidation(Map<String,SpellCheck> spellCheckers, EntityEncoder ee, Map<String,Boolean> spellOptions,
                              boolean saveBadWords, boolean saveForeign, boolean showLangCodes, List<Piece> pieces,
                              String spellPort, String correctionsFolder, String defaultLangCode, String ignoreLangs,
                              String contentLanguageHeader) {
        this.spellCheckers = spellCheckers;
        this.ee = ee;
        // Attribute checking is on only when checkattrs is present and mapped to true.
        this.spellCheckAttrs = spellOptions.containsKey("checkattrs") && spellOptions.get("checkattrs");
        // spellCheckCode is true only when the code option is present and mapped to false;
        // badAncestor then stops skipping content inside code, samp and kbd.
        this.spellCheckCode = spellOptions.containsKey(CODE) && !spellOptions.get(CODE);
        this.spellOptions = spellOptions;
        this.saveBadWords = saveBadWords;
        this.saveForeign = saveForeign;
        this.pieces = pieces;
        this.spellPort = spellPort;
        this.showLangCodes = showLangCodes;
        this.correctionsFolder = correctionsFolder;
        this.defaultLangCode = defaultLangCode;
        this.ignoreLangCodes = getIgnoreList(ignoreLangs);
        // A null header stays null; otherwise it is trimmed and lowercased so getDefaultCode can
        // return it as a language code.
        this.contentLanguageHeader = contentLanguageHeader == null ? contentLanguageHeader : contentLanguageHeader.trim().toLowerCase(Locale.ENGLISH);
    }

    public void run() {
        GeneralUtils.LOGGER.info("Spell Checking Started");

        // The document's own language wins. The configured default code is used only when neither
        // an html tag, a content-language meta nor the header supplied one. Loading its checker
        // first means pieces that inherit this code find it already registered.
        String defaultLang = getDefaultCode(pieces);
        if (defaultLang == null && this.defaultLangCode != null && this.defaultLangCode.length() > 0) {
            defaultLang = defaultLangCode;
        }
        addSpellChecker(defaultLang);

        // first pass to set up language codes for spell checkers and to remove items which should not be checked
        List<Piece> textPieces = new ArrayList<>(); // here we will only store items to check
        // skipEnd holds the end tag matching a start tag with spellcheck set to false. Every piece
        // up to and including that end tag is skipped, nested content too, and none of them gets a
        // language.
        Piece skipEnd = null;
        for (Piece piece : pieces) {
            if (skipEnd != null) {
                if (skipEnd == piece) { // done skipping
                    skipEnd = null;
                }
                continue;
            }
            // ignore bad pieces, virtual pieces, end tags, script content or pieces that cannot record spelling problems
            if (piece.isMalformed() || piece.isVirtual() || piece.isEndTag() ||
                    (piece.getParent() != null && piece.getParent().getStrippedElement().equals(SCRIPT)) ||
                    !piece.canRecordProblem(ValidationProblem.SPELLING)) {
                continue;
            }
            // A spellcheck value of false, in any case, stops checking of the element; without a
            // matching end tag, only the start tag itself is skipped.
            String spellCheck = piece.getAttr(SPELLCHECK);
            if (spellCheck != null && "false".equals(spellCheck.toLowerCase(Locale.ENGLISH))) {
                if (piece.hasMatchingTag()) {
                    Piece endTag = piece.getMatchingTag();
                    if (endTag.isEndTag()) {
                        skipEnd = endTag;
                    }
                }
                continue;
            }
            // Languages are set in document order so a child can inherit the language of a parent
            // handled earlier in this loop.
            setLang(piece, defaultLang); // do this once and for all before any checking
            if (piece instanceof Data) {
                // Data inside math, or inside code, samp and kbd when those are not checked, is
                // left out; tags are kept so their attributes can be checked in the second pass.
                if (!piece.isMarkedUpAlready() && !badAncestor(piece)) { // don't check is marked up already
                    textPieces.add(piece);
                }
            } else if (piece instanceof Tag) {
                textPieces.add(piece);
            }
        }

        // The second pass checks the collected pieces; the iterator can advance twice in one loop
        // when a single letter is joined with the piece after it.
        Iterator<Piece> iter = textPieces.iterator();
        while (iter.hasNext()) {
            // Thread.interrupted clears the interrupt flag while reporting it; cancelling returns
            // at once, leaving any problems already marked on earlier pieces.
            if (Thread.interrupted()) {
                GeneralUtils.LOGGER.info("Spell Checking Cancelled");
                return;
            }
            Piece piece = iter.next();
            if (piece instanceof Data) {
                String text = piece.getText();
                String[] result = ee.decode(text, true, false);
                text = result[0];
                // A lone letter after entity decoding may be part of a word split across pieces.
                // For example, "d" followed on the same line by a Data piece "og" is checked as
                // "dog", and any problem lands on the second piece. If the next piece starts with
                // a non-letter or sits on a later line, the two are checked separately.
                if (text.length() == 1 && Character.isLetter(text.charAt(0))) {
                    if (!iter.hasNext()) {
                        // this is the end of the file, so check it anyway
                        checkText(piece, text);
                    } else {
                        Piece nextPiece = iter.next();
                        if (nextPiece instanceof Data) {
                            // The raw piece string decides whether the next piece starts with a
                            // letter, while the decoded text is what gets checked.
                            char nextChar = nextPiece.getThePieceString().charAt(0);
                            String nextText = nextPiece.getText();
                            result = ee.decode(nextText, true, false);
                            nextText = result[0];
                            if (nextPiece.getLineNumber() == piece.getLineNumber()) { // same line so may not be suitable for break
                                if (Character.isLetter(nextChar)) {
                                    checkText(nextPiece, text + nextText); // can't break here
                                } else {  // next char is non-word (probably space/newline)
                                    // break OK here
                                    checkText(piece, text);
                                    checkText(nextPiece, nextText);
                                }
                            } else {
                                // new line, so break is OK
                                checkText(piece, text);
                                checkText(nextPiece, nextText);
                            }
                        } else {
                            // next token is a tag, so check its attrs
                            if (spellCheckAttrs) {
                                List<String> names = getAttrs(nextPiece);
                                for (String attrName : names) {
                                    checkAttr(piece, nextPiece, attrName);
                                }
                            }
                        }
                    }
                } else {
                    // the data is not a single letter, so break is OK
                    checkText(piece, text);
                }
            } else {
                // check the attributes of the tag
                if (spellCheckAttrs) {
                    // A tag's own language decides which checker reads its attributes.
                    List<String> names = getAttrs(piece);
                    for (String attrName : names) {
                        checkAttr(piece, piece, attrName);
                    }

                }
            }
        }
        GeneralUtils.LOGGER.info("Spell Checking Finished");
    }

    /**
     * xml:lang takes precedence over lang. A valid code loads its checker and becomes the piece's
     * language; an empty or invalid value means this call sets no language. Without either
     * attribute, tags and data inherit the parent's language or fall back to defaultLang, which
     * may itself be null.
     */
    private void setLang(Piece piece, String defaultLang) {
        if (!piece.isMalformed() && !piece.isVirtual() && piece instanceof Tag) {
            String langAttr = piece.getAttr(XML_LANG);
            if (langAttr == null) {
                langAttr = piece.getAttr(LANG);
            }
            if (langAttr != null) {
                if (langAttr.length() == 0) {
                    return; // no way to get code here
                }
                langAttr = langAttr.toLowerCase(Locale.ENGLISH);
                if (Attribute.validLangCode(langAttr, false)) {
                    addSpellChecker(langAttr);
                    piece.setLang(langAttr);
                }
            } else {
                Piece parent = piece.getParent();
                if (parent != null) {
                    piece.setLang(parent.getLang());
                } else {
                    piece.setLang(defaultLang);
                }
            }
        } else if (piece instanceof Data) {
            Piece parent = piece.getParent();
            if (parent != null) {
                piece.setLang(parent.getLang());
            } else {
                piece.setLang(defaultLang);
            }
        }
    }

    /**
     * Scans the pieces in order. The first html tag decides if it has xml:lang or lang; once an
     * html tag without a code is seen, later html tags are ignored. The first meta with http-equiv
     * content-language returns its first code, split on commas and spaces, so content="de, en"
     * gives de. Pieces without an element name are skipped, and the header value is the fallback.
     */
    private String getDefaultCode(List<Piece> pieces) {
        boolean foundHtml = false;
        for (Piece tag : pieces) {
            String element = tag.getStrippedElement();
            if (element == null) {
                continue;
            } else if (element.equals(HTML) && !foundHtml) { // we are looking for the first html tag
                String langAttr = tag.getAttr(XML_LANG);
                if (langAttr == null) {
                    langAttr = tag.getAttr(LANG);
                }
                if (langAttr != null) {
                    return langAttr.toLowerCase(Locale.ENGLISH);
                } else {
                    foundHtml = true;
                }
            } else if (element.equals(META)) { // or the first meta http-equiv="content-language"
                String httpEquiv = tag.getAttr(HTTP_EQUIV);
                if (httpEquiv != null && httpEquiv.equalsIgnoreCase(CONTENT_LANGUAGE)) {
                    String langAttr = tag.getAttr(CONTENT);
                    if (langAttr != null) {
                        StringTokenizer st = new StringTokenizer(langAttr, COMMA_SPACE);
                        if (st.hasMoreTokens()) { // only the first code is used
                            langAttr = st.nextToken();
                        }
                        return langAttr.toLowerCase(Locale.ENGLISH);
                    }
                }
            }
        }
        return contentLanguageHeader;
    }

    /**
     * @param langCode - either primary language e.g. en or with subcode such as en-GB or en-US
     */
    private void addSpellChecker(String langCode) {
        // Makes sure spellCheckers has an entry for langCode, reusing a loaded checker where one
        // fits and otherwise loading a dictionary when first needed. A null or empty code does
        // nothing.
        if (langCode == null || langCode.length() == 0) {
            return;
        }
        SpellingDictionary dictionary = null;
        String dictionaryFile = null;
        boolean savingForeign = false;
        String effectiveLang = langCode;
        // Lookup tries the code as given, then its primary form from getEffectiveLang, so eng-gb
        // can reuse an en-gb checker.
        SpellCheck spellCheck = spellCheckers.get(langCode);
        if (spellCheck == null) {
            effectiveLang = getEffectiveLang(langCode);
            spellCheck = spellCheckers.get(effectiveLang);
        }
        String extraLangCode = effectiveLang;
        if (spellCheck != null) {
            dictionary = spellCheck.getDictionary();
            // A loaded dictionary whose checker already has a language is only aliased under the
            // requested code. One whose checker has no language yet falls through, to be
            // registered and configured below.
            if (!dictionary.isEmptyDictionary()) { // 2 cases here are empty dictionary with file or a dictionary only
                if (spellCheck.getLangCode() != null) {
                    if (!effectiveLang.equals(langCode)) {
                        spellCheckers.put(langCode, spellCheck); // add to map
                    }
                    return; // already there
                }
            } else {
                dictionaryFile = spellCheck.getDictionaryFile(); // can be null if no external dic plus main lang not there
                if (dictionaryFile == null) {
                    return;  // no point in proceeding
                }
            }
        } else { // we can be clever here
            // e.g. we have en and need en-WHATEVER
            // check for parent or grandparent
            int index = effectiveLang.indexOf('-');
            // index > 1 needs at least two characters before the hyphen, so en-au gives parent en.
            // An ignored langCode, or a parent without a dictionary file, takes the foreign path
            // instead.
            if (index > 1) { // we have a '-'
                String parentCode = effectiveLang.substring(0, index);
                SpellCheck parentSpellCheck = spellCheckers.get(parentCode);
                if (parentSpellCheck != null && parentSpellCheck.getDictionaryFile() != null && !ignoreLangCodes.contains(langCode)) {  // we are not interested in grandparent dics* (they have no file name)
                    // The parent's dictionary object is reused for the new checker. If it is still
                    // empty, it is filled below from the parent's file, and corrections files are
                    // matched against the parent code.
                    dictionary = parentSpellCheck.getDictionary();
                    if (dictionary.isEmptyDictionary()) {
                        dictionaryFile = parentSpellCheck.getDictionaryFile();
                        extraLangCode = parentCode;
                    }
                } else {
                    // Without saveForeign an unknown language gets no checker, so checkText and
                    // checkAttr find none and leave its pieces alone.
                    if (!saveForeign) {
                        return;
                    }
                    // A foreign language starts from an empty dictionary, and its checker collects
                    // bad words instead of reporting them.
                    dictionary = new SpellingDictionary();
                    savingForeign = true;
                }
            } else {
                if (!saveForeign) {
                    return;
                }
                dictionary = new SpellingDictionary();
                savingForeign = true;
            }
            // The new checker has no dictionary file of its own; setOptions below gives it the
            // dictionary and language.
            spellCheck = new SpellCheck(null);
        }
        if (dictionary.isEmptyDictionary()) { // we must first add main dic if there and then corrections if there to prevent accidental renames etc
            try {
                if (dictionaryFile != null) {
                    dictionary.addMoreWords(FileUtils.getLocalInputStream(dictionaryFile));
                }
                if (correctionsFolder != null) {
                    File corrFolder = new File(correctionsFolder);
                    // The corrections folder is used only when it exists, is a directory and is
                    // readable; otherwise only the main file is loaded.
                    if (corrFolder.exists() && corrFolder.isDirectory() && corrFolder.canRead()) {
                        for (File extraWordsFile : corrFolder.listFiles()) {
                            String extraWordsPath = extraWordsFile.getAbsolutePath();
                            // A corrections .dic file, other than the main one, is merged when its
                            // name yields no code or exactly extraLangCode. It is also merged when
                            // its code is a sub-code of extraLangCode, a main file is in use, and
                            // that sub-code has no checker and is not ignored. For example, with
                            // en loaded from a file, en-au.dic is merged while en-au has no
                            // checker.
                            if (extraWordsPath.endsWith(DIC_SUFFIX) &&
                                    (dictionaryFile == null || !extraWordsPath.equals(dictionaryFile))) { // don't re-read
                                String langPrefix = getCodeFromFileName(extraWordsPath);
                                if (langPrefix == null || (extraLangCode.equals(langPrefix)) ||
                                        (langPrefix.startsWith(extraLangCode + '-') && dictionaryFile != null &&
                                                spellCheckers.get(langPrefix) == null && !ignoreLangCodes.contains(langPrefix))) {
                                    dictionary.addMoreWords(FileUtils.getLocalInputStream(extraWordsPath));
                                }
                            }
                        }
                    }
                }
            } catch (ValidationException e) {
                GeneralUtils.LOGGER.log(Level.SEVERE, "Failed reading dictionary", e); //shouldn't happen
            }
        }
        // The checker is registered under the code as requested, not the effective one, so
        // checkText finds it by the piece's own language.
        spellCheckers.put(langCode, spellCheck);
        // set up any per-language options
        boolean foundMatch = false;
        // Language options go into the shared spellOptions map, so entries added for one language
        // remain in that map when later checkers are configured; foundMatch stops after the first
        // family matching effectiveLang.
        if (EN.equals(effectiveLang) || effectiveLang.startsWith("en-")) {
            spellOptions.put("ignorepossessive", true); // ignore possessive words such as Vatican's /'s
            spellOptions.put("ignoreplurals", true);
            foundMatch = true;
        }
        if (!foundMatch && (FR.equals(effectiveLang) || effectiveLang.startsWith("fr-"))) {
            spellOptions.put("apostrophesplit", true); // split on apostrophe and check both parts separately
            spellOptions.put("ignoreplurals", true);
            foundMatch = true;
        }
        if (!foundMatch && (ES.equals(effectiveLang) || effectiveLang.startsWith("es-"))) {
            spellOptions.put("ignoreesplurals", true); // for Spanish, ignore plurals
            foundMatch = true;
        }
        if (!foundMatch && (DE.equals(effectiveLang) || effectiveLang.startsWith("de-"))) {
            spellOptions.put("swapszligs", true); // for German, swap sharp s
            spellOptions.put("mixedcase", true); // for German, allow mixed case
        }

        // Bad words are collected by every checker when saveBadWords is set, and always by foreign
        // ones. checkText and checkAttr report nothing for such checkers, and finishUp writes the
        // words out.
        spellCheck.setOptions(dictionary, effectiveLang, spellOptions, saveBadWords || savingForeign,
                spellPort, showLangCodes);
    }

    /**
     * Maps a synonym code such as eng or eng-gb to its primary code such as en or en-gb.
     *
     * @param langCode the language code to map
     * @return the mapped code, or the passed in code if there is no mapping
     */
    private String getEffectiveLang(String langCode) {
        // A primary code, or one with a primary prefix such as en-au, ends the search and is
        // returned unchanged. A synonym maps to its primary: fre gives fr, and eng-gb gives en
        // plus the text from the first hyphen, i.e. en-gb. As the groups share no codes, map
        // iteration order does not change the result.
        for (String primaryCode : internalLangs.keySet()) {
            if (primaryCode.equals(langCode) || langCode.startsWith(primaryCode + '-')) {
                break;
            }
            for (String code : internalLangs.get(primaryCode)) {
                if (code.equals(langCode)) {
                    return primaryCode;
                }
                if (langCode.startsWith(code + '-')) {
                    int index = langCode.indexOf('-');
                    if (index > 1) {
                        return primaryCode + langCode.substring(index);
                    }
                }
            }
        }
        return langCode; // return the passed in value
    }

    private boolean badAncestor(Piece piece) {
        return ValidationTools.getParentItem(piece, MATH) != null ||
                (!spellCheckCode && (ValidationTools.getParentItem(piece, CODE) != null ||
                        ValidationTools.getParentItem(piece, SAMP) != null ||
                        ValidationTools.getParentItem(piece, KBD) != null));
    }

    /**
     * Uses the checker registered for the piece's language; a piece with no language, or whose
     * language has no checker, is left alone. On failure the piece is marked with a spelling
     * problem and its text is replaced by the checker's marked-up text, unless that checker is
     * collecting bad words.
     */
    private void checkText(Piece piece, String text) {
        String langCode = piece.getLang();
        if (langCode == null) {
            return; // no language
        } else {
            SpellCheck spellCheck = spellCheckers.get(langCode);
            if (spellCheck != null && !spellCheck.checkSpelling(text)) {
                if (!spellCheck.isSaveBadWords()) { // don't report when the bad words are being saved
                    piece.forceProblem(ValidationProblem.SPELLING);
                    piece.setText(spellCheck.getText());
                }
            }
        }
    }

    /**
     * piece supplies the language and must be able to record spelling problems, while nextTag
     * supplies the attribute and receives the problem. The two are the same tag except after a
     * lone letter in run. The message is the attribute name, an equals sign and the quoted
     * formatted text, prefixed with the Spelling mistakes label.
     */
    private void checkAttr(Piece piece, Piece nextTag, String attrName) {
        String langCode = piece.getLang();
        if (langCode == null) {
            return; // no language
        } else {
            SpellCheck spellCheck = spellCheckers.get(langCode);
            String text = nextTag.getAttr(attrName);
            if (spellCheck != null && text != null && piece.canRecordProblem(ValidationProblem.SPELLING)) {
                if (!spellCheck.checkSpelling(text)) { // as text is pre-decoded, we need to re-encode
                    if (!spellCheck.isSaveBadWords()) { // don't report when the bad words are being saved
                        // The marked-up text is entity-encoded before format, because format's
                        // patterns match the encoded markers such as &lt;VALIDA&gt;.
                        StringBuilder sb = new StringBuilder(attrName).append(EQUAL_QUOTE);
                        sb.append(format(ee.encode(spellCheck.getText()))).append(DOUBLE_QUOTE);
                        nextTag.forceProblem(new ValidationProblem(sb.insert(0, "Spelling mistakes: ").toString(), ValidationProblem.SPELL_CHECK));
                    }
                }
            }
        }
    }

    /**
     * @param dictionary
     * @param langCode
     * @return null if unable to read file (should not happen!), else A list of the words in the dictionary
     */
    private static SortedSet<String> readDictionary(File dictionary, String langCode) {
        // Returns an empty set for a missing file and null when reading fails, so callers can tell
        // an absent dictionary from an unreadable one. Each non-blank line is lowercased with the
        // locale of langCode; the TreeSet sorts the words and drops duplicates.
        SortedSet<String> uniqueSortedWords = new TreeSet<>(); // sorted and prevents dups
        if (dictionary.exists()) {
            BufferedReader br = null;
            try {
                Reader reader = FileUtils.stripBOM(FileUtils.getLocalInputStream(dictionary.getAbsolutePath()));
                if (reader != null) {
                    br = new BufferedReader(reader); // use buffered reader for performance
                    String line = br.readLine(); // read first line
                    if (line != null) {
                        char[] chars = line.toCharArray();
                        // A BOM left in the first line as three separate characters is removed; a
                        // line holding only the BOM becomes empty and is then skipped.
                        if (chars.length > 2 && chars[0] == '\u00ef' && chars[1] == '\u00bb' && chars[2] == '\u00bf') {
                            // BOM detected
                            if (chars.length == 3) {
                                line = "";
                            } else {
                                line = line.substring(3); // skip it
                            }
                        }
                        do {
                            if (line.trim().length() != 0) {
                                uniqueSortedWords.add(line.toLowerCase(Locale.forLanguageTag(langCode)));
                            }
                        } while ((line = br.readLine()) != null);
                    }
                }
            } catch (Exception e) {
                GeneralUtils.LOGGER.log(Level.SEVERE, "Failed reading dictionary", e); //shouldn't happen
                return null;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return uniqueSortedWords;
    }

    /**
     * @param dictionaryFile
     * @param uniqueSortedWords
     * @return true if saved OK, false on any failure
     */
    private static boolean saveDictionary(File dictionaryFile, Set<String> uniqueSortedWords) {
        // Creates the parent folders first and returns false if that fails. The file is written
        // with a leading BOM and one word per line in the set's order, which is sorted when a
        // TreeSet is passed, as every caller here does.
        if (!dictionaryFile.getParentFile().exists()) {
            if (!dictionaryFile.getParentFile().mkdirs()) {
                return false; // couldn't create path
            }
        }
        boolean saved = false;
        PrintWriter pw = null;
        try {
            FileOutputStream fos = FileUtils.getLocalOutputStream(dictionaryFile);
            fos.write(239);
            fos.write(187);
            fos.write(191); // add UTF-8 BOM
            pw = FileUtils.getUTF8PrintWriter(fos);
            for (String word : uniqueSortedWords) {
                pw.println(word);
            }
            saved = true;
        } catch (Exception e) {
            GeneralUtils.LOGGER.log(Level.SEVERE, "Failed writing dictionary", e); //shouldn't happen
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        return saved;
    }

    /**
     * @param piece
     * @return the name of the first attribute of the piece that should be spell checked, if any
     */
    private List<String> getAttrs(Piece piece) {
        // Returns at most one name: the first of alt, title, label, prompt, standby and summary
        // that is present. Otherwise it returns content when name is exactly description. A piece
        // without attributes gives an empty list.
        Map<String,RealAttribute> attrs = piece.getAttributes();
        List<String> attrNames = new ArrayList<>();
        if (attrs != null) {
            if (attrs.containsKey(ALT)) {
                attrNames.add(ALT);
            } else if (attrs.containsKey(TITLE)) {
                attrNames.add(TITLE);
            } else if (attrs.containsKey(LABEL)) {
                attrNames.add(LABEL);
            } else if (attrs.containsKey(PROMPT)) {
                attrNames.add(PROMPT);
            } else if (attrs.containsKey(STANDBY)) {
                attrNames.add(STANDBY);
            } else if (attrs.containsKey(SUMMARY)) {
                attrNames.add(SUMMARY);
            } else if (attrs.containsKey(NAME) && attrs.containsKey(CONTENT)) {
                String text = piece.getAttr(NAME);
                if (text != null && DESCRIPTION.equals(text)) {
                    attrNames.add(CONTENT);
                }
            }
        }
        return attrNames;
    }
    
    /**
     * Turns the entity-encoded VALIDA to VALIDE markers into HTML, so text must be encoded before
     * this call or nothing matches. For example, &lt;VALIDB&gt;teh&lt;/VALIDB&gt; becomes <span
     * class="em">teh</span>.
     */
    public static String format(String text) {
        text = VALIDA_START.matcher(text).replaceAll(START_SPAN);
        text = VALIDA_END.matcher(text).replaceAll(END_SPAN);
        text = VALIDB_START.matcher(text).replaceAll(SPAN_CLASS);
        text = VALIDB_END.matcher(text).replaceAll(END_SPAN);
        text = VALIDC_START.matcher(text).replaceAll(LINK_BACK_A);
        text = VALIDC_END.matcher(text).replaceAll(LINK_BACK_B);
        text = VALIDD_START.matcher(text).replaceAll(LINK_BACK_C);
        text = VALIDD_END.matcher(text).replaceAll(LINK_BACK_D);
        text = VALIDE_START.matcher(text).replaceAll(LINK_BACK_E);
        text = VALIDE_END.matcher(text).replaceAll(END_LINK);   
        return text;
    }

    /**
     * @param langWord   - language code and word separated by a colon
     * @param corrFolder - folder holding the corrections dictionaries
     * @return a message describing the result
     */
    public synchronized static String saveCorrection(String langWord, final String corrFolder) {
        // Calls to this method are serialized on the class lock, so two of them cannot interleave
        // their read, merge and write of a dictionary. The colon must follow at least two
        // characters and precede a non-empty word. So en:colour adds colour to en.dic in
        // corrFolder, while e:x or en: returns the invalid-word message.
        int index = langWord.indexOf(':');
        if (index > 1 && index < langWord.length() - 1) {  // valid parameters
            String langCode = langWord.substring(0, index).toLowerCase(Locale.ENGLISH);
            // Lowercasing uses the locale of the language code, so language-specific case rules
            // such as Turkish dotless i apply for tr.
            String word = langWord.substring(index + 1).toLowerCase(Locale.forLanguageTag(langCode));
            File dictionary = new File(corrFolder + File.separatorChar + langCode + DIC_SUFFIX);
            // A code whose file would not resolve directly inside corrFolder, such as one
            // containing a path separator, is rejected with the same message as a malformed pair.
            if (!isInFolder(dictionary, corrFolder)) {
                return COULD_NOT_GET_LANG;
            }
            Set<String> uniqueSortedWords = readDictionary(dictionary, langCode);
            if (uniqueSortedWords == null) {
                return COULD_NOT_READ_DICT; // severe failure
            }
            // The message records whether the word was new; the file is rewritten in both cases,
            // and a failed write replaces the message.
            String result = uniqueSortedWords.add(word.toLowerCase(Locale.forLanguageTag(langCode))) ? ADDED_WORD : ALREADY_EXISTS;
            return saveDictionary(dictionary, uniqueSortedWords) ? result : COULD_NOT_CREATE_DICT;
        } else {
            return COULD_NOT_GET_LANG;
        }
    }

    /**
     * @param wordList   - space separated list of language code and word pairs separated by a colon
     * @param corrFolder - folder holding the corrections dictionaries
     * @return the encoded pairs already in the corrections dictionaries, space separated
     */
    public static String checkSavedWords(String wordList, final String corrFolder) {
        // Creates the corrections folder if missing, and returns an empty string when that fails.
        // Only tokens of the form code:word with a code of two or more characters are considered,
        // lowercased as in saveCorrection. Dictionaries that read successfully are cached by code,
        // so many words in one language share a single read.
        File folder = new File(corrFolder);
        if (!folder.exists()) {
            if (!folder.mkdirs()){
                return ""; // too bad
            }
        }
        Map<String,Set<String>> langCodeMap = new HashMap<>();
        StringTokenizer st = new StringTokenizer(wordList, " ");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            String langWord = st.nextToken();
            int index = langWord.indexOf(':');
            if (index > 1 && index < langWord.length() - 1) {  // valid parameters
                String langCode = langWord.substring(0, index).toLowerCase(Locale.ENGLISH);
                String word = langWord.substring(index + 1).toLowerCase(Locale.forLanguageTag(langCode));
                Set<String> uniqueSortedWords = langCodeMap.get(langCode);
                if (uniqueSortedWords == null) {
                    File dictionary = new File(corrFolder + File.separatorChar + langCode + DIC_SUFFIX);
                    if (isInFolder(dictionary, corrFolder)) {
                        uniqueSortedWords = readDictionary(dictionary, langCode);
                    }
                    langCodeMap.put(langCode, uniqueSortedWords);
                }
                if (uniqueSortedWords != null && uniqueSortedWords.contains(word)) {
                    // Each match is re-encoded as a whole code:word pair with encodeURIComponent
                    // and followed by a space, which the final trim removes after the last pair.
                    sb.append(FileUtils.encodeURIComponent(langCode + ':' + word)).append(' '); // re-encode
                }
            }
        }
        return sb.toString().trim(); // remove last space if present
    }

    /**
     * Compares canonical paths, so dot segments are resolved before comparing; true only when the
     * file's parent is exactly the folder. Any IOException counts as not inside.
     */
    private static boolean isInFolder(File file, String folder) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return new File(folder + File.separatorChar).getCanonicalFile().equals(parent);
        } catch (IOException e) {
            return false;
        }
    }
}
