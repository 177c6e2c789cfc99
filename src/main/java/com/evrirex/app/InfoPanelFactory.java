package com.evrirex.app;

import com.evrirex.EvriRex;
import com.evrirex.options.Option;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Builds the panels of the information windows: splash, progress, cancelling, listening and
 * update check.
 */
public class InfoPanelFactory {

    /** Background of the main window and of every information panel */
    public static final Color TOTAL_BACKGROUND = Color.WHITE;

    private static final int PROGRESS_WIDTH = 420;
    private static final String EXIT_LISTEN_MODE = "Exit listen mode";

    /** the message, page and counts labels of the latest progress panel */
    private static volatile JLabel[] progressLabels;

    private InfoPanelFactory() {
    }

    /**
     * @param option the edition
     * @param icon   the logo
     * @param owner  the main window
     * @return the splash screen panel: logo, title and version
     */
    public static JPanel getVersionPanel(Option option, Image icon, EvriRex owner) {
        JPanel panel = newPanel();
        JLabel logo = new JLabel(new ImageIcon(icon));
        add(panel, logo);
        JLabel title = new JLabel(option.getTitle(), SwingConstants.CENTER);
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 4));
        add(panel, title);
        add(panel, new JLabel("Version " + ToolBuildVersion.getBuildVersion(option), SwingConstants.CENTER));
        return panel;
    }

    /**
     * A progress panel whose live messages follow the validation. It becomes the panel that
     * setLiveMessages and setValidationMessage update.
     *
     * @param listener receives the Cancel button's event
     * @return the panel
     */
    public static JPanel getProgressPanel(ActionListener listener) {
        JPanel panel = newPanel();
        JLabel message = new JLabel("Starting validation", SwingConstants.CENTER);
        JLabel page = new JLabel(" ", SwingConstants.CENTER);
        JLabel counts = new JLabel(" ", SwingConstants.CENTER);
        for (JLabel label : new JLabel[] {message, page, counts}) {
            // room for a long address
            label.setPreferredSize(new Dimension(PROGRESS_WIDTH, label.getPreferredSize().height));
            add(panel, label);
        }
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        add(panel, bar);
        add(panel, newButton("Cancel", listener));
        progressLabels = new JLabel[] {message, page, counts};
        return panel;
    }

    /**
     * @param owner the main window
     * @return the panel shown while a validation is being cancelled
     */
    public static JPanel getCancelPanel(EvriRex owner) {
        JPanel panel = newPanel();
        add(panel, new JLabel("Cancelling, please wait...", SwingConstants.CENTER));
        return panel;
    }

    /**
     * @param owner the main window, which receives the event of the exit button
     * @return the panel shown while listening for the browser extension
     */
    public static JPanel getListeningPanel(EvriRex owner) {
        JPanel panel = newPanel();
        add(panel, new JLabel("Listening for browser extension requests", SwingConstants.CENTER));
        add(panel, newButton(EXIT_LISTEN_MODE, owner));
        return panel;
    }

    /**
     * @param owner the main window
     * @return the panel shown while checking for updates
     */
    public static JPanel getUpdatesPanel(EvriRex owner) {
        JPanel panel = newPanel();
        add(panel, new JLabel("Checking for updates, please wait...", SwingConstants.CENTER));
        return panel;
    }

    /**
     * Show the progress of the validation in the latest progress panel. May be called from any
     * thread.
     *
     * @param liveMessages      the current page, then the title of the counts
     * @param problemPagesCount pages with problems so far
     * @param pageCount         pages validated so far
     * @param pagesLeft         pages queued
     */
    public static void setLiveMessages(String[] liveMessages, String problemPagesCount, int pageCount, int pagesLeft) {
        final JLabel[] labels = progressLabels;
        if (labels == null) {
            return;
        }
        final String page = liveMessages[0];
        final String counts = liveMessages[1] + ": " + (problemPagesCount.length() == 0 ? "0" : problemPagesCount)
                + "/" + pageCount + "/" + pagesLeft;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                labels[1].setText(page);
                labels[2].setText(counts);
            }
        });
    }

    /**
     * Show what the validation is doing in the latest progress panel. May be called from any
     * thread.
     *
     * @param message the message
     */
    public static void setValidationMessage(final String message) {
        final JLabel[] labels = progressLabels;
        if (labels == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                labels[0].setText(message);
            }
        });
    }

    private static JPanel newPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(TOTAL_BACKGROUND);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(10, 20, 10, 20)));
        return panel;
    }

    private static JButton newButton(String text, ActionListener listener) {
        JButton button = new JButton(text);
        button.addActionListener(listener);
        return button;
    }

    private static void add(JPanel panel, Component component) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = component instanceof JButton ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(5, 5, 5, 5);
        panel.add(component, c);
    }
}
