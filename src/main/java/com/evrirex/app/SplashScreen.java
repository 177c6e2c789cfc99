package com.evrirex.app;

import com.evrirex.utils.GeneralUtils;

import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A window without decorations showing a panel: at start for a few seconds (timed), or until
 * disposed of, while a validation is being cancelled.
 */
public class SplashScreen extends JWindow implements Runnable {

    private static final long serialVersionUID = 1L;
    private static final long SHOW_MILLIS = 3000;

    private final boolean timed;

    /**
     * @param owner the main window
     * @param panel the panel to show
     * @param timed true to close by itself after a few seconds once run
     * @param dims  stored width, height, x and y of the main window to centre on, or null to
     *              centre on the main window or the screen
     */
    public SplashScreen(Frame owner, JPanel panel, boolean timed, int[] dims) {
        super(owner);
        this.timed = timed;
        setAlwaysOnTop(true);
        setContentPane(panel);
        pack();
        if (dims != null) {
            setLocation(dims[2] + (dims[0] - getWidth()) / 2, dims[3] + (dims[1] - getHeight()) / 2);
        } else {
            setLocationRelativeTo(owner != null && owner.isVisible() ? owner : null);
        }
    }

    /**
     * Show the window; a timed one closes itself after a few seconds.
     */
    public void run() {
        try {
            // shown on the event thread once it has built the main window, then kept for a while
            SwingUtilities.invokeAndWait(() -> {
                setVisible(true);
                toFront();
            });
            if (timed) {
                Thread.sleep(SHOW_MILLIS);
                SwingUtilities.invokeLater(this::dispose);
            }
        } catch (InterruptedException | InvocationTargetException e) {
            GeneralUtils.LOGGER.fine("Splash screen interrupted");
            SwingUtilities.invokeLater(this::dispose);
        }
    }
}
