package com.evrirex.app;

import com.evrirex.exceptions.CommandLineException;
import com.evrirex.parser.CommandLineParser;

import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A tab of the options pane: it turns its settings into command line options and keeps them in
 * the workspace properties.
 */
public abstract class BaseTab extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Add the command line options for the settings of this tab.
     *
     * @param options the options list
     * @throws CommandLineException a setting is invalid
     */
    public abstract void getFields(List<String> options) throws CommandLineException;

    /**
     * Reset tab to defaults.
     *
     * @param defaults default properties
     */
    public abstract void resetTab(Properties defaults);

    /**
     * Save the properties of this tab.
     *
     * @param props properties to add to
     */
    public abstract void saveProperties(Properties props);

    /**
     * Show the settings held in the properties.
     *
     * @param props current properties
     * @param ffclp command line parser (optional)
     */
    public abstract void updateTab(Properties props, CommandLineParser ffclp);

    /**
     * Put a titled border around a panel of the tab.
     *
     * @param panel the panel
     * @param title the title shown in the border
     */
    public static void setPanelBorder(JPanel panel, String title) {
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    }
}
