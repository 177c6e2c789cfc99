/*
 * Builds and runs the "Main" tab of the options pane: what to check, which validations to run, and
 * the Last Results, reset and Listen Mode buttons with the listen port. The constructor lays out
 * nested GridBagLayout panels and wires the listeners. It then loads state through
 * option.updateTab, updateTab and setLastResults, and only then adds itself to the tabbed pane.
 * Properties flow into the widgets through updateTab and resetTab and back out through
 * saveProperties and saveCommonProperties, while getFields turns the same widgets into a
 * command-line style argument list. The starting-page combo keeps a blank entry at index 0 with
 * remembered pages after it, and suppressEvents stops the checkbox listeners from reaching the
 * option during bulk updates.
 */
package com.evrirex.app;

import com.evrirex.EvriRex;
import com.evrirex.exceptions.CommandLineException;
import com.evrirex.exceptions.ValidationException;
import com.evrirex.options.Option;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.SupportedDTDs;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.utils.GetFile;
import com.evrirex.validations.AccessibilityValidation;
import com.evrirex.validations.problem.ValidationProblem;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The main tab of the options pane.
 */
public class BasicTab extends BaseTab {

    private static final long serialVersionUID = 1L;
    /**
     * Keys for this tab's entries in the per-tab Properties; saveProperties writes them, and
     * updateTab and resetTab read them back with the same names.
     */
    private static final String START_PAGE = "StartPage";
    private static final String START_PAGE_ITEM = "StartPageItem";
    private static final String START_FOLDER = "StartFolder";
    private static final String HTML = "HTML";
    private static final String WAI = "WAI";
    /**
     * Read only as a fallback: when SPELLCHECK is absent, a SPELL value above 0 turns spell
     * checking on, and a missing or zero value turns it off.
     */
    private static final String SPELL = "Spell";
    private static final String SPELLCHECK = "SpellCheck";
    private static final String VENDOR = "IgnoreVendor";
    private static final String LINKS = "Links";
    private static final String LEVEL = "Level";
    /**
     * The WAI property stores an index into this array, so the order must stay fixed; the default
     * index 6 selects "WCAG 2.0 AA", and index 0 is the blank choice.
     */
    private static final String[] WAI_OPTIONS = {"", "US Section 508", "WCAG v1 A", "WCAG v1 AA",
        "WCAG v1 AAA", "WCAG 2.0 A", "WCAG 2.0 AA", "WCAG 2.0 AAA"};
    /**
     * Caps the combo's item count, including the blank entry at index 0; when addPageToList
     * reaches 12 items it removes index 11, leaving the blank plus 10 pages.
     */
    protected final static int MAX_PAGES = 11; // it is actually one less than this
    /**
     * Joins the remembered pages into one START_PAGE value; StringTokenizer treats it as a
     * delimiter on reload, so empty entries between separators drop out.
     */
    private static final String SEP = "|";
    /**
     * Stored in the common properties rather than the per-tab ones, through setLastResults and
     * saveCommonProperties.
     */
    public static final String LAST_RESULTS = "LastResults";
    private static final String PORT = "Port";
    /**
     * Used when the PORT property is absent, in getPort when the field text does not parse, and to
     * refill the field after a rejected entry.
     */
    private static final int DEFAULT_PORT = 9889;
    /**
     * Static and reassigned by every construction: the tab's own font made 2 points smaller, used
     * for the Browse button.
     */
    public static Font smallFont;
    /**
     * Static so other code can reach the button; it is enabled only when the properties have no
     * "defaults" key.
     */
    public static JButton listen;
    /**
     * Folder the file chooser opens in; it is taken from a typed local path or from the last
     * chosen file, and is saved as START_FOLDER.
     */
    private String startingFolder;
    /**
     * Editable combo whose index 0 is always a blank entry, followed by remembered pages with the
     * most recent at index 1.
     */
    private JComboBox<String> startingPage;
    private JComboBox<String> dtds;
    private JComboBox<String> wai;
    private JCheckBox spellCheck;
    private JCheckBox ignoreVendor;
    private JCheckBox brokenLinks;
    private JComboBox<String> level;
    private Option option;
    /**
     * Path of the last results file, taken from the common properties or from addPageToList; null
     * means none is known.
     */
    protected String lastResults;
    private JTabbedPane tabbedPane;
    /**
     * True while updateTab sets the checkboxes, so their item listeners skip forwarding each
     * intermediate state to the option.
     */
    private boolean suppressEvents;
    private JTextField port;
    /**
     * Supplied by the option rather than created here; its enabled state decides whether
     * ignoreVendor is enabled and whether -ignorevendor is emitted.
     */
    private JComboBox<String> css;

