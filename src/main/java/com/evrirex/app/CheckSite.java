package com.evrirex.app;

import com.evrirex.utils.GeneralUtils;
import com.evrirex.utils.ProxyDetails;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

/**
 * Asks the update site whether there is a newer version of the program.
 */
public class CheckSite {

    private static final int TIMEOUT = 20000;

    private CheckSite() {
    }

    /**
     * @param userAgent the program's user agent
     * @param proxy     the proxy settings, whose credentials the proxy may ask for (may be null)
     * @param parent    the window to centre a credentials dialog on
     * @param prompt    true to ask the user for the proxy's credentials when they are wanted
     * @param site      the full address to ask, with the program's version in its query
     * @return null when the site answers with an error, "" when there is no newer version, else
     *         the newer version
     * @throws IOException the site could not be reached
     */
    public static String checkVersion(String userAgent, ProxyDetails proxy, Component parent, boolean prompt, String site)
            throws IOException {
        if (proxy != null) {
            GeneralUtils.getAuthenticator().addProxyAuthentication(proxy);
        }
        while (true) {
            HttpURLConnection conn = (HttpURLConnection) new URL(site).openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_PROXY_AUTH && prompt
                    && AuthenticationDialog.getAuthDetails(JOptionPane.getFrameForComponent(parent), conn, true, site,
                    Integer.MAX_VALUE) != -1) {
                conn.disconnect();
                continue;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                GeneralUtils.LOGGER.info("Update site answered " + status);
                conn.disconnect();
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        }
    }
}
