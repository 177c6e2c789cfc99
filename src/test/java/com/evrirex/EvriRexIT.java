/*
 * Runs end-to-end checks of the desktop program. Each test starts a loopback HTTP server that
 * serves pages and acts as the update site. run then launches a fresh JVM holding the installed
 * jar and Driver, with a private home folder and a shell script standing in as the browser. Driver
 * starts the program, works its Swing window through the event thread, and prints each dialog as a
 * line starting with "> ". run filters those lines out of the combined log. Tests compare them
 * with the browser script's log, the server's request list and the files written under the private
 * home.
 */
package com.evrirex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.app.SplashScreen;
import com.evrirex.app.WaitFrame;
import com.evrirex.options.Editions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop program, started in its own JVM in the installation folder (needs a display, e.g.
 * xvfb-run) with a private home, and used through its window by Driver, which runs in that JVM
 * and prints what the dialogs say. The browser is a script that logs the addresses it is given.
 */
class EvriRexIT {

    /**
     * Page served and written by the tests. Its single link to /slowlink sends the link check to
     * the blocking handler; other contexts replace that link so their pages point at themselves.
     */
    private static final String PAGE = "<!DOCTYPE html>\n<html lang=\"en\"><head><title>Test</title></head>\n"
            + "<body><h1>Test</h1><p>Some text <a href=\"/slowlink\">here</a>.</p></body></html>\n";

    /**
     * Per-test folder holding the private home, the browser script, its log and each scenario's
     * output log.
     */
    @TempDir
    Path tmp;

