package com.evrirex.sgml;

import com.evrirex.exceptions.ValidationException;
import com.evrirex.utils.GeneralUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 
 * Converts between text and its SGML/XML form. Holds the named character entity references
 * known to a DTD (or the HTML 4 set, or just the basic ones), each with the text it stands for.
 * 
 */
public class EntityEncoder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Matches every '&amp;' character.
	 */
	public static final Pattern AMP_PATTERN = Pattern.compile("&");

	/*
	 * The problems that scan reports, with the start and end of the reference in the text.
	 */
	static final int BARE_AMP = 0;         // '&' that starts no reference
	static final int NO_SEMICOLON = 1;     // a reference without its closing ';'
	static final int BAD_NUMBER = 2;       // a malformed or out of range numeric reference
	static final int UNKNOWN_NAME = 3;     // a reference to an entity this encoder does not know
	static final int UPPER_X = 4;          // a hexadecimal reference written with 'X'

	/*
	 * The HTML 4.01 character entity references (HTMLlat1, HTMLsymbol and HTMLspecial): pairs of
	 * name and hexadecimal code point.
	 */
	private static final String HTML4 =
		"nbsp a0 iexcl a1 cent a2 pound a3 curren a4 yen a5 brvbar a6 sect a7 uml a8 copy a9 ordf aa laquo " +
		"ab not ac shy ad reg ae macr af deg b0 plusmn b1 sup2 b2 sup3 b3 acute b4 micro b5 para b6 middot " +
		"b7 cedil b8 sup1 b9 ordm ba raquo bb frac14 bc frac12 bd frac34 be iquest bf Agrave c0 Aacute c1 " +
		"Acirc c2 Atilde c3 Auml c4 Aring c5 AElig c6 Ccedil c7 Egrave c8 Eacute c9 Ecirc ca Euml cb Igrave " +
		"cc Iacute cd Icirc ce Iuml cf ETH d0 Ntilde d1 Ograve d2 Oacute d3 Ocirc d4 Otilde d5 Ouml d6 times " +
		"d7 Oslash d8 Ugrave d9 Uacute da Ucirc db Uuml dc Yacute dd THORN de szlig df agrave e0 aacute e1 " +
		"acirc e2 atilde e3 auml e4 aring e5 aelig e6 ccedil e7 egrave e8 eacute e9 ecirc ea euml eb igrave " +
		"ec iacute ed icirc ee iuml ef eth f0 ntilde f1 ograve f2 oacute f3 ocirc f4 otilde f5 ouml f6 " +
		"divide f7 oslash f8 ugrave f9 uacute fa ucirc fb uuml fc yacute fd thorn fe yuml ff fnof 192 Alpha " +
		"391 Beta 392 Gamma 393 Delta 394 Epsilon 395 Zeta 396 Eta 397 Theta 398 Iota 399 Kappa 39a Lambda " +
		"39b Mu 39c Nu 39d Xi 39e Omicron 39f Pi 3a0 Rho 3a1 Sigma 3a3 Tau 3a4 Upsilon 3a5 Phi 3a6 Chi 3a7 " +
		"Psi 3a8 Omega 3a9 alpha 3b1 beta 3b2 gamma 3b3 delta 3b4 epsilon 3b5 zeta 3b6 eta 3b7 theta 3b8 " +
		"iota 3b9 kappa 3ba lambda 3bb mu 3bc nu 3bd xi 3be omicron 3bf pi 3c0 rho 3c1 sigmaf 3c2 sigma 3c3 " +
		"tau 3c4 upsilon 3c5 phi 3c6 chi 3c7 psi 3c8 omega 3c9 thetasym 3d1 upsih 3d2 piv 3d6 bull 2022 " +
		"hellip 2026 prime 2032 Prime 2033 oline 203e frasl 2044 weierp 2118 image 2111 real 211c trade 2122 " +
		"alefsym 2135 larr 2190 uarr 2191 rarr 2192 darr 2193 harr 2194 crarr 21b5 lArr 21d0 uArr 21d1 rArr " +
		"21d2 dArr 21d3 hArr 21d4 forall 2200 part 2202 exist 2203 empty 2205 nabla 2207 isin 2208 notin " +
		"2209 ni 220b prod 220f sum 2211 minus 2212 lowast 2217 radic 221a prop 221d infin 221e ang 2220 and " +
		"2227 or 2228 cap 2229 cup 222a int 222b there4 2234 sim 223c cong 2245 asymp 2248 ne 2260 equiv " +
		"2261 le 2264 ge 2265 sub 2282 sup 2283 nsub 2284 sube 2286 supe 2287 oplus 2295 otimes 2297 perp " +
		"22a5 sdot 22c5 lceil 2308 rceil 2309 lfloor 230a rfloor 230b lang 2329 rang 232a loz 25ca spades " +
		"2660 clubs 2663 hearts 2665 diams 2666 quot 22 amp 26 lt 3c gt 3e OElig 152 oelig 153 Scaron 160 " +
		"scaron 161 Yuml 178 circ 2c6 tilde 2dc ensp 2002 emsp 2003 thinsp 2009 zwnj 200c zwj 200d lrm 200e " +
		"rlm 200f ndash 2013 mdash 2014 lsquo 2018 rsquo 2019 sbquo 201a ldquo 201c rdquo 201d bdquo 201e " +
		"dagger 2020 Dagger 2021 permil 2030 lsaquo 2039 rsaquo 203a euro 20ac ";

	// name -> the text it stands for
	private final Map<String, String> entities = new HashMap<>();

	/**
	 * Adds the basic references: amp, lt, gt and quot.
	 */
	public void addBasics() {
		entities.put("amp", "&");
		entities.put("lt", "<");
		entities.put("gt", ">");
		entities.put("quot", "\"");
	}

	/**
	 * Adds the HTML 4 character entity references.
	 * 
	 * @throws ValidationException If the built-in table is damaged.
	 */
	public void populateDefault() throws ValidationException {
		String[] pairs = HTML4.trim().split(" ");
		if (pairs.length % 2 != 0) {
			throw new ValidationException("Bad character entity table");
		}
		for (int i = 0; i < pairs.length; i += 2) {
			entities.put(pairs[i], new String(Character.toChars(Integer.parseInt(pairs[i + 1], 16))));
		}
	}

	/**
	 * Adds a character entity reference from a DTD. The DTD's value is itself in SGML form (e.g.
	 * "&amp;#160;", or "&amp;#38;#38;" for amp) and is decoded until only text is left.
	 * 
	 * @param name The entity name, case-sensitive.
	 * @param value The value as given in the DTD.
	 */
	public void addCharEntityRef(String name, String value) {
		String text = value;
		for (int i = 0; i < 3; i++) {
			String decoded = process(text, true, false, null);
			if (decoded.equals(text)) {
				break;
			}
			text = decoded;
		}
		entities.put(name, text);
	}

	/**
	 * Escapes the characters &amp;, &lt;, &gt; and ".
	 * 
	 * @param text The text.
	 * @return The escaped text, or null for null.
	 */
	public String encode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces numeric character references and references to known entities by the text they
	 * stand for. Anything else, such as an unknown or malformed reference, is left as it is. A
	 * reference without its closing ';' is decoded as browsers do: in content always, in an
	 * attribute value or URL only when it is not followed by '=' (so "?a=1&amp;copy=2" stays).
	 * 
	 * @param text The text to decode.
	 * @param content True for element content, false for attribute values and URLs.
	 * @param xml True to decode only complete references, as XML requires.
	 * @return The decoded text at index 0.
	 */
	public String[] decode(String text, boolean content, boolean xml) {
		return new String[] { text == null ? null : process(text, content, xml, null) };
	}

	/**
	 * Finds the problems with the references in a text.
	 * 
	 * @param text The text.
	 * @param found Receives one {problem, start, end} for each problem, in order.
	 */
	void scan(String text, List<int[]> found) {
		process(text, true, false, found);
	}

	private String process(String text, boolean content, boolean xml, List<int[]> found) {
		int amp = text.indexOf('&');
		if (amp == -1) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		sb.append(text, 0, amp);
		int len = text.length();
		int i = amp;
		while (i < len) {
			char c = text.charAt(i);
			if (c != '&') {
				sb.append(c);
				i++;
				continue;
			}
			int j = i + 1;
			String replacement = null;
			int end;
			if (j < len && text.charAt(j) == '#') {
				int k = j + 1;
				boolean hex = k < len && (text.charAt(k) == 'x' || text.charAt(k) == 'X');
				if (hex) {
					k++;
				}
				int digits = k;
				while (k < len && Character.digit(text.charAt(k), hex ? 16 : 10) != -1 && text.charAt(k) < 128) {
					k++;
				}
				int codePoint = -1;
				if (k > digits && k - digits <= 8) {
					codePoint = (int) Long.parseLong(text.substring(digits, k), hex ? 16 : 10);
				}
				boolean semicolon = k < len && text.charAt(k) == ';';
				end = semicolon ? k + 1 : k;
				if (codePoint <= 0 || codePoint > Character.MAX_CODE_POINT
						|| (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE)
						|| (!semicolon && k < len && Character.isLetterOrDigit(text.charAt(k)))) {
					// skip any rest of the malformed reference
					while (end < len && Character.isLetterOrDigit(text.charAt(end))) {
						end++;
					}
					if (end < len && text.charAt(end) == ';') {
						end++;
					}
					report(found, BAD_NUMBER, i, end);
				} else {
					if (hex && text.charAt(j + 1) == 'X') {
						report(found, UPPER_X, i, end);
					}
					if (!semicolon) {
						report(found, NO_SEMICOLON, i, end);
					}
					if (semicolon || !xml) {
						replacement = new String(Character.toChars(codePoint));
					}
				}
			} else if (j < len && GeneralUtils.isLatinLetter(text.charAt(j))) {
				int k = j + 1;
				while (k < len && Character.isLetterOrDigit(text.charAt(k))) {
					k++;
				}
				String name = text.substring(j, k);
				String value = entities.get(name);
				boolean semicolon = k < len && text.charAt(k) == ';';
				end = semicolon ? k + 1 : k;
				if (semicolon) {
					if (value == null) {
						report(found, UNKNOWN_NAME, i, end);
					} else {
						replacement = value;
					}
				} else {
					report(found, NO_SEMICOLON, i, end);
					if (value != null && !xml && (content || k == len || text.charAt(k) != '=')) {
						replacement = value;
					}
				}
			} else {
				end = j;
				report(found, BARE_AMP, i, end);
			}
			sb.append(replacement != null ? replacement : text.substring(i, end));
			i = end;
		}
		return sb.toString();
	}

	private static void report(List<int[]> found, int problem, int start, int end) {
		if (found != null) {
			found.add(new int[] { problem, start, end });
		}
	}
}