    /**
     * Construct the main tab.
     *
     * @param aTabbedPane the main tabbed pane
     * @param props       current properties
     * @param commonProps common properties
     * @param icon        the logo icon
     * @param opt         the current option
     * @param ffclp       command line parser
     * @param aMain       EvriRex main class
     */
    public BasicTab(final JTabbedPane aTabbedPane, Properties props, Properties commonProps,
            final Image icon, Option opt, CommandLineParser ffclp, EvriRex aMain) {
        // Must be assigned first, because the layout code below calls option.addPagesPanel,
        // getCssOption and addResetButton.
        option = opt;
        tabbedPane = aTabbedPane;
        setLayout(new GridBagLayout());
        setBackground(InfoPanelFactory.TOTAL_BACKGROUND);
        setOpaque(true);
        // A single verifier instance, attached only to the port field further down.
        PageVerifier pageVerifier = new PageVerifier();
        JPanel whatPanel;
        JPanel validationsPanel;
        JLabel jLabel1, jLabel2, jLabel3, jLabel4, levelLabel, cssLabel, padLabel;
        JButton browse, results;
        JPanel filler, pagesPanel, buttonPanel;
        GridBagConstraints gridBagConstraints;

        Font stdFont = getFont();
        // Same face and style as the tab font but 2 points smaller.
        smallFont = new Font(stdFont.getFontName(), stdFont.getStyle(), stdFont.getSize() - 2);

        // What to check
        whatPanel = new JPanel();
        whatPanel.setLayout(new GridBagLayout());
        whatPanel.setOpaque(false);
        setPanelBorder(whatPanel, "What to check");

        // add with internal constraints
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        // gridwidth REMAINDER puts each top-level panel on its own row, so the what, validations,
        // button and filler panels stack vertically.
        add(whatPanel, gridBagConstraints);

        // Url label
        jLabel1 = new JLabel();
        jLabel1.setText("Starting web page:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        whatPanel.add(jLabel1, gridBagConstraints);

        // Url field
        startingPage = new JComboBox<>();
        // On macOS the combos and buttons are made non-opaque so the tab background shows through
        // them.
        if (GeneralUtils.isMacOSX()) {
            startingPage.setOpaque(false);
        }
        // Editable so a page can be typed; getUrl reads the editor text, so a typed page counts
        // even when it is not in the list.
        startingPage.setEditable(true);
        startingPage.setMaximumRowCount(MAX_PAGES);
        startingPage.setToolTipText("Enter a web page starting with 'http:' or 'https:' " +
                "or click the Browse button");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        whatPanel.add(startingPage, gridBagConstraints);

        // Url button
        browse = new JButton();
        if (GeneralUtils.isMacOSX()) {
            browse.setOpaque(false);
        }
        browse.setText("Browse");
        browse.setFont(smallFont);
        browse.setMnemonic(KeyEvent.VK_B);
        browse.setToolTipText("Select a local web page");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                GetFile gf;
                // For a local path rather than an http/https address, the chooser opens in that
                // file's parent; for example "docs/index.html" opens the absolute folder of docs.
                String page = (String) startingPage.getSelectedItem();
                String lowercasePage = page.toLowerCase(Locale.ENGLISH);
                if (page != null && !page.trim().equals("") &&
                        !lowercasePage.startsWith("http://") &&
                        !lowercasePage.startsWith("https://")) {
                    startingFolder = new File(page).getAbsoluteFile().getParentFile().getAbsolutePath();
                }
                gf = null;
                try {
                    // If the chooser cannot be created, the failure is logged and the click does
                    // nothing.
                    gf = new GetFile(icon, startingFolder, false, false);
                } catch (ValidationException e) {
                    GeneralUtils.LOGGER.log(Level.SEVERE, "GetFile Failed", e);
                    return;
                }
                gf.browse("Select a web page", new String[0]);
                File theFile = gf.getFile();
                // A null file leaves the combo and startingFolder unchanged.
                if (theFile != null) {
                    startingFolder = theFile.getParentFile().getAbsolutePath();
                    int count = startingPage.getItemCount();
                    // Reselects an existing entry instead of adding a duplicate; otherwise only
                    // the editor text is set, and addPageToList updates the list later.
                    for (int i = 0; i < count; i++) {
                        if (startingPage.getItemAt(i).equals(theFile.getAbsolutePath())) {
                            startingPage.setSelectedIndex(i);
                            return;
                        }
                    }
                    startingPage.getEditor().setItem(theFile.getAbsolutePath());
                }
            }
        });
        whatPanel.add(browse, gridBagConstraints);

        // checking pages
        pagesPanel = option.addPagesPanel(aTabbedPane, this);
        if (pagesPanel != null) {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(0, 10, 0, 10);
            gridBagConstraints.weightx = 1.0;
            whatPanel.add(pagesPanel, gridBagConstraints);
        }

        // Validations
        validationsPanel = new JPanel();
        validationsPanel.setLayout(new GridBagLayout());
        validationsPanel.setOpaque(false);
        setPanelBorder(validationsPanel, "Validations");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        gridBagConstraints.weightx = 1.0;
        add(validationsPanel, gridBagConstraints);

        // HTML validation label
        jLabel2 = new JLabel();
        jLabel2.setText("HTML validation:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        validationsPanel.add(jLabel2, gridBagConstraints);

        // HTML validation options
        dtds = new JComboBox<>(SupportedDTDs.dtdNames.toArray(new String[0]));
        if (GeneralUtils.isMacOSX()) {
            dtds.setOpaque(false);
        }
        dtds.setToolTipText("Auto uses the <!DOCTYPE>, Best-fit ignores it");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        validationsPanel.add(dtds, gridBagConstraints);

        // Accessibility label
        jLabel3 = new JLabel();
        jLabel3.setText("Accessibility validation:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        validationsPanel.add(jLabel3, gridBagConstraints);

        // accessibility options
        wai = new JComboBox<>(WAI_OPTIONS);
        if (GeneralUtils.isMacOSX()) {
            wai.setOpaque(false);
        }
        wai.setToolTipText("Select an accessibility standard to validate against");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        validationsPanel.add(wai, gridBagConstraints);

        // CSS validation
        cssLabel = new JLabel();
        cssLabel.setText("CSS validation:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        validationsPanel.add(cssLabel, gridBagConstraints);

        // The CSS combo is built by the option, so its contents and enabled state are managed
        // there.
        css = option.getCssOption();
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        validationsPanel.add(css, gridBagConstraints);

        ignoreVendor = new JCheckBox("Ignore vendor");
        ignoreVendor.setToolTipText("Ignore vendor extensions");
        ignoreVendor.setOpaque(false);
        // The enabled state is copied once, when the tab is built; getFields checks css.isEnabled
        // again, so a stale checkbox cannot emit the flag.
        ignoreVendor.setEnabled(css.isEnabled());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        validationsPanel.add(ignoreVendor, gridBagConstraints);

        // pad label
        padLabel = new JLabel();
        padLabel.setText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        validationsPanel.add(padLabel, gridBagConstraints);

        // check links
        brokenLinks = new JCheckBox("Check for broken links");
        brokenLinks.setToolTipText("Check for broken links");
        brokenLinks.setOpaque(false);
        // Forwards each user toggle to the option unless updateTab is applying a batch of values.
        brokenLinks.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (suppressEvents) {
                    return;
                }
                option.setLinksEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        validationsPanel.add(brokenLinks, gridBagConstraints);

        // pad label
        jLabel4 = new JLabel();
        jLabel4.setText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        validationsPanel.add(jLabel4, gridBagConstraints);

        // spell checking
        spellCheck = new JCheckBox("Spell check");
        spellCheck.setToolTipText("Perform a spell check");
        spellCheck.setOpaque(false);
        spellCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (suppressEvents) {
                    return;
                }
                option.setSpellCheckEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        validationsPanel.add(spellCheck, gridBagConstraints);

        // validation level
        levelLabel = new JLabel();
        levelLabel.setText("Validation level:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        validationsPanel.add(levelLabel, gridBagConstraints);

        // validation level options
        level = new JComboBox<>(ValidationProblem.VALIDATION_LEVELS);
        if (GeneralUtils.isMacOSX()) {
            level.setOpaque(false);
        }
        level.setToolTipText("Select a validation level");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        validationsPanel.add(level, gridBagConstraints);

        // add buttons at the bottom
        buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(buttonPanel, gridBagConstraints);
        // results button
        results = new JButton();
        if (GeneralUtils.isMacOSX()) {
            results.setOpaque(false);
        }
        results.setText("Last Results");
        results.setMnemonic(KeyEvent.VK_L);
        results.setToolTipText("Display results of last validation");
        results.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Opens the results only if the file still exists, converting the path to a file
                // URL for the browser; launch failures are logged and shown in a dialog.
                if (lastResults != null && new File(lastResults).exists()) {
                    try {
                        GeneralUtils.launchBrowser(new File(lastResults).toURI().toURL().toString()
                        );
                    } catch (Exception e) {
                        GeneralUtils.LOGGER.log(Level.SEVERE, "Failed to display results", e);
                        JOptionPane.showMessageDialog(BasicTab.this, "Could not display results.",
                                "Last Results", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(BasicTab.this, "Could not locate results.",
                            "Last Results", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        buttonPanel.add(results);

        // The option adds its own reset button, between Last Results and Listen Mode.
        option.addResetButton(buttonPanel);

        listen = new JButton();
        if (GeneralUtils.isMacOSX()) {
            listen.setOpaque(false);
        }
        listen.setText("Listen Mode");
        listen.setMnemonic(KeyEvent.VK_M);
        listen.setToolTipText("Listen for browser extension requests");
        listen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                aMain.enterListenMode();
            }
        });
        // Same rule that updateTab applies later: a "defaults" key in the properties disables
        // Listen Mode.
        if (props.getProperty("defaults") != null) {
            listen.setEnabled(false);
        }
        buttonPanel.add(listen);

        port = new JTextField(5);
        // Starts from the saved port or 9889, and is checked by the shared verifier when focus
        // leaves the field.
        port.setText(props.getProperty(PORT, "" + DEFAULT_PORT));
        port.setEditable(true);
        port.setToolTipText("The Port to listen on for browser extension requests");
        port.setInputVerifier(pageVerifier);
        buttonPanel.add(port);

        // add this to get everything pushed up to the top of the Panel
        filler = new JPanel();
        filler.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // weighty 1.0 makes this empty panel take all spare height, pushing the other rows to the
        // top.
        add(filler, gridBagConstraints);

        // The option loads its own state first, then this tab's widgets are filled, then the last
        // results path is read from the common properties.
        option.updateTab(props, ffclp);
        updateTab(props, ffclp);
        setLastResults(commonProps);
        // Registered as "Main" only once it is fully built and loaded.
        aTabbedPane.addTab("Main", null, this, "Main Options");
    }

    /**
     * Set the results.
     *
     * @param commonProps common properties
     */
    public void setLastResults(Properties commonProps) {
        // Replaces the current value, setting it to null when the common properties have no entry.
        lastResults = commonProps.getProperty(LAST_RESULTS);
    }

    /**
     * Save the common properties.
     *
     * @param commonProps common properties
     */
    public void saveCommonProperties(Properties commonProps) {
        // A null value leaves whatever the common properties already hold.
        if (lastResults != null) {
            commonProps.setProperty(LAST_RESULTS, lastResults);
        }
    }

    /**
     * Save the properties of this tab.
     *
     * @param props current properties
     */
    @Override
    public void saveProperties(Properties props) {
        // Encodes every combo item joined by SEP; for example the items "", "a", "b" give "|a|b".
        // On reload getItems drops the empty token and re-adds the blank, restoring the same list.
        StringBuilder pages = new StringBuilder();
        // The last index is appended after the loop so that no trailing separator is written.
        int count = startingPage.getItemCount() - 1;
        for (int i = 0; i < count; i++) {
            pages.append(startingPage.getItemAt(i)).append(SEP);
        }
        pages.append(startingPage.getItemAt(count));
        props.setProperty(START_PAGE, pages.toString());
        // Typed text that is not in the list gives index -1, which is stored as 0, the blank
        // entry.
        int selectedItem = startingPage.getSelectedIndex();
        if (selectedItem < 0) {
            selectedItem = 0;
        }
        props.setProperty(START_PAGE_ITEM, selectedItem + "");
        props.setProperty(START_FOLDER, startingFolder);
        // The HTML, WAI and LEVEL entries store indices, not names, so they depend on the order of
        // each combo's entries.
        props.setProperty(HTML, dtds.getSelectedIndex() + "");
        props.setProperty(WAI, wai.getSelectedIndex() + "");
        props.setProperty(SPELLCHECK, spellCheck.isSelected() + "");
        props.setProperty(VENDOR, ignoreVendor.isSelected() + "");
        props.setProperty(LINKS, brokenLinks.isSelected() + "");
        props.setProperty(LEVEL, level.getSelectedIndex() + "");
        // Stored as raw text; range checking happens only in the verifier.
        props.setProperty(PORT, port.getText());
    }

    /**
     * Reset tab to defaults.
     *
     * @param defaults default properties
     */
    @Override
    public void resetTab(Properties defaults) {
        // Selects the blank entry without clearing the remembered pages.
        startingPage.setSelectedIndex(0);
        dtds.setSelectedIndex(getIndex(defaults, HTML, 1));
        wai.setSelectedIndex(getIndex(defaults, WAI, 6));
        // Defaults when keys are missing: HTML 1, WAI 6, spell check from the SPELL fallback,
        // vendor off, links on, level 0.
        spellCheck.setSelected(defaults.getProperty(SPELLCHECK, getIndex(defaults, SPELL, 0) > 0 ?
                "true" : "false").equals("true"));
        ignoreVendor.setSelected(defaults.getProperty(VENDOR, "false").equals("true"));
        brokenLinks.setSelected(defaults.getProperty(LINKS, "true").equals("true"));
        level.setSelectedIndex(getIndex(defaults, LEVEL, 0));
        port.setText(defaults.getProperty(PORT, "" + DEFAULT_PORT));
        // Pushed explicitly because setSelected with an unchanged state fires no ItemEvent, so the
        // listeners alone might not update the option.
        option.setLinksEnabled(isLinks());
        option.setSpellCheckEnabled(isSpellCheck());
        option.resetTab(defaults);
    }

    /**
     * Set up the parser.
     *
     * @param options the options list
     * @throws CommandLineException Parser Failed
     */
    @Override
    public void getFields(List<String> options) throws CommandLineException {
        // Appends arguments in a fixed order; an empty or invalid starting page selects this tab
        // and throws before anything is added.
        String message;
        String theUrl = getUrl();
        if (theUrl.length() == 0) {
            tabbedPane.setSelectedComponent(this);
            throw new CommandLineException("Starting web page is missing");
        }
        // check the url
        message = checkUrl(theUrl);
        if (message != null) {
            tabbedPane.setSelectedComponent(this);
            throw new CommandLineException(message);
        }
        options.add((theUrl.toLowerCase(Locale.ENGLISH).startsWith("http://") ||
                                     theUrl.toLowerCase(Locale.ENGLISH).startsWith("https://")) ?
                            "-url" : "-file"
        );
        options.add(theUrl);

        String dtdName = (String) dtds.getSelectedItem();
        // A blank or null DTD name adds no -dtd argument.
        if (dtdName != null && dtdName.trim().length() > 0) {
            options.add("-dtd");
            options.add(dtdName);
        }

        String waiName = AccessibilityValidation.getWAI((String) wai.getSelectedItem());
        // -accessibility is added only when AccessibilityValidation.getWAI maps the displayed
        // choice to a non-null name.
        if (waiName != null) {
            options.add("-accessibility");
            options.add(waiName);
        }

        if (spellCheck.isSelected()) {
            options.add("-spellcheck");
        }

        // Both conditions are needed: a checked box is ignored while CSS validation is disabled.
        if (css.isEnabled() && ignoreVendor.isSelected()) {
            options.add("-ignorevendor");
        }

        if (brokenLinks.isSelected()) {
            options.add("-brokenlinks");
        }

        // Always emitted, carrying the level combo's index, so the list always ends with -level
        // and a number.
        options.add("-level");
        options.add(level.getSelectedIndex() + "");
    }

    /**
     * Get the URL selected by the user.
     *
     * @return the URL
     */
    public String getUrl() {
        // Reads the editor's current text, trimmed, so it reflects typing that has not been
        // committed to the list.
        return ((String) startingPage.getEditor().getItem()).trim();
    }

    /**
     * Make the list from the encoded String.
     *
     * @param pages encoded String
     * @return vector of items
     */
    private Vector<String> getItems(String pages) {
        // The blank entry is added first so index 0 stays blank; for example "a|b" gives ["", "a",
        // "b"], and so does "a||b".
        Vector<String> items = new Vector<>();
        items.add("");
        StringTokenizer st = new StringTokenizer(pages, SEP);
        while (st.hasMoreTokens()) {
            items.add(st.nextToken());
        }
        return items;
    }

    /**
     * Get an int from the properties.
     *
     * @param props      current properties
     * @param property   property description
     * @param defaultVal the default value
     * @return the integer value or default
     */
    public static int getIndex(Properties props, String property, int defaultVal) {
        // A missing property parses the default's string form; a non-numeric value such as "x"
        // also falls back to defaultVal.
        int index = defaultVal;
        String val = props.getProperty(property, defaultVal + "");
        try {
            index = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            // ignore
        }
        return index;
    }

    /**
     * Check the URL is valid.
     *
     * @param text the URL
     * @return null if valid, otherwise the problem message
     */
    private String checkUrl(String text) {
        // check the url
        if (text.length() > 0 &&
                !text.toLowerCase(Locale.ENGLISH).startsWith("http://") &&
                !text.toLowerCase(Locale.ENGLISH).startsWith("https://")) {
            // Only local paths are checked, through FileUtils.getFile, whose error text is
            // prefixed; empty text and http/https addresses return null.
            try {
                FileUtils.getFile(text);
            } catch (ValidationException e) {
                return "Starting web page: " + e.getMessage();
            }
        }
        return null;
    }

    /**
     * Add the page to the start of the list (url box). Move it to the front if it is already in the
     * list.
     *
     * @param resultsPage the page containing the results - could be local
     */
    public void addPageToList(String resultsPage) {
        // Inserts the current URL at index 1, then removes an older copy found from index 2 on;
        // for example ["", "a", "b"] with "b" becomes ["", "b", "a", "b"] and then ["", "b", "a"].
        lastResults = resultsPage;
        String newItem = getUrl();
        startingPage.insertItemAt(newItem, 1);
        int count = startingPage.getItemCount();
        for (int i = 2; i < count; i++) {
            if (startingPage.getItemAt(i).equals(newItem)) {
                startingPage.removeItemAt(i);
                break;
            }
        }
        // After one insert, the count can exceed the cap by at most one, so removing the single
        // entry at MAX_PAGES is enough.
        if (startingPage.getItemCount() > MAX_PAGES) {
            startingPage.removeItemAt(MAX_PAGES);
        }
        startingPage.setSelectedIndex(1);
    }

    /**
     * Clears out all saved items.
     */
    public void resetListToDefault() {
        // Re-adds the blank so the rule that index 0 is blank still holds.
        startingPage.removeAllItems();
        startingPage.addItem("");
    }

    /**
     * Whether links is selected.
     *
     * @return true if checking links
     */
    public boolean isLinks() {
        return brokenLinks.isSelected();
    }

    /**
     * Whether spell check is selected.
     *
     * @return true if spell checking
     */
    public boolean isSpellCheck() {
        return spellCheck.isSelected();
    }

    /**
     * When the properties have been updated most tabs want to update their options.
     *
     * @param props current properties
     * @param ffclp command line parser (optional)
     */
    @Override
    public void updateTab(Properties props, CommandLineParser ffclp) {
        // Set before the boxes change and cleared at the end, so the checkbox listeners stay
        // silent during the whole update.
        suppressEvents = true;
        // first build the starting pages
        startingPage.removeAllItems();
        // With no saved list, this default string becomes the only entry after the blank.
        String pages = props.getProperty(START_PAGE, "https://www.start.example");
        for (String page : getItems(pages)) {
            startingPage.addItem(page);
        }
        // A non-numeric START_PAGE_ITEM falls back to 0, the blank entry.
        int page = 0;
        try {
            page = Integer.parseInt(props.getProperty(START_PAGE_ITEM, "0"));
        } catch (NumberFormatException e) {
            // ignore
        }
        startingPage.setSelectedIndex(page);
        startingFolder = props.getProperty(START_FOLDER, "");
        // Parser values override the saved ones for the URL, DTD, accessibility, checkboxes and
        // level, but the port field is left as it was.
        if (ffclp != null) {
            if (ffclp.getTheUrl() != null) {
                startingPage.getEditor().setItem(ffclp.getTheUrl());
            }
            if (ffclp.getDtdName() == null) {
                // No DTD on the command line selects index 0; otherwise the parser's name is
                // mapped to its display name.
                dtds.setSelectedIndex(0);
            } else {
                dtds.setSelectedItem(SupportedDTDs.getDisplayName(ffclp.getDtdName()));
            }
            if (ffclp.getAccessibilityLevel() == null) {
                wai.setSelectedIndex(0);
            } else {
                wai.setSelectedItem(
                        AccessibilityValidation.getDisplayName(ffclp.getAccessibilityLevel())
                );
            }
            spellCheck.setSelected(ffclp.isSpellCheck());
            ignoreVendor.setSelected(ffclp.isIgnoreVendor());
            brokenLinks.setSelected(ffclp.isBrokenLinks());
            // Selected by item rather than index, using the parser's validation level value.
            level.setSelectedItem(ffclp.getValidationLevel());
        } else {
            dtds.setSelectedIndex(getIndex(props, HTML, 1));
            wai.setSelectedIndex(getIndex(props, WAI, 6));
            spellCheck.setSelected(
                    props.getProperty(SPELLCHECK,
                            getIndex(props, SPELL, 0) > 0 ? "true" : "false").equals("true"));
            ignoreVendor.setSelected(props.getProperty(VENDOR, "false").equals("true"));
            brokenLinks.setSelected(props.getProperty(LINKS, "true").equals("true"));
            level.setSelectedIndex(getIndex(props, LEVEL, 0));
            port.setText(props.getProperty(PORT, "" + DEFAULT_PORT));
        }
        // Sends the final checkbox states to the option once, since the listeners were suppressed.
        option.setLinksEnabled(isLinks());
        option.setSpellCheckEnabled(isSpellCheck());
        // Re-evaluated on every update, so the Listen Mode button follows the current "defaults"
        // key.
        listen.setEnabled(props.getProperty("defaults") == null);
        suppressEvents = false;
    }

    /**
     * Set the url that has been given on the command line.
     *
     * @param theUrl the url
     */
    public void setUrl(String theUrl) {
        // Changes only the editor text; the list is not updated.
        startingPage.getEditor().setItem(theUrl);
    }

    /**
     * Return the port that has been given in the Options panel.
     *
     * @return the port
     */
    public int getPort() {
        // Non-numeric text, for example "abc", gives 9889; the range is not rechecked here.
        int listenPort = DEFAULT_PORT;
        try {
            listenPort = Integer.parseInt(port.getText());
        } catch (NumberFormatException e) {
            listenPort = DEFAULT_PORT;
        }
        return listenPort;
    }

    /**
     * Check the port is a number and in range.
     *
     * @param text the text to check
     * @return null if valid
     */
    private String checkPort(String text) {
        // For example "8080" returns null, while "0", "70000" and unparsable text (treated as 0)
        // all return the range message.
        long val = 0;
        try {
            val = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            val = 0;
        }
        return (val < 1 || val > 65535) ? "'Port' must be in the range 1-65535" : null;
    }

    /**
     * Show the component with the error.
     *
     * @param field the component
     */
    private void highlightError(JTextField field) {
        // Brings this tab to the front, focuses the field and selects its text so the bad value
        // can be retyped, and beeps.
        tabbedPane.setSelectedComponent(this);
        field.requestFocusInWindow();
        field.selectAll();
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Inner class to verify the port field.
     */
    class PageVerifier extends InputVerifier {

        /**
         * Called when the focus leaves the field.
         *
         * @param source the textfield
         * @return True when the value is valid and the focus may move
         */
        @Override
        public boolean shouldYieldFocus(JComponent source) {
            // When the option disables verification, focus always moves on and nothing is checked.
            if (option.isDisableVerifier()) {
                return true;
            }
            JTextField input = (JTextField) source;
            // A valid field keeps its value and gets its caret moved to the start before focus
            // moves on.
            if (verify(source)) {
                if (input == port && input.getText().trim().length() == 0) {
                    input.setText("" + DEFAULT_PORT);
                }
                input.setCaretPosition(0);
                return true;
            } else {
                // An invalid field is highlighted, the problem is shown, and focus is kept by
                // returning false.
                highlightError(input);
                showProblem(input);
                input.setInputVerifier(this);
                input.requestFocusInWindow();
                return false;
            }
        }

        /**
         * Verify the text.
         *
         * @param source the textfield containing the text
         * @return True if valid
         */
        @Override
        public boolean verify(JComponent source) {
            return checkValue((JTextField) source);
        }

        /**
         * Check the text.
         *
         * @param input the textfield containing the text
         * @return True if valid
         */
        private boolean checkValue(JTextField input) {
            // Only the port field is checked; any other field passes.
            String text = input.getText().trim();
            if (input == port) {
                return checkPort(text) == null;
            }
            return true;
        }

        /**
         * Show the problem.
         *
         * @param input the textfield containing the text
         */
        private void showProblem(JTextField input) {
            // The message is computed from the bad text first, and then the port field is reset to
            // 9889, so the field holds the default after the dialog.
            String message = "Invalid value";
            String text = input.getText().trim();
            if (input == port) {
                message = checkPort(text);
                input.setText("" + DEFAULT_PORT);
            }
            JOptionPane.showMessageDialog(tabbedPane.getParent(), message, "Invalid Entry",
                    JOptionPane.WARNING_MESSAGE);
        }
    }
}
