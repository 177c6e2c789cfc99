package com.evrirex.options;

import com.evrirex.Validator;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.parser.DTDParser;
import com.evrirex.parser.RuleParser;
import com.evrirex.reports.MainReportPage;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.spelling.SpellCheck;
import com.evrirex.utils.PageReference;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The free edition: one page per run, no CSS validation, no command line.
 */
public class FreeOption extends Option {

    @Override
    public boolean isFree() {
        return true;
    }

    @Override
    public String getTitle() {
        return "EvriRex";
    }

    /**
     * The command line parser refuses command line runs of this edition before asking for this.
     */
    @Override
    public String getUsage() {
        return "Command line operation not supported.";
    }

    /**
     * Every run of this edition writes the same results.
     */
    @Override
    public String getUniqueOutputDir(String outputDir) {
        return outputDir;
    }

    /**
     * Only the starting page is validated: the pages its links lead to are dropped.
     */
    @Override
    public void recurse(CommandLineParser cl, LinkedList<PageReference> pagesToCheck, Validator validator,
            String docType, DTDParser parser, Validator cancellor, boolean bestFit, String urlOrigin, String idpOrigin,
            boolean checkLinks, MainReportPage mainReportPage, long problems, long problemPagesCount,
            Map<String, SpellCheck> spellCheckers) {
        validator.pagesLeft -= pagesToCheck.size();
        pagesToCheck.clear();
    }

    @Override
    public boolean checkCSSLevel(String level) {
        return false;
    }

    @Override
    public RuleParser getRuleParser(CommandLineParser cl) {
        return null;
    }

    /**
     * Never asked for, as no CSS level is accepted; there is nothing to validate.
     */
    @Override
    public Runnable getCSSValidation(RuleParser ruleParser, int validationLevel, boolean ignoreVendor,
            Set<String> ignoreMessages, Set<String> includeMessages, EntityEncoder encoder, List<Piece> pieces) {
        return () -> { };
    }

    @Override
    public List<Piece> parseCSS(String css, int startLine, Set<String> ignoreMessages, Set<String> includeMessages,
            int validationLevel, String cssLevel, boolean cssPage, Piece styleTag) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Boolean> checkCSSLinks(Piece piece, boolean reportBroken) {
        return null;
    }

    @Override
    public List<String> getCSSLinks(StringBuilder style, String cssLevel) {
        return null;
    }
}
