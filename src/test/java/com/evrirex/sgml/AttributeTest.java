/*
 * Checks that Attribute parses a DTD attribute list with two enumerated groups and that checkValue
 * returns null for an allowed value.
 */
package com.evrirex.sgml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Attribute lists as DTDParser hands them over (lower case, entities resolved).
 */
class AttributeTest {

	@Test
	void eachGroupKeepsItsOwnValuesAfterALongerOneShrinks() {
		// The long dir group comes first, and x must still accept only y and z after it.
		Attribute attr = new Attribute("dir (a | b | c | d | e | f | g | h | i | j | k | l) #implied x (y|z) #implied");
		assertNull(attr.checkValue("dir", "l", false, false, null, null));
		assertNull(attr.checkValue("x", "z", false, false, null, null));
		assertEquals("It should have one of the following values: y z ", attr.checkValue("x", "q", false, false, null, null));
	}
}
