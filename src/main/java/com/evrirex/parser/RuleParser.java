package com.evrirex.parser;

/**
 * Interface for rule parsers
 */
public interface RuleParser {

}
