package com.evrirex.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A command runs (with its arguments), and one that cannot start or fails is reported, so the
 * browser launch can fall back to another command.
 */
class WindowsShellTest {

	@Test
	void runsOrThrows(@TempDir Path dir) throws IOException {
		assumeFalse(GeneralUtils.isWinNT());
		File made = dir.resolve("made").toFile();

		WindowsShell.runCommand("touch " + made.getPath(), true, true, false);
		assertTrue(made.exists());

		assertThrows(IOException.class, () -> WindowsShell.runCommand(dir.resolve("no-such-command") + " x", false, true, false));
		assertDoesNotThrow(() -> WindowsShell.runCommand("false", true, true, false));
	}
}
