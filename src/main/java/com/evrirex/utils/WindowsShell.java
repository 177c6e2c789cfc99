package com.evrirex.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Runs an operating system command, such as the one that opens the report in a browser.
 */
public class WindowsShell {

	private WindowsShell() {
	}

	/**
	 * Starts a command. Like Runtime.exec(String), the command is split into words at white space.
	 *
	 * @param command The command and its arguments
	 * @param waitFor True to wait until the command ends
	 * @param discardOutput True to throw away what the command writes; false to pass it on to this
	 * program's own output
	 * @param checkExit True to fail when the command, waited for, ends with a non-zero status
	 * @throws IOException If the command cannot be started, the wait is interrupted, or (with
	 * checkExit) the command fails
	 */
	public static void runCommand(String command, boolean waitFor, boolean discardOutput, boolean checkExit)
			throws IOException {
		List<String> words = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(command);

		while (st.hasMoreTokens()) {
			words.add(st.nextToken());
		}

		if (words.isEmpty()) {
			throw new IOException("Empty command");
		}

		ProcessBuilder pb = new ProcessBuilder(words);

		if (discardOutput) {
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		} else {
			pb.inheritIO();
		}

		GeneralUtils.LOGGER.fine("Running: " + command);
		Process process = pb.start();
		process.getOutputStream().close();

		if (waitFor) {
			int status;

			try {
				status = process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while running: " + command, e);
			}

			if (checkExit && status != 0) {
				throw new IOException("Command failed with status " + status + ": " + command);
			}
		}
	}
}
