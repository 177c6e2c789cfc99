package com.evrirex.app;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A small non-modal window showing an information panel while something runs; the caller shows
 * and disposes of it.
 */
public class WaitFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * @param owner     the main window, over which the frame is centred (may be null)
     * @param panel     the panel to show
     * @param title     the frame title
     * @param resizable true if the user may change the width
     * @param width     width to use when wider than the panel needs (0 for none)
     */
    public WaitFrame(Frame owner, JPanel panel, String title, boolean resizable, int width) {
        super(title);
        if (owner != null) {
            setIconImage(owner.getIconImage());
        }
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setContentPane(panel);
        pack();
        setMinimumSize(getSize());
        if (width > getWidth()) {
            setSize(width, getHeight());
        }
        setResizable(resizable);
        setLocationRelativeTo(owner != null && owner.isVisible() ? owner : null);
    }
}
