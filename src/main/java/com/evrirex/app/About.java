package com.evrirex.app;

import com.evrirex.options.Option;
import com.evrirex.utils.GeneralUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The About box: logo, title, version, edition, Java version and, where there is one, the User ID.
 * Only one is open at a time.
 */
public class About extends JDialog {

    private static final long serialVersionUID = 1L;

    private static About instance;

    private About(Frame owner, Option option, Image icon, String title, String userid) {
        super(owner, "About " + title, false);
        JPanel panel = InfoPanelFactory.getVersionPanel(option, icon, null);
        panel.add(new JLabel(option.isFree() ? "Free edition" : "Full edition", SwingConstants.CENTER), constraints());
        panel.add(new JLabel("Java " + GeneralUtils.getJavaVersion(), SwingConstants.CENTER), constraints());
        if (userid != null && userid.length() > 0) {
            panel.add(new JLabel("User ID: " + userid, SwingConstants.CENTER), constraints());
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        panel.add(ok, constraints());
        getContentPane().add(panel, BorderLayout.CENTER);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    private static GridBagConstraints constraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(2, 5, 2, 5);
        return c;
    }

    /**
     * Show the About box, or bring the open one to the front.
     *
     * @param owner  the main window
     * @param option the edition
     * @param icon   the logo
     * @param title  the program's title
     * @param userid the User ID (empty for none)
     * @return the About box
     */
    public static synchronized About getInstance(Frame owner, Option option, Image icon, String title, String userid) {
        if (instance == null || !instance.isDisplayable()) {
            instance = new About(owner, option, icon, title, userid);
        }
        instance.setVisible(true);
        instance.toFront();
        return instance;
    }
}
