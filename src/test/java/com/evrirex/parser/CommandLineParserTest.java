/*
 * Checks that CommandLineParser, given the paid edition's options, splits a -paramN value at its
 * first equals sign into a name and a value under form N.
 */
package com.evrirex.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evrirex.exceptions.CommandLineException;
import com.evrirex.options.PaidOption;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Options as the paid edition's command line gives them.
 */
class CommandLineParserTest {

    @Test
    void paramSplitsAtItsFirstEqualsSign() throws Exception {
        CommandLineParser cl = new CommandLineParser(new PaidOption());
        cl.processArgs(new String[] { "-file", "page.html", "-param2", "token=a=b" });
        // The value "token=a=b" becomes the name token with the value a=b.
        assertEquals(Map.of("token", List.of("a=b")), cl.getForms().get(2).getParameters());
        // An empty name before the equals sign makes processArgs throw.
        assertThrows(CommandLineException.class,
                () -> new CommandLineParser(new PaidOption()).processArgs(new String[] { "-file", "page.html", "-param", "=b" }));
    }
}
