package com.evrirex.validations.problem;

/**
 * Marks a WCAG 1.0 problem that is also a Section 508 problem. When the report is made for
 * Section 508 such problems are counted under Section 508 rather than under their WCAG 1.0 level.
 */
public interface Section508Problem {
}
