package com.evrirex.options;

import com.evrirex.EvriRex;
import com.evrirex.Validator;
import com.evrirex.app.BaseTab;
import com.evrirex.app.BasicTab;
import com.evrirex.exceptions.CancelledException;
import com.evrirex.exceptions.CommandLineException;
import com.evrirex.exceptions.ValidationException;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.parser.DTDParser;
import com.evrirex.parser.RuleParser;
import com.evrirex.reports.MainReportPage;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.spelling.SpellCheck;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.utils.PageReference;
import com.evrirex.utils.ProxyDetails;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The edition of the tool, obtained from OptionFactory. It holds the run flags that the command
 * line parser keeps here rather than in itself, the settings of its own controls on the Main tab
 * (CSS level, pages and depth), the workspaces and the edition's menu items. What the editions
 * do differently (crawling, CSS, the -help text) is left to FreeOption and PaidOption.
 */
public abstract class Option {

    /**
     * Key in common.props, or system property (which wins), giving another address for the
     * update check, e.g. a local stand-in for the vendor's site.
     */
    public static final String UPDATE_SITE = "UpdateSite";
    /** The vendor's update check */
    public static final String DEFAULT_UPDATE_SITE = "https://www.vendor.example/validator/CheckVersion";
    private static final String DOWNLOAD_PAGE = "https://www.vendor.example/downloads/index.html";
    private static final String REFERENCE_FILE = "help/reference/index.html";

    private static final String WORKSPACE = "Workspace";
    private static final String WORKSPACES = "Workspaces";
    private static final String DEFAULT_WORKSPACE = "workspace";
    private static final int MAX_WORKSPACES = 10;
    private static final String SEP = "|";
    private static final String PROPS_SUFFIX = ".tv.props";

    private static final String CSS = "CSS";
    private static final String PAGES = "Pages";
    private static final String DEPTH = "Depth";
    /**
     * The CSS property stores an index into these arrays; index 0 means no CSS validation.
     */
    static final String[] CSS_LEVELS = {"", "1", "2.1", "3"};
    private static final String[] CSS_NAMES = {"", "CSS 1", "CSS 2.1", "CSS 3"};

    // run flags, set by the command line parser
    private boolean interact;
    private boolean hideResults;
    private boolean extendedStatus;
    private boolean shortestReport;
    private boolean showResultsPath;
    private boolean resultsToStdout;
    private boolean suppressResults;

    private volatile boolean disableVerifier;
    private boolean linksEnabled;
    private boolean spellCheckEnabled;

    private EvriRex main;
    private Properties commonProps = new Properties();
    private boolean firstRun;
    private String workspaceName = DEFAULT_WORKSPACE;
    private ProxyDetails proxyDetails;

    // Swing parts, made only when the desktop program asks for them
    private JTabbedPane tabbedPane;
    private BasicTab basicTab;
    private JComboBox<String> cssOption;
    private JTextField pages;
    private JTextField depth;
    private JMenu fileMenu;

    /**
     * @return true for the free edition
     */
    public abstract boolean isFree();

    /**
     * @return the title of the main window and the About box
     */
    public abstract String getTitle();

    /**
     * @return the -help text
     */
    public abstract String getUsage();

    /**
     * @param outputDir the name of the results folder and summary page
     * @return the name to use instead when every run keeps its own results
     */
    public abstract String getUniqueOutputDir(String outputDir);

    /**
     * Validates the pages that the link checks of the first page queued, and those queued in turn.
     * The first page has already been processed by the validator.
     *
     * @param cl the run settings
     * @param pagesToCheck pages queued by LinkValidation
     * @param validator the validator whose processSource validates each page
     * @param docType the doc type given for the run, or null
     * @param parser the DTD given for the run, or null
     * @param cancellor tells when the run is cancelled
     * @param bestFit true when the DTD is chosen by best fit
     * @param urlOrigin the origin of the starting page
     * @param idpOrigin the origin of the starting page after any single sign-on redirect
     * @param checkLinks true when links are checked
     * @param mainReportPage the summary page
     * @param problems errors and warnings found so far
     * @param problemPagesCount pages with problems so far
     * @param spellCheckers the spell checkers of the run, or null
     */
    public abstract void recurse(CommandLineParser cl, LinkedList<PageReference> pagesToCheck, Validator validator,
            String docType, DTDParser parser, Validator cancellor, boolean bestFit, String urlOrigin, String idpOrigin,
            boolean checkLinks, MainReportPage mainReportPage, long problems, long problemPagesCount,
            Map<String, SpellCheck> spellCheckers) throws ValidationException, CancelledException;

