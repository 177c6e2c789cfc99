package com.evrirex.app;

import com.evrirex.utils.GeneralUtils;
import com.evrirex.utils.ProxyDetails;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks the user for the user name and password that a web server or proxy wants, and hands
 * them to the program's authenticator.
 */
public class AuthenticationDialog {

    private static final Pattern REALM = Pattern.compile("realm=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** times the user has been asked since the last reset */
    private static int count = 0;

    private AuthenticationDialog() {
    }

    /**
     * Start counting again, at the start of a validation.
     */
    public static synchronized void resetCount() {
        count = 0;
    }

    /**
     * Ask for the credentials and register them with the authenticator.
     *
     * @param owner    the window to centre the dialog on (may be null)
     * @param conn     the connection that was refused
     * @param proxy    true when the proxy asks, false when the web server asks
     * @param url      the page asked for
     * @param maxTries how many times to ask at most since the last reset
     * @return how many times the user has been asked, or -1 to give up
     */
    public static synchronized int getAuthDetails(Frame owner, HttpURLConnection conn, boolean proxy, String url, int maxTries) {
        if (count >= maxTries) {
            return -1;
        }
        String realm = null;
        String challenge = conn.getHeaderField(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        if (challenge != null) {
            Matcher m = REALM.matcher(challenge);
            if (m.find()) {
                realm = m.group(1);
            }
        }
        final JTextField user = new JTextField(20);
        JPasswordField password = new JPasswordField(20);
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel((proxy ? "The proxy for " : "") + url + " asks for a user name and password"));
        if (realm != null) {
            panel.add(new JLabel("Realm: " + realm));
        }
        panel.add(new JLabel("User name:"));
        panel.add(user);
        panel.add(new JLabel("Password:"));
        panel.add(password);
        JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
            private static final long serialVersionUID = 1L;

            @Override
            public void selectInitialValue() {
                // typing starts in the user name, not on the OK button
                user.requestFocusInWindow();
            }
        };
        try {
            JDialog dialog = pane.createDialog(owner, proxy ? "Proxy Authentication" : "Authentication");
            dialog.setVisible(true);
            dialog.dispose();
        } catch (HeadlessException e) {
            GeneralUtils.LOGGER.log(Level.INFO, "Cannot ask for credentials", e);
            return -1;
        }
        if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
            return -1;
        }
        String pwd = new String(password.getPassword());
        if (proxy) {
            GeneralUtils.getAuthenticator().addProxyAuthentication(new ProxyDetails(false, null, null, user.getText(), pwd, null));
        } else {
            GeneralUtils.getAuthenticator().addServerAuthentication(user.getText(), pwd, url, realm);
        }
        return ++count;
    }
}
