package com.evrirex.validations;

import com.evrirex.sgml.Piece;
import com.evrirex.sgml.Tag;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.validations.problem.ValidationProblem;

import java.util.Arrays;
import java.util.List;

/**
 * The checks every page (other than a style sheet) gets whatever else is chosen. It runs after the
 * page has been parsed and preprocessed, when start and end tags are paired (the implied end tags
 * included), alongside the other validations.
 */
public class BasicValidation implements Runnable {

    private final List<Piece> pieces;

    public BasicValidation(List<Piece> pieces) {
        this.pieces = pieces;
    }

    /**
     * Reports each end tag that no start tag was paired with. An end tag already reported as not
     * allowed for its element is not reported again.
     */
    @Override
    public void run() {
        GeneralUtils.LOGGER.info("Basic Validation Started");
        for (Piece piece : pieces) {
            if (piece instanceof Tag && piece.isEndTag() && !piece.hasMatchingTag() && !piece.isMalformed()
                    && !piece.isVirtual()
                    && !Arrays.asList(piece.getMessages()).contains(ValidationProblem.NO_END_TAG_ALLOWED)) {
                piece.setProblem(ValidationProblem.MISSING_TAG);
            }
        }
        GeneralUtils.LOGGER.info("Basic Validation Finished");
    }
}
