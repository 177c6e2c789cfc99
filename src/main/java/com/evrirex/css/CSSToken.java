package com.evrirex.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A token of a CSS value, such as an identifier, a number with its unit or a function with its
 * arguments: what the value definitions are matched against. Also the scanning helpers that the
 * CSS parser shares.
 */
final class CSSToken {

    static final int IDENT = 0, NUMBER = 1, STRING = 2, HASH = 3, URL = 4, FUNCTION = 5, DELIM = 6, URANGE = 7;

    final int type;
    /**
     * The identifier or function name (lower case), the number as written, the string's or url's
     * content, the hash's name or the delimiter.
     */
    final String text;
    /** A number's unit in lower case: "" for none, "%" for a percentage */
    final String unit;
    /** A function's arguments */
    final List<CSSToken> args;

    private CSSToken(int type, String text, String unit, List<CSSToken> args) {
        this.type = type;
        this.text = text;
        this.unit = unit;
        this.args = args;
    }

    boolean isDelim(char c) {
        return type == DELIM && text.charAt(0) == c;
    }

    /**
     * @param value a value without comments
     * @return its tokens; white space separates them and is dropped
     */
    static List<CSSToken> tokenize(String value) {
        return read(value, new int[] {0}, false);
    }

    private static List<CSSToken> read(String s, int[] pos, boolean inFunction) {
        List<CSSToken> list = new ArrayList<>();
        int n = s.length();
        while (pos[0] < n) {
            int i = pos[0];
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                pos[0]++;
            } else if (c == ')' && inFunction) {
                pos[0]++;
                return list;
            } else if (c == '"' || c == '\'') {
                int end = stringEnd(s, i);
                int stop = end < 0 ? -end - 1 : end;
                list.add(new CSSToken(STRING, s.substring(i + 1, stop), "", null));
                pos[0] = end < 0 ? stop : stop + 1;
            } else if (c == '#' && i + 1 < n && isNameChar(s.charAt(i + 1))) {
                int end = nameEnd(s, i + 1);
                list.add(new CSSToken(HASH, s.substring(i + 1, end), "", null));
                pos[0] = end;
            } else if (isNumberStart(s, i)) {
                int j = i + 1;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.' && j + 1 < n
                        && Character.isDigit(s.charAt(j + 1)))) {
                    j++;
                }
                String number = s.substring(i, j);
                String unit = "";
                if (j < n && s.charAt(j) == '%') {
                    unit = "%";
                    j++;
                } else if (isIdentStart(s, j)) {
                    int end = nameEnd(s, j);
                    unit = s.substring(j, end).toLowerCase(Locale.ENGLISH);
                    j = end;
                }
                list.add(new CSSToken(NUMBER, number, unit, null));
                pos[0] = j;
            } else if ((c == 'u' || c == 'U') && i + 2 < n && s.charAt(i + 1) == '+'
                    && (Character.digit(s.charAt(i + 2), 16) >= 0 || s.charAt(i + 2) == '?')) {
                int j = i + 2;
                while (j < n && (Character.digit(s.charAt(j), 16) >= 0 || s.charAt(j) == '?' || s.charAt(j) == '-')) {
                    j++;
                }
                list.add(new CSSToken(URANGE, s.substring(i, j), "", null));
                pos[0] = j;
            } else if (isIdentStart(s, i)) {
                int end = nameEnd(s, i);
                String name = s.substring(i, end).toLowerCase(Locale.ENGLISH);
                if (end < n && s.charAt(end) == '(') {
                    int urlEnd = name.equals("url") ? urlEnd(s, end + 1) : -1;
                    if (urlEnd > 0) {
                        list.add(new CSSToken(URL, urlContent(s.substring(end + 1, urlEnd - 1)), "", null));
                        pos[0] = urlEnd;
                    } else {
                        pos[0] = end + 1;
                        list.add(new CSSToken(FUNCTION, name, "", read(s, pos, true)));
                    }
                } else {
                    list.add(new CSSToken(IDENT, name, "", null));
                    pos[0] = end;
                }
            } else {
                list.add(new CSSToken(DELIM, String.valueOf(c), "", null));
                pos[0]++;
            }
        }
        return list;
    }

    private static boolean isNumberStart(String s, int i) {
        int n = s.length();
        char c = s.charAt(i);
        if (c == '+' || c == '-') {
            i++;
            c = i < n ? s.charAt(i) : ' ';
        }
        return Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1));
    }

    // ---------------------------------------------------------------------------------------------
    // scanning helpers

    static boolean isNameStart(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c >= 0x80 || c == '\\';
    }

    static boolean isNameChar(char c) {
        return isNameStart(c) || c >= '0' && c <= '9' || c == '-';
    }

    /**
     * @return true when an identifier starts at i: a name start, or '-' and a name start or '-'
     */
    static boolean isIdentStart(String s, int i) {
        if (i >= s.length()) {
            return false;
        }
        char c = s.charAt(i);
        return isNameStart(c) || c == '-' && i + 1 < s.length() && (isNameStart(s.charAt(i + 1)) || s.charAt(i + 1) == '-');
    }

    /**
     * @return the end of the name characters (and escapes) from i
     */
    static int nameEnd(String s, int i) {
        int n = s.length();
        while (i < n && isNameChar(s.charAt(i))) {
            i += s.charAt(i) == '\\' ? 2 : 1;
        }
        return Math.min(i, n);
    }

    /**
     * @return true for a CSS 2.1 identifier: an optional '-', a name start, then name characters
     */
    static boolean isIdent(String s) {
        int start = s.startsWith("-") ? 1 : 0;
        return start < s.length() && isNameStart(s.charAt(start)) && nameEnd(s, start) == s.length();
    }

    /**
     * @param i the index of the opening quote
     * @return the index of the closing quote, or -1 - the index where an unclosed string stops (a
     *         new line or the end of the text)
     */
    static int stringEnd(String s, int i) {
        char quote = s.charAt(i);
        int n = s.length();
        for (int j = i + 1; j < n; j++) {
            char c = s.charAt(j);
            if (c == '\\') {
                j++;
            } else if (c == quote) {
                return j;
            } else if (c == '\n') {
                return -1 - j;
            }
        }
        return -1 - n;
    }

    /**
     * @param i the index after "url("
     * @return the index after the url's ')', or -1 when it is not a well formed url
     */
    static int urlEnd(String s, int i) {
        int n = s.length();
        while (i < n && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
            int end = stringEnd(s, i);
            if (end < 0) {
                return -1;
            }
            i = end + 1;
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i < n && s.charAt(i) == ')' ? i + 1 : -1;
        }
        for (; i < n; i++) {
            char c = s.charAt(i);
            if (c == ')') {
                return i + 1;
            }
            if (c == '(' || c == '"' || c == '\'') {
                return -1;
            }
            if (c == '\\') {
                i++;
            }
        }
        return -1;
    }

    private static String urlContent(String s) {
        s = s.trim();
        if (s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'')) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * @return the text with each comment (outside strings) replaced by a space
     */
    static String stripComments(String s) {
        if (s.indexOf("/*") < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                int end = stringEnd(s, i);
                int stop = end < 0 ? -end - 1 : end + 1;
                sb.append(s, i, stop);
                i = stop - 1;
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int end = s.indexOf("*/", i + 2);
                sb.append(' ');
                i = end < 0 ? n : end + 1;
            } else {
                sb.append(c);
                if (c == '\\' && i + 1 < n) {
                    sb.append(s.charAt(++i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * @return the parts of s between the separators that are outside strings and brackets
     */
    static List<String> split(String s, char separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '"' || c == '\'') {
                int end = stringEnd(s, i);
                i = end < 0 ? -end - 2 : end;
            } else if (c == '(' || c == '[') {
                depth++;
            } else if ((c == ')' || c == ']') && depth > 0) {
                depth--;
            } else if (c == separator && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /**
     * @param urls receives the url(...) values of the tokens, also those inside functions
     */
    static void urls(List<CSSToken> tokens, List<String> urls) {
        for (CSSToken token : tokens) {
            if (token.type == URL) {
                urls.add(token.text);
            } else if (token.type == FUNCTION) {
                urls(token.args, urls);
            }
        }
    }
}
