package com.evrirex.sgml;

import java.util.Set;

/**
 * 
 * A CDATA section: the text "![CDATA[...]]" between '&lt;' and '&gt;'. Its content is character
 * data taken literally, and its text is kept as it is.
 * 
 */
public class CData extends Data {

	public CData(String text, int lineNumber, EntityEncoder encoder, Set<String> ignoreMessages,
			Set<String> includeMessages, int validationLevel) {
		super(text, lineNumber, encoder, ignoreMessages, includeMessages, validationLevel);
	}

	@Override
	protected boolean hasReferences() {
		return false;
	}

	@Override
	protected boolean trimmed() {
		return false;
	}
}