    /**
     * Created in startServer and stopped in tearDown, so each test gets its own server and port.
     */
    private HttpServer server;
    private String site;
    /**
     * Stays at one while a test runs, so every /slowlink request hangs for up to 60 seconds;
     * tearDown counts it down so those handlers return.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written from server executor threads and read by tests and by /started, hence a
     * copy-on-write list. It holds "slowlink" markers and each Authorization header /auth.html
     * received, as "null" when the header was absent.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Query string of the last request to /same; the help test takes from it the version the
     * program reports about itself.
     */
    private final AtomicReference<String> askedVersion = new AtomicReference<>();
    /**
     * Every program JVM launched by run, killed in tearDown in case an assertion left one running.
     */
    private final List<Process> processes = new ArrayList<>();

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps a handler blocked on the latch from stalling the others, so /started
        // can still be answered while /slowlink waits.
        server.setExecutor(Executors.newCachedThreadPool());
        // This page links to itself, so the link check finds a quick target that exists.
        server.createContext("/page.html", exchange -> send(exchange, 200, PAGE.replace("/slowlink", "/page.html")));
        server.createContext("/slow.html", exchange -> send(exchange, 200, PAGE));
        // Records the call, then blocks until release or for 60 seconds, keeping a validation of
        // slow.html inside its link check until it is cancelled.
        server.createContext("/slowlink", exchange -> {
            requests.add("slowlink");
            try {
                release.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor thread can see it; the empty reply
                // is still sent.
                Thread.currentThread().interrupt();
            }
            send(exchange, 200, "");
        });
        // Answers "1" once /slowlink has been hit. Driver polls this so that Cancel is pressed
        // only while the link check is waiting.
        server.createContext("/started", exchange -> send(exchange, 200, requests.contains("slowlink") ? "1" : "0"));
        // Accepts only the one fixed Basic credential. Any other header, or none, gets a 401 with
        // a Basic challenge for realm "Test", which the program is expected to turn into a
        // credentials dialog.
        server.createContext("/auth.html", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(String.valueOf(authorization));
            if (("Basic " + Base64.getEncoder().encodeToString("joe:secret".getBytes(StandardCharsets.UTF_8)))
                    .equals(authorization)) {
                send(exchange, 200, PAGE.replace("/slowlink", "/auth.html"));
            } else {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Test\"");
                send(exchange, 401, "");
            }
        });
        // the update site: no newer version, or a newer one
        server.createContext("/same", exchange -> {
            // The query looks like "version=...&java=...", the shape the help test's regular
            // expression takes apart; the empty body then means no newer version.
            askedVersion.set(exchange.getRequestURI().getQuery());
            send(exchange, 200, "");
        });
        // Answers with a version string that the help test expects the program to report as newer.
        server.createContext("/newer", exchange -> send(exchange, 200, "99.0.0"));
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void tearDown() {
        // Counts the latch down first so handlers still blocked in /slowlink return before the
        // server stops.
        release.countDown();
        processes.forEach(Process::destroyForcibly);
        server.stop(0);
    }

    @Test
    void validatesFileAndPageFromTheMainTab() throws Exception {
        Path page = Files.writeString(tmp.resolve("page.html"), PAGE.replace("/slowlink", "page.html"));
        Path missing = tmp.resolve("missing.html");
        // The empty string makes the first Validate run with no address at all.
        String output = run("validate", "Updates=false\nSplashScreen=false\n", "", missing.toString(), page.toString(),
                site + "/page.html");

        assertTrue(output.contains("Invalid Entry: Starting web page is missing"), output);
        assertTrue(output.contains("Invalid Entry: Starting web page: File: '" + missing + "' doesn't exist"), output);
        List<String> opened = browser();
        assertEquals(3, opened.size(), opened.toString());
        assertTrue(output.contains("report of " + page + "\nreport of " + site + "/page.html\n"), output);
        // The second and third browser lines must be equal, because the reopened report is the one
        // from the web page run.
        assertEquals(opened.get(1), opened.get(2), "Last Results opens the last report again");
    }

    @Test
    void cancelStopsASlowRunAndKeepsItsReport() throws Exception {
        // slow.html links to the blocking /slowlink, and /started is the address Driver polls to
        // know that link is being checked.
        String output = run("cancel", "Updates=false\nSplashScreen=false\n", site + "/slow.html", site + "/started");

        assertTrue(output.contains("stopped in time: true"), output);
        // Only the report of the cancelled run reaches the browser.
        assertEquals(1, browser().size());
        // The summary report is written into the private home's Documents folder, and it must
        // record the cancellation.
        Path summary = tmp.resolve("home/Documents/totalvalidatortool/EvriRex.html");
        assertTrue(Files.readString(summary).contains("cancelled"));
    }

    @Test
    void settingsAreSavedShownAfterRestartAndReset() throws Exception {
        Path data = tmp.resolve("home/.totalvalidatortool");
        run("save", "Updates=false\nSplashScreen=false\n");
        // The saved workspace file and common.props must hold the entries the first run chose, and
        // the SSL fix must leave its marker file.
        assertTrue(Files.readString(data.resolve("workspace.tv.props")).contains("WAI=2"));
        assertTrue(Files.readString(data.resolve("common.props")).contains("SplashScreen=true"));
        assertTrue(Files.exists(data.resolve("use_ssl_fix")));

        // Passing null keeps the common.props the save run wrote, where SplashScreen=true, so the
        // splash must appear on this start.
        String output = run("reset", null);
        // Expected order of events: splash shown, saved settings and window bounds restored, the
        // reset confirmation answered Yes, defaults shown, then the save prompt on Exit answered
        // No.
        assertEquals("splash shown\n"
                + "saved: WCAG v1 A spell=true ssl=true splash=true "
                + "java.awt.Rectangle[x=40,y=30,width=700,height=500]\n"
                + "Reset to defaults: This will reset all your settings to the defaults. Are you sure?\n"
                + "reset: WCAG 2.0 AA spell=false ssl=true splash=true\n"
                + "Save changes: Do you wish to save your changes first?\n", output);
        // Answering No to the save prompt must leave the file from the first run, so the defaults
        // are never written.
        assertTrue(Files.readString(data.resolve("workspace.tv.props")).contains("WAI=2"), "not saved on No");
    }

    @Test
    void helpAboutAndUpdateChecks() throws Exception {
        String output = run("help", "Updates=true\nSplashScreen=false\nUpdateSite=" + site + "/newer\n",
                site + "/same", site + "/newer", "http://127.0.0.1:" + freePort() + "/");

        // Takes the version value from the query /same received; for example "version=1.2&java=17"
        // gives "1.2".
        String version = askedVersion.get().replaceAll("version=([^&]*)&java=.*", "$1");
        assertTrue(output.startsWith("Updates Check: <html>"), "the check at start finds the newer version: " + output);
        assertTrue(output.contains("About EvriRex: EvriRex Version " + version + " Free edition"), output);
        assertTrue(output.contains("Updates Check: No updates available\nUpdates Check: <html>"), output);
        assertTrue(output.contains("A newer version of EvriRex is available."), output);
        assertTrue(output.contains("Updates Check: Could not connect to update site."), output);
        List<String> opened = browser();
        // Two browser lines are expected: the help page, then the change log.
        assertEquals(2, opened.size(), opened.toString());
        assertTrue(opened.get(0).startsWith("file:") && opened.get(0).endsWith("/help/help.html"), opened.get(0));
        // The help address is a file URL, and the file it names must exist.
        assertTrue(Files.exists(Path.of(URI.create(opened.get(0)))));
        assertTrue(opened.get(1).endsWith("tool_changes.html"), "change log: " + opened.get(1));
    }

    @Test
    void paidEditionRefusesAUserIdThatDoesNotPass() throws Exception {
        // Driver enters a user ID that does not pass, presses OK and then Cancel; run expects exit
        // status 1 for this scenario.
        String output = run("paid", "Updates=false\nSplashScreen=false\n");

        assertEquals("User ID: Please enter your User ID to continue\n"
                + "User ID: Please enter a valid User ID to continue\n", output);
    }

    @Test
    void basicAuthenticationAsksForCredentials() throws Exception {
        // The first Validate is cancelled at the credentials dialog. The second supplies a user
        // name and password through the dialog.
        String output = run("auth", "Updates=false\nSplashScreen=false\n", site + "/auth.html");

        assertTrue(output.contains("Authentication: " + site + "/auth.html asks for a user name and password "
                + "Realm: Test"), output);
        assertTrue(output.contains("Validation Error: Error retrieving page: " + site + "/auth.html : 401"),
                "Cancel gives up: " + output);
        // Every Authorization header /auth.html saw is kept in requests, so this shows the retry
        // sent the credential the handler accepts.
        assertTrue(requests.contains("Basic am9lOnNlY3JldA=="), requests.toString());
        // The first browser line is a file URL to the report, which must name the protected page.
        assertTrue(report(browser().get(0)).contains(site + "/auth.html"));
    }

    @Test
    void listenModeStartsOnceTheUpdateCheckAtStartIsAnswered() throws Exception {
        int port = freePort();
        Path data = Files.createDirectories(tmp.resolve("home/.totalvalidatortool"));
        Files.writeString(data.resolve("workspace.tv.props"), "Port=" + port + "\n");
        String output = run("listen", "Updates=true\nSplashScreen=false\nUpdateSite=" + site + "/newer\n",
                String.valueOf(port));

        // The update dialog must come before "listening", so listen mode only starts after the
        // dialog at start is answered.
        assertTrue(output.startsWith("Updates Check: <html>"), output);
        assertTrue(output.endsWith("listening\n"), output);
    }

    @Test
    void browseOpensTheFileDialogForABareFileName() throws Exception {
        // A bare file name in the address field must make Browse open the file dialog.
        assertEquals("file dialog: Select a web page\n", run("browse", "Updates=false\nSplashScreen=false\n"));
    }

    /**
     * Runs the program with a scenario of Driver in its own JVM, to its end.
     *
     * @param commonProps the content of common.props to start with, null to keep the last run's
     * @return what the driver printed
     */
    private String run(String scenario, String commonProps, String... args) throws Exception {
        // The install.dir system property must name the installation folder, which holds
        // evrirex.jar and is used as the working directory.
        Path installDir = Path.of(System.getProperty("install.dir")).toAbsolutePath();
        assertTrue(Files.isDirectory(installDir), "no installation folder: " + installDir);
        Path data = Files.createDirectories(tmp.resolve("home/.totalvalidatortool"));
        Files.createDirectories(tmp.resolve("home/Documents"));
        if (commonProps != null) {
            Files.writeString(data.resolve("common.props"), commonProps);
        }
        Path script = tmp.resolve("browser.sh");
        // The script appends its first argument to browser.log; the BROWSER variable below points
        // the program at it.
        Files.writeString(script, "#!/bin/sh\necho \"$1\" >> '" + tmp.resolve("browser.log") + "'\n");
        script.toFile().setExecutable(true);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // user.home moves all settings and reports under tmp. The class path joins the installed
        // jar with the folder or jar Driver was loaded from, so Driver.main runs in place of the
        // program's own main.
        List<String> command = new ArrayList<>(List.of(java, "-Duser.home=" + tmp.resolve("home"),
                "-Dbrowser.log=" + tmp.resolve("browser.log"), "-cp",
                installDir.resolve("evrirex.jar") + File.pathSeparator
                        + Path.of(Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                Driver.class.getName(), scenario));
        command.addAll(List.of(args));
        Path log = tmp.resolve(scenario + ".txt");
        // The program and the driver share one log file, with standard error merged into standard
        // output.
        ProcessBuilder builder = new ProcessBuilder(command).directory(installDir.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile());
        builder.environment().put("BROWSER", script.toString());
        Process process = builder.start();
        processes.add(process);
        // Waits up to 180 seconds and then kills the process either way. The second waitFor makes
        // exitValue readable even after a forced end.
        boolean ended = process.waitFor(180, TimeUnit.SECONDS);
        process.destroyForcibly().waitFor();
        String all = Files.readString(log);
        assertTrue(ended, "still running: " + all);
        // the paid edition ends without a User ID
        assertEquals(scenario.equals("paid") ? 1 : 0, process.exitValue(), all);
        // only the driver's lines; the program logs to the same file
        return all.lines().filter(line -> line.startsWith("> ")).map(line -> line.substring(2) + "\n")
                .collect(Collectors.joining());
    }

    /**
     * Addresses the browser script received so far, one per line; an empty list if it was never
     * called.
     */
    private List<String> browser() throws IOException {
        Path log = tmp.resolve("browser.log");
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    /**
     * Reads a report named by a file: URL into a string.
     */
    private static String report(String fileUrl) throws IOException {
        return Files.readString(Path.of(URI.create(fileUrl)));
    }

    /**
     * Closes the socket before returning, so the port is free but unbound, and nothing listens on
     * it until someone binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * A length of -1 tells the HTTP server there is no body; otherwise the exact byte count is
     * sent before the body is written.
     */
    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts the program as its jar does and uses its window as a user would, in the program's
     * JVM; prints "> title: message" for each dialog it answers. Any failure exits with 1.
     */
    public static class Driver {

        /**
         * The program's main window, found once it is enabled; the button, menu and field lookups
         * all search below it.
         */
        private static EvriRex main;
        /**
         * Same file the browser script appends to, passed in through -Dbrowser.log.
         */
        private static Path browserLog;

        public static void main(String[] args) {
            try {
                browserLog = Path.of(System.getProperty("browser.log"));
                if (args[0].equals("paid")) {
                    // The edition is switched before the program's main runs, so it starts as the
                    // paid edition and asks for a User ID first.
                    Editions.usePaid();
                    EvriRex.main(new String[0]);
                    JOptionPane pane = dialog();
                    onEdt(() -> {
                        // The User ID dialog's only text field receives the ID, set on the event
                        // thread.
                        find(pane, JTextField.class, f -> true).setText("not-a-user-id");
                        return null;
                    });
                    // OK with a failing ID brings a second dialog; Cancel there is expected to end
                    // the program, and exitByProgram fails if it does not.
                    answer("OK");
                    answer("Cancel");
                    exitByProgram();
                }
                // Only the listen scenario passes -listen; every other scenario starts the program
                // with no arguments.
                EvriRex.main(args[0].equals("listen") ? new String[] {"-listen"} : new String[0]);
                if (args[0].equals("reset")) {
                    // In the reset scenario the splash must be seen before the main window is
                    // awaited.
                    await(() -> window(w -> w instanceof SplashScreen) != null);
                    print("splash shown");
                }
                // The main window counts as ready only when it is showing and enabled.
                main = await(() -> (EvriRex) window(w -> w instanceof EvriRex && w.isEnabled()));
                scenario(args);
                // Ends the whole JVM, the program included, because both run in it; run expects 0
                // here.
                System.exit(0);
            } catch (Throwable t) {
                t.printStackTrace();
                System.exit(1);
            }
        }

        private static void scenario(String[] args) throws Exception {
            switch (args[0]) {
            case "validate":
                for (int i = 1; i < args.length; i++) {
                    setUrl(args[i]);
                    click(button("Validate"));
                    if (i < 3) {
                        answer("OK");
                    } else {
                        // the next run writes over the report
                        String report = waitForBrowser(i - 2);
                        // Read before the next run, since each run writes over the report; printed
                        // only when the report names the address just validated.
                        if (Files.readString(Path.of(URI.create(report))).contains(args[i])) {
                            print("report of " + args[i]);
                        }
                    }
                }
                // Last Results must add a third browser line.
                click(button("Last Results"));
                waitForBrowser(3);
                break;
            case "cancel":
                setUrl(args[1]);
                click(button("Validate"));
                WaitFrame progress = await(() -> (WaitFrame) window(w -> w instanceof WaitFrame));
                // Cancel is pressed only after the server reports that /slowlink is being fetched,
                // so the run is cancelled inside its link check.
                await(() -> read(args[2]).equals("1"));
                // Time from the Cancel click to the report reaching the browser; it must be under
                // 10 seconds.
                long cancelled = System.currentTimeMillis();
                click(find(progress, JButton.class, b -> b.getText().equals("Cancel")));
                waitForBrowser(1);
                // well before the link check's 20 second time-out
                print("stopped in time: " + (System.currentTimeMillis() - cancelled < 10000));
                break;
            case "save":
                // The standards combo is found by the item it starts with; selection and bounds
                // are set on the event thread.
                onEdt(() -> {
                    combo("WCAG 2.0 AA").setSelectedItem("WCAG v1 A");
                    main.setBounds(40, 30, 700, 500);
                    return null;
                });
                click(find(main, JCheckBox.class, c -> c.getText().equals("Spell check")));
                // Toggles both menu items and then answers the one dialog that follows with OK.
                click(menuItem("Splashscreen"));
                click(menuItem("SSL Bug Fix"));
                answer("OK");
                click(button("Save"));
                click(button("Exit"));
                // Exit must end the JVM, or exitByProgram fails after 30 seconds.
                exitByProgram();
                break;
            case "reset":
                // Settings and window bounds as restored on this second start.
                print("saved: " + state() + onEdt(() -> " " + main.getBounds()));
                click(button("Reset All"));
                answer("Yes");
                print("reset: " + state());
                click(button("Exit"));
                answer("No");
                exitByProgram();
                break;
            case "help":
                // The first dialog is the newer-version result of the update check at start.
                answer("OK");
                click(menuItem("Help"));
                waitForBrowser(1);
                click(menuItem("Change log"));
                waitForBrowser(2);
                click(menuItem("About"));
                // About is found by its title, not as an option pane, so its text is read from the
                // content pane.
                JDialog about = await(() -> (JDialog) window(w -> w instanceof JDialog
                        && ((JDialog) w).getTitle().startsWith("About")));
                print(about.getTitle() + ": " + text(about.getContentPane()));
                click(find(about, JButton.class, b -> b.getText().equals("OK")));
                // Each address in turn becomes the UpdateSite property before a manual check. idle
                // comes first so the previous check has finished.
                for (int i = 1; i < args.length; i++) {
                    idle();
                    System.setProperty("UpdateSite", args[i]);
                    click(menuItem("Check for Updates"));
                    answer("OK");
                }
                break;
            case "auth":
                setUrl(args[1]);
                click(button("Validate"));
                // First run: Cancel the credentials dialog, then OK on the resulting 401 error.
                answer("Cancel");
                answer("OK");
                // as a user's click, only once the first run has ended and enabled the window
                idle();
                click(button("Validate"));
                JOptionPane pane = dialog();
                onEdt(() -> {
                    // The user field is the text field that is not a password field, since
                    // JPasswordField extends JTextField.
                    find(pane, JTextField.class, f -> !(f instanceof JPasswordField)).setText("joe");
                    find(pane, JPasswordField.class, f -> true).setText("secret");
                    return null;
                });
                answer("OK");
                waitForBrowser(1);
                break;
            case "listen":
                // Answers the update dialog from start, then polls until a socket connects to the
                // configured port.
                answer("OK");
                await(() -> {
                    try (Socket s = new Socket("127.0.0.1", Integer.parseInt(args[1]))) {
                        return true;
                    } catch (IOException e) {
                        return false;
                    }
                });
                print("listening");
                WaitFrame listening = await(() -> (WaitFrame) window(w -> w instanceof WaitFrame));
                // Presses the listening frame's first button to end listen mode.
                click(find(listening, JButton.class, b -> true));
                break;
            case "browse":
                // A bare name with no path, after which Browse must open a file dialog; the dialog
                // is then hidden.
                setUrl("page.html");
                click(button("Browse"));
                FileDialog files = await(() -> (FileDialog) window(w -> w instanceof FileDialog));
                print("file dialog: " + onEdt(files::getTitle));
                onEdt(() -> {
                    files.setVisible(false);
                    return null;
                });
                break;
            default:
                throw new IllegalArgumentException(args[0]);
            }
            // Every scenario ends with the window enabled and no WaitFrame showing.
            idle();
        }

        /**
         * Built on the event thread in the exact format the reset test compares: standard, spell
         * check, SSL fix and splash states.
         */
        private static String state() throws Exception {
            return onEdt(() -> combo("WCAG 2.0 AA").getSelectedItem() + " spell="
                    + find(main, JCheckBox.class, c -> c.getText().equals("Spell check")).isSelected()
                    + " ssl=" + ((JCheckBoxMenuItem) menuItem("SSL Bug Fix")).getState()
                    + " splash=" + ((JCheckBoxMenuItem) menuItem("Splashscreen")).getState());
        }

        /**
         * The editable combo is the address field; idle first so no run is in progress when the
         * address changes.
         */
        private static void setUrl(String url) throws Exception {
            idle();
            onEdt(() -> {
                find(main, JComboBox.class, JComboBox::isEditable).getEditor().setItem(url);
                return null;
            });
        }

        /**
         * @return the last address given to the browser, once it has been given that many
         */
        private static String waitForBrowser(int lines) throws Exception {
            // Waits until the log has at least that many lines, then returns line number "lines";
            // for example 2 returns the second address.
            await(() -> Files.exists(browserLog) && Files.readAllLines(browserLog).size() >= lines);
            return Files.readAllLines(browserLog).get(lines - 1);
        }

        /**
         * Waits for a dialog of the program, prints its title and message, and presses one of its
         * buttons.
         */
        private static void answer(String button) throws Exception {
            // Only panes not yet answered are found, so a pane already pressed is never answered
            // twice.
            JOptionPane pane = dialog();
            print(onEdt(() -> ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle() + ": "
                    + text(pane.getMessage())));
            click(find(pane, JButton.class, b -> b.getText().equals(button)));
        }

        /**
         * UNINITIALIZED_VALUE means no button has been pressed yet; this skips a pane still
         * showing after its answer.
         */
        private static JOptionPane dialog() throws Exception {
            return await(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        JOptionPane pane = find(w, JOptionPane.class,
                                p -> p.getValue() == JOptionPane.UNINITIALIZED_VALUE);
                        if (pane != null) {
                            return pane;
                        }
                    }
                }
                return null;
            });
        }

        /**
         * Flattens a dialog message to one line. An HTML editor pane has its whitespace collapsed,
         * a label's null text becomes empty, containers join the non-empty texts of their
         * children, and anything else but a String gives "".
         */
        private static String text(Object message) {
            if (message instanceof JEditorPane) {
                return ((JEditorPane) message).getText().replaceAll("\\s+", " ");
            }
            if (message instanceof JLabel) {
                return String.valueOf(((JLabel) message).getText()).replace("null", "");
            }
            if (message instanceof Container) {
                List<String> texts = new ArrayList<>();
                for (Component c : ((Container) message).getComponents()) {
                    String text = text(c);
                    if (text.length() > 0) {
                        texts.add(text);
                    }
                }
                return String.join(" ", texts);
            }
            return message instanceof String ? (String) message : "";
        }

        /**
         * The combo whose items include the given one, wherever it is selected; empty combos are
         * skipped.
         */
        private static JComboBox<?> combo(String item) {
            return find(main, JComboBox.class, c -> ((JComboBox<?>) c).getItemCount() > 0
                    && IntStream.range(0, c.getItemCount()).anyMatch(i -> item.equals(c.getItemAt(i))));
        }

        private static JButton button(String text) {
            return find(main, JButton.class, b -> b.getText().equals(text));
        }

        private static JMenuItem menuItem(String text) {
            // Menus themselves are excluded so that only a clickable item matches the text; find
            // reaches items inside menus through getMenuComponents.
            return find(main.getJMenuBar(), JMenuItem.class, m -> !(m instanceof JMenu) && m.getText().equals(text));
        }

        /**
         * The click is posted with invokeLater, so a modal dialog it opens does not block the
         * driver thread, which goes on to wait for that dialog.
         */
        private static void click(AbstractButton button) throws Exception {
            check(button != null, "no such button");
            await(button::isEnabled);
            EventQueue.invokeLater(button::doClick);
        }

        /**
         * On a time-out this reports whether the main window was enabled and which windows were
         * showing.
         */
        private static void idle() throws Exception {
            try {
                await(() -> main.isEnabled() && window(w -> w instanceof WaitFrame) == null);
            } catch (IllegalStateException e) {
                throw new IllegalStateException("not idle: main window enabled " + onEdt(main::isEnabled) + ", showing "
                        + onEdt(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                                .map(w -> w.getClass().getSimpleName()).collect(Collectors.joining(", "))), e);
            }
        }

        /**
         * The program ends itself; the driver fails when it does not.
         */
        private static void exitByProgram() throws Exception {
            // The program is expected to call System.exit during this sleep; waking from it means
            // it did not.
            Thread.sleep(30000);
            throw new IllegalStateException("the program did not end");
        }

        private static void check(boolean condition, String message) {
            if (!condition) {
                throw new IllegalStateException(message);
            }
        }

        /**
         * First showing window that matches, or null; it reads Swing state, so callers run it on
         * the event thread through await.
         */
        private static Window window(Predicate<Window> which) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && which.test(w)) {
                    return w;
                }
            }
            return null;
        }

        /**
         * The first component of the type below the container (menus included) that matches.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> which) {
            // Depth-first search. A JMenu keeps its items in its popup, not as children, so they
            // are fetched through getMenuComponents.
            Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
            for (Component c : children) {
                if (type.isInstance(c) && which.test((T) c)) {
                    return (T) c;
                }
                if (c instanceof Container) {
                    T found = find((Container) c, type, which);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static String read(String url) throws IOException {
            // Fetches the address and decodes the body as UTF-8; used to poll the server's
            // /started flag.
            try (InputStream in = new URL(url).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        /**
         * Runs the task on the event thread and waits. An exception the task throws is carried
         * back and rethrown on the calling thread.
         */
        private static <T> T onEdt(Callable<T> task) throws Exception {
            AtomicReference<Object> result = new AtomicReference<>();
            EventQueue.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    result.set(e);
                }
            });
            if (result.get() instanceof Exception) {
                throw (Exception) result.get();
            }
            @SuppressWarnings("unchecked")
            T value = (T) result.get();
            return value;
        }

        /**
         * Polls the condition on the event thread until it gives true or an object, for a minute.
         */
        @SuppressWarnings("unchecked")
        private static <T> T await(Callable<?> condition) throws Exception {
            // Polls for up to 60 seconds every 50 ms. Null and false mean keep waiting, and any
            // other value is returned as the result. The time-out throws the IllegalStateException
            // that idle catches.
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                Object value = onEdt(condition);
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return (T) value;
                }
                check(System.currentTimeMillis() < end, "timed out");
                Thread.sleep(50);
            }
        }

        private static void print(String line) {
            // The "> " prefix is how run tells the driver's lines from the program's own log
            // output.
            System.out.println("> " + line);
        }
    }
}