    /**
     * @param level a -css value
     * @return true when this edition validates CSS at that level
     */
    public abstract boolean checkCSSLevel(String level);

    /**
     * @return the parser of CSS rules for the run, or null
     */
    public abstract RuleParser getRuleParser(CommandLineParser cl);

    /**
     * @return the CSS validation of a page's pieces
     */
    public abstract Runnable getCSSValidation(RuleParser ruleParser, int validationLevel, boolean ignoreVendor,
            Set<String> ignoreMessages, Set<String> includeMessages, EntityEncoder encoder, List<Piece> pieces);

    /**
     * Parses the text of a style sheet, a style element or (for a text/css page) a whole page.
     *
     * @return the pieces the CSS text is made of
     */
    public abstract List<Piece> parseCSS(String css, int startLine, Set<String> ignoreMessages,
            Set<String> includeMessages, int validationLevel, String cssLevel, boolean cssPage, Piece styleTag);

    /**
     * @param piece a piece that is not a Tag
     * @param reportBroken true when broken links are reported
     * @return the links of a CSS piece, each with true when it is only checked and not followed;
     *         null for pieces that are not CSS
     */
    public abstract Map<String, Boolean> checkCSSLinks(Piece piece, boolean reportBroken);

    /**
     * @param style the value of a style attribute
     * @param cssLevel the CSS level of the run
     * @return the links in the style, or null
     */
    public abstract List<String> getCSSLinks(StringBuilder style, String cssLevel);

    // ---------------------------------------------------------------------------------------------
    // run flags

    public boolean isInteract() {
        return interact;
    }

    public void setInteract(boolean interact) {
        this.interact = interact;
    }

    public boolean isHideResults() {
        return hideResults;
    }

    public void setHideResults(boolean hideResults) {
        this.hideResults = hideResults;
    }

    public boolean isExtendedStatus() {
        return extendedStatus;
    }

    public void setExtendedStatus(boolean extendedStatus) {
        this.extendedStatus = extendedStatus;
    }

    public boolean isShortestReport() {
        return shortestReport;
    }

    public void setShortestReport(boolean shortestReport) {
        this.shortestReport = shortestReport;
    }

    public boolean isShowResultsPath() {
        return showResultsPath;
    }

    public void setShowResultsPath(boolean showResultsPath) {
        this.showResultsPath = showResultsPath;
    }

    public boolean resultsToStdout() {
        return resultsToStdout;
    }

    public void setResultsToStdout(boolean resultsToStdout) {
        this.resultsToStdout = resultsToStdout;
    }

    public boolean isSuppressResults() {
        return suppressResults;
    }

    public void setSuppressResults(boolean suppressResults) {
        this.suppressResults = suppressResults;
    }

    /**
     * While a validation runs the input verifiers let the focus go anywhere.
     */
    public boolean isDisableVerifier() {
        return disableVerifier;
    }

    public void disableVerifiers() {
        disableVerifier = true;
    }

    public void enableVerifiers() {
        disableVerifier = false;
    }

    /**
     * The Main tab tells whether broken links are checked, for tabs whose settings depend on it
     * (neither edition has one).
     */
    public void setLinksEnabled(boolean linksEnabled) {
        this.linksEnabled = linksEnabled;
    }

    /**
     * The Main tab tells whether spelling is checked, for tabs whose settings depend on it.
     */
    public void setSpellCheckEnabled(boolean spellCheckEnabled) {
        this.spellCheckEnabled = spellCheckEnabled;
    }

    /**
     * Dialogs can be shown only with a display.
     */
    public boolean isInteractive() {
        return !GraphicsEnvironment.isHeadless();
    }

    // ---------------------------------------------------------------------------------------------
    // controls of the Main tab

    /**
     * @return the CSS level choice, enabled only in an edition that validates CSS
     */
    public JComboBox<String> getCssOption() {
        if (cssOption == null) {
            cssOption = new JComboBox<>(CSS_NAMES);
            if (GeneralUtils.isMacOSX()) {
                cssOption.setOpaque(false);
            }
            boolean enabled = checkCSSLevel(CSS_LEVELS[CSS_LEVELS.length - 1]);
            cssOption.setEnabled(enabled);
            cssOption.setToolTipText(enabled ? "Select a CSS level to validate against"
                    : "CSS validation is not available in this edition");
        }
        return cssOption;
    }

