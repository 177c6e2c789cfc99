/*
 * Tests how PaidOption and FreeOption build the pages panel on a tab pane and turn its controls
 * into command-line options through getFields. For the paid edition the resulting list is fed back
 * to CommandLineParser to show it is accepted, and a depth of 0 makes getFields throw. For the
 * free edition the CSS and pages controls are disabled and contribute nothing. The last test loads
 * a workspace list with repeats, opens one workspace and checks how the list is saved.
 */
package com.evrirex.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.exceptions.CommandLineException;
import com.evrirex.parser.CommandLineParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The edition's own settings on the Main tab, and the list of recent workspaces.
 */
class OptionTest {

    @Test
    void paidEditionTurnsItsControlsIntoOptionsTheParserTakes() throws Exception {
        Option option = new PaidOption();
        JTabbedPane tabs = new JTabbedPane();
        JPanel pagesPanel = option.addPagesPanel(tabs, null);
        // Index 2 of the CSS choice produces "-css 2.1" in the expected options.
        option.getCssOption().setSelectedIndex(2);
        // The panel's text fields are found in component order: the first gives -pages and the
        // second gives -depth.
        pagesField(pagesPanel, 0).setText("5");
        pagesField(pagesPanel, 1).setText("2");

        List<String> options = new ArrayList<>();
        option.getFields(options, tabs);
        // -interactiveauth comes first, ahead of the options taken from the controls.
        assertEquals(List.of("-interactiveauth", "-css", "2.1", "-pages", "5", "-depth", "2"), options);

        // -file page.html is put in front so that the list forms a full command line for the
        // parser.
        options.add(0, "-file");
        options.add(1, "page.html");
        CommandLineParser cl = new CommandLineParser(option);
        cl.processArgs(options.toArray(new String[0]));
        assertEquals("2.1", cl.getCssLevel());
        assertEquals(5, cl.getMaxPages());
        assertEquals(2, cl.getDepth());

        // A depth of 0 makes getFields throw CommandLineException instead of adding options.
        pagesField(pagesPanel, 1).setText("0");
        assertThrows(CommandLineException.class, () -> option.getFields(new ArrayList<>(), tabs));
    }

    @Test
    void freeEditionOffersNoCssAndOnePage() throws Exception {
        Option option = new FreeOption();
        JTabbedPane tabs = new JTabbedPane();
        JPanel pagesPanel = option.addPagesPanel(tabs, null);
        option.getCssOption().setSelectedIndex(2);
        pagesField(pagesPanel, 0).setText("5");

        List<String> options = new ArrayList<>();
        option.getFields(options, tabs);
        // The CSS choice and the pages text set above leave no trace in the options.
        assertEquals(List.of("-interactiveauth"), options);
        assertTrue(!option.getCssOption().isEnabled() && !pagesField(pagesPanel, 0).isEnabled());
    }

    @Test
    void recentWorkspacesPutTheCurrentFirstWithoutRepeatsOrDefaults() {
        Option option = new FreeOption();
        Properties common = new Properties();
        // The stored list repeats a and also contains the entry defaults.
        common.setProperty("Workspaces", "a|b|defaults|a|c");
        option.loadCommon(null, common);
        option.openWorkspace("b");

        // Opening b moves it to the front. The second a and defaults are dropped, and the other
        // entries keep their order, giving b|a|c.
        assertEquals("b|a|c", option.saveCommonProperties(common).toString());
        assertEquals("b", common.getProperty("Workspace"));
        assertEquals("b|a|c", common.getProperty("Workspaces"));
    }

    /**
     * Collects the panel's text fields in component order so that an index picks one of them.
     */
    private static JTextField pagesField(JPanel pagesPanel, int index) {
        List<JTextField> fields = new ArrayList<>();
        for (java.awt.Component c : pagesPanel.getComponents()) {
            if (c instanceof JTextField) {
                fields.add((JTextField) c);
            }
        }
        return fields.get(index);
    }
}