    /**
     * Adds the number of pages and the depth of links to follow. Only an edition that crawls lets
     * them be changed.
     *
     * @param aTabbedPane the main tabbed pane
     * @param aBasicTab the Main tab
     * @return the panel
     */
    public JPanel addPagesPanel(JTabbedPane aTabbedPane, BasicTab aBasicTab) {
        tabbedPane = aTabbedPane;
        basicTab = aBasicTab;
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        pages = new JTextField("1", 4);
        depth = new JTextField(3);
        pages.setToolTipText(isFree() ? "This edition validates one page at a time"
                : "How many pages to validate: 1 for the starting page only, 0 for all pages found");
        depth.setToolTipText(isFree() ? "This edition validates one page at a time"
                : "How many levels of links to follow from the starting page (blank for any)");
        pages.setEnabled(!isFree());
        depth.setEnabled(!isFree());
        panel.add(new JLabel("Pages:"));
        panel.add(pages);
        panel.add(new JLabel("Depth:"));
        panel.add(depth);
        return panel;
    }

    /**
     * Adds a button that resets only the Main tab to the default settings.
     */
    public void addResetButton(JPanel buttonPanel) {
        JButton reset = new JButton("Reset");
        if (GeneralUtils.isMacOSX()) {
            reset.setOpaque(false);
        }
        reset.setMnemonic(KeyEvent.VK_R);
        reset.setToolTipText("Reset this tab to the default settings");
        reset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (basicTab != null && main != null) {
                    basicTab.resetTab(main.getDefaults());
                }
            }
        });
        buttonPanel.add(reset);
    }

    /**
     * No edition has tabs besides the Main tab; the pane is kept for the other tab operations.
     */
    public void extraTabs(JTabbedPane aTabbedPane, Properties props, Image icon, Option option,
            CommandLineParser ffclp) {
        tabbedPane = aTabbedPane;
    }

    /**
     * Collects the command line options of every tab and of this edition's own controls.
     *
     * @param options the options list to add to
     * @param aTabbedPane the tabs
     * @throws CommandLineException a setting is invalid
     */
    public void getFields(List<String> options, JTabbedPane aTabbedPane) throws CommandLineException {
        for (BaseTab tab : getTabs(aTabbedPane)) {
            tab.getFields(options);
        }
        // the desktop program asks for the credentials that a page wants
        options.add(CommandLineParser.OPT_INTERACT_AUTH);
        if (cssOption != null && cssOption.isEnabled() && cssOption.getSelectedIndex() > 0) {
            options.add(CommandLineParser.OPT_CSS);
            options.add(CSS_LEVELS[cssOption.getSelectedIndex()]);
        }
        if (!isFree() && pages != null) {
            int maxPages = getNumber(pages, "Pages", 0);
            if (maxPages != 1) {
                options.add(CommandLineParser.OPT_PAGES);
                options.add(maxPages + "");
            }
            int maxDepth = getNumber(depth, "Depth", 1);
            if (maxDepth > 0) {
                options.add(CommandLineParser.OPT_DEPTH);
                options.add(maxDepth + "");
            }
        }
    }

    /**
     * @return the number in the field, -1 when blank
     */
    private int getNumber(JTextField field, String name, int min) throws CommandLineException {
        String text = field.getText().trim();
        if (text.length() == 0) {
            return -1;
        }
        int value = -1;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            value = -1;
        }
        if (value < min) {
            if (tabbedPane != null && basicTab != null) {
                tabbedPane.setSelectedComponent(basicTab);
            }
            throw new CommandLineException("'" + name + "' must be a whole number of at least " + min);
        }
        return value;
    }

    private List<BaseTab> getTabs(JTabbedPane aTabbedPane) {
        List<BaseTab> tabs = new ArrayList<>();
        if (aTabbedPane != null) {
            for (Component c : aTabbedPane.getComponents()) {
                if (c instanceof BaseTab) {
                    tabs.add((BaseTab) c);
                }
            }
        }
        return tabs;
    }

    /**
     * Saves the settings of every tab and of this edition's own controls.
     */
    public void saveProperties(Properties props) {
        for (BaseTab tab : getTabs(tabbedPane)) {
            tab.saveProperties(props);
        }
        if (cssOption != null) {
            props.setProperty(CSS, cssOption.getSelectedIndex() + "");
        }
        if (pages != null) {
            props.setProperty(PAGES, pages.getText().trim());
            props.setProperty(DEPTH, depth.getText().trim());
        }
    }

    /**
     * Resets every tab; the Main tab resets this edition's own controls.
     */
    public void resetToDefaults(Properties defaults) {
        for (BaseTab tab : getTabs(tabbedPane)) {
            tab.resetTab(defaults);
        }
    }

    /**
     * Resets this edition's own controls.
     */
    public void resetTab(Properties defaults) {
        showSettings(defaults);
    }

    /**
     * Shows this edition's own settings, from the command line when given, else from the
     * properties. A command line also gives the proxy settings.
     */
    public void updateTab(Properties props, CommandLineParser ffclp) {
        if (ffclp == null) {
            showSettings(props);
            return;
        }
        if (ffclp.getProxyDetails() != null) {
            proxyDetails = ffclp.getProxyDetails();
        }
        if (cssOption != null) {
            int index = 0;
            for (int i = 1; ffclp.isCss() && i < CSS_LEVELS.length; i++) {
                if (CSS_LEVELS[i].equals(ffclp.getCssLevel())) {
                    index = i;
                }
            }
            cssOption.setSelectedIndex(cssOption.isEnabled() ? index : 0);
        }
        if (pages != null) {
            int maxPages = ffclp.getMaxPages();
            pages.setText(isFree() ? "1" : (maxPages <= 0 ? "0" : maxPages + ""));
            depth.setText(isFree() || ffclp.getDepth() <= 0 ? "" : ffclp.getDepth() + "");
        }
    }

    private void showSettings(Properties props) {
        if (cssOption != null) {
            int index = BasicTab.getIndex(props, CSS, 0);
            if (index < 0 || index >= CSS_LEVELS.length || !cssOption.isEnabled()) {
                index = 0;
            }
            cssOption.setSelectedIndex(index);
        }
        if (pages != null) {
            pages.setText(isFree() ? "1" : props.getProperty(PAGES, "1"));
            depth.setText(isFree() ? "" : props.getProperty(DEPTH, ""));
        }
    }

    /**
     * Shows the settings of the tabs other than the Main tab.
     */
    public void updateTabs(Properties props) {
        for (BaseTab tab : getTabs(tabbedPane)) {
            if (tab != basicTab) {
                tab.updateTab(props, null);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // workspaces

    /**
     * Takes the common properties and the workspace last used from them.
     */
    public void loadCommon(EvriRex aMain, Properties aCommonProps) {
        main = aMain;
        commonProps = aCommonProps;
        firstRun = aCommonProps.isEmpty();
        workspaceName = aCommonProps.getProperty(WORKSPACE, DEFAULT_WORKSPACE);
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    /**
     * Makes the named workspace the current one.
     */
    public void openWorkspace(String currentProps) {
        workspaceName = currentProps;
    }

    /**
     * The settings of a workspace could not be read: it starts from the default settings and is
     * treated as new, so it is saved without asking.
     *
     * @return the new first-time-use state
     */
    public boolean missingSettings(Properties props, String currentProps, boolean firstTimeUse) {
        // props is still empty; the defaults are empty too when they are the missing settings
        props.putAll(main.getDefaults());
        props.remove(EvriRex.DEFAULTS);
        return true;
    }

    /**
     * Records the current workspace, the last results and the recently used workspaces.
     *
     * @return the recently used workspaces, most recent first, separated by '|'
     */
    public StringBuilder saveCommonProperties(Properties aCommonProps) {
        if (basicTab != null) {
            basicTab.saveCommonProperties(aCommonProps);
        }
        aCommonProps.setProperty(WORKSPACE, workspaceName);
        StringBuilder rupsList = recentWorkspaces(aCommonProps.getProperty(WORKSPACES, ""));
        aCommonProps.setProperty(WORKSPACES, rupsList.toString());
        return rupsList;
    }

    /**
     * @return the current workspace followed by the others of the list, without repeats
     */
    private StringBuilder recentWorkspaces(String list) {
        List<String> names = new ArrayList<>();
        if (!EvriRex.DEFAULTS.equals(workspaceName)) {
            names.add(workspaceName);
        }
        StringTokenizer st = new StringTokenizer(list, SEP);
        while (st.hasMoreTokens() && names.size() < MAX_WORKSPACES) {
            String name = st.nextToken();
            if (!names.contains(name) && !EvriRex.DEFAULTS.equals(name)) {
                names.add(name);
            }
        }
        return new StringBuilder(String.join(SEP, names));
    }

    /**
     * With saveAs, asks for the name of the workspace to save under and makes it current.
     *
     * @param saveAs true to save under a new name
     * @param rupsList the recently used workspaces, updated with the new name
     * @param save true when saving is forced
     * @return true when the workspace must be saved without asking
     * @throws CancelledException the user gave no name
     */
    public boolean saveAs(boolean saveAs, StringBuilder rupsList, boolean save) throws CancelledException {
        if (!saveAs) {
            return save;
        }
        String name = workspaceName;
        while (true) {
            name = (String) JOptionPane.showInputDialog(main, "Workspace name:", "Save Workspace As",
                    JOptionPane.QUESTION_MESSAGE, null, null, name);
            if (name == null) {
                throw new CancelledException();
            }
            name = name.trim();
            if (!name.matches("[\\w\\- ]+") || EvriRex.DEFAULTS.equals(name)) {
                JOptionPane.showMessageDialog(main, "Use letters, digits, spaces, '-' and '_' only",
                        "Invalid Entry", JOptionPane.WARNING_MESSAGE);
                continue;
            }
            if (!name.equals(workspaceName) && new File(main.getPropsFile(name)).exists()
                    && JOptionPane.showConfirmDialog(main, "Workspace '" + name + "' exists. Replace it?",
                            "Save Workspace As", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                continue;
            }
            break;
        }
        workspaceName = name;
        StringBuilder recent = recentWorkspaces(rupsList.toString());
        rupsList.setLength(0);
        rupsList.append(recent);
        commonProps.setProperty(WORKSPACE, workspaceName);
        commonProps.setProperty(WORKSPACES, rupsList.toString());
        try (OutputStream out = FileUtils.getLocalOutputStream(FileUtils.getDataFolder() + EvriRex.COMMON_PROPERTIES)) {
            commonProps.store(out, EvriRex.PROPS_HEADER);
        } catch (Exception e) {
            GeneralUtils.LOGGER.log(Level.SEVERE, "Failed whilst saving Properties", e);
        }
        return true;
    }

    /**
     * @return the saved workspaces, recently used first
     */
    private List<String> savedWorkspaces() {
        List<String> names = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(recentWorkspaces(commonProps.getProperty(WORKSPACES, "")).toString(), SEP);
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            if (new File(main.getPropsFile(name)).exists()) {
                names.add(name);
            }
        }
        File[] files = new File(FileUtils.getDataFolder()).listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(PROPS_SUFFIX)) {
                    String name = fileName.substring(0, fileName.length() - PROPS_SUFFIX.length());
                    if (!names.contains(name) && !EvriRex.DEFAULTS.equals(name)) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }

    // ---------------------------------------------------------------------------------------------
    // menus

    /**
     * Adds the items that come before Save: Open Workspace.
     */
    public void addFileMenuItems1(JMenu aFileMenu) {
        fileMenu = aFileMenu;
        JMenuItem open = new JMenuItem("Open Workspace...");
        open.setMnemonic(KeyEvent.VK_O);
        open.setToolTipText("Open a saved workspace");
        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                List<String> names = savedWorkspaces();
                if (names.isEmpty()) {
                    JOptionPane.showMessageDialog(main, "There are no saved workspaces", "Open Workspace",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                String name = (String) JOptionPane.showInputDialog(main, "Workspace:", "Open Workspace",
                        JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.get(0));
                if (name != null) {
                    changeWorkspace(name);
                }
            }
        });
        fileMenu.add(open);
    }

    /**
     * Offers to save the changes of the current workspace, then opens another.
     */
    private void changeWorkspace(String name) {
        main.saveWorkspace(false, false);
        main.openWorkspace(name, true, false);
    }

    /**
     * Adds the items that come after Save: Save As.
     */
    public void addFileMenuItems2() {
        JMenuItem saveAs = new JMenuItem("Save As...");
        saveAs.setMnemonic(KeyEvent.VK_A);
        saveAs.setToolTipText("Save the workspace under a new name");
        saveAs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                main.saveWorkspace(true, true);
            }
        });
        fileMenu.add(saveAs);
    }

    /**
     * Adds the items that come after Reset All: Edit Defaults, the workspace that Reset uses.
     */
    public void addFileMenuItems3() {
        JMenuItem defaults = new JMenuItem("Edit Defaults");
        defaults.setMnemonic(KeyEvent.VK_D);
        defaults.setToolTipText("Change the settings that Reset and Reset All return to");
        defaults.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // the first time, the defaults start from the built-in settings, not a missing file
                try {
                    new File(main.getPropsFile(EvriRex.DEFAULTS)).createNewFile();
                } catch (IOException e) {
                    GeneralUtils.LOGGER.log(Level.INFO, "Could not create the default settings", e);
                }
                changeWorkspace(EvriRex.DEFAULTS);
            }
        });
        fileMenu.add(defaults);
    }

    /**
     * Adds the items that come before Check for Updates: Debug Logging.
     */
    public void addOptionsMenuItems(JMenu optionsMenu) {
        final JCheckBoxMenuItem logging = new JCheckBoxMenuItem("Debug Logging");
        logging.setMnemonic(KeyEvent.VK_D);
        logging.setToolTipText("Log everything the Tool does, for support");
        logging.setState(GeneralUtils.LOGGING_ON.equals(GeneralUtils.getLoggingLevel()));
        logging.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                GeneralUtils.setLoggingLevel(logging.getState() ? GeneralUtils.LOGGING_ON : GeneralUtils.LOGGING_OFF);
            }
        });
        optionsMenu.add(logging);
    }

    /**
     * Adds the items that come after Help: the reference pages of the problems.
     */
    public void addHelpMenuItems(JMenu helpMenu) {
        JMenuItem reference = new JMenuItem("Reference");
        reference.setMnemonic(KeyEvent.VK_R);
        reference.setToolTipText("The reference pages of every problem");
        reference.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    GeneralUtils.launchBrowser(new File(FileUtils.getInstallationFolder() + REFERENCE_FILE)
                            .toURI().toURL().toString());
                } catch (Exception e) {
                    GeneralUtils.LOGGER.log(Level.SEVERE, "Failed to display Reference", e);
                    JOptionPane.showMessageDialog(main, "Could not display the reference.", "Help",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        helpMenu.add(reference);
    }

    // ---------------------------------------------------------------------------------------------
    // the rest

    /**
     * @return the proxy settings given by the command line the program started with, else none
     */
    public ProxyDetails getProxyDetails() {
        if (proxyDetails == null) {
            return new ProxyDetails(false, null, "", null, "", "");
        }
        return proxyDetails;
    }

    /**
     * Adds the cookies that came with a browser extension request.
     */
    public void addCookies(CommandLineParser cl, List<String> cookies) {
        if (cookies != null) {
            for (String cookie : cookies) {
                cl.addCookie(cookie);
            }
        }
    }

    /**
     * @return the address of the update check: the UpdateSite system property, else the UpdateSite
     *         key of common.props, else the vendor's
     */
    public String getUpdateSite() {
        String site = System.getProperty(UPDATE_SITE);
        if (site == null || site.trim().length() == 0) {
            site = commonProps.getProperty(UPDATE_SITE);
        }
        if (site == null || site.trim().length() == 0) {
            site = DEFAULT_UPDATE_SITE;
        }
        return site.trim();
    }

    /**
     * @return the HTML of the message that a newer version is available
     */
    public String getDownloadMessage() {
        return "<html>A newer version of " + getTitle() + " is available.<br/>Please <a href=\""
                + DOWNLOAD_PAGE + "\">download</a> it.</html>";
    }

    /**
     * On the first run, tells where settings and results are kept, and what the edition does.
     */
    public void showReminders() {
        if (!firstRun || !isInteractive()) {
            return;
        }
        firstRun = false;
        String message = "<html>Settings are saved in workspaces (File menu) in " + FileUtils.getDataFolder()
                + ".<br/>Results are saved in " + FileUtils.getDocumentsFolder(false) + "."
                + (isFree() ? "<br/>This edition validates one page at a time." : "") + "</html>";
        JOptionPane.showMessageDialog(main, message, getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Called for a browser extension that passed GeneralUtils' own version checks. Every
     * extension that passes them works with this version of the tool.
     *
     * @return true when the tool may run for the extension
     */
    public boolean checkToolVersion(String[] args, Frame frame) {
        return true;
    }
}
