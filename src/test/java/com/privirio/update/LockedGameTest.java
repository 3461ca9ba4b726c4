/* Runs LockedGame as the program is run, in a child JVM on this JVM's class path: the jobs of ../shared/JOBS.md. */
package com.privirio.update;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.channels.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs LockedGame as a separate JVM process through start and run, then checks its merged output
 * and exit status. Each test passes a lock file in its own temporary directory, an entry class and
 * sometimes a diagnostic flag. The without helper trims the class path so that a class or library
 * cannot be found. underTheDisplay must see the ready line and end the game before a second run,
 * because the second run needs the lock.
 */
class LockedGameTest {
	/**
	 * The test expects the child to print "[UPDATER_READY] " followed by TOKEN once the game is
	 * ready.
	 */
	static final String CP = System.getProperty("java.class.path"), TOKEN = "0123456789abcdef0123456789abcdef";
	static final String DESKTOP = "com.beatdz.langlalau.DesktopLauncher", X6 = "com.beatdz.x6.X6Launcher";
	@TempDir Path dir;

	/** Starts LockedGame with the ready token set; it is killed after 60 seconds at most. */
	static Process start(String classPath, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath, "-Dprivirio.update.readyToken=" + TOKEN, LockedGame.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Killing the child also closes its output, so readAllBytes in run cannot block past this
		// limit.
		CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(process::destroyForcibly);
		return process;
	}
	/** Its output, then "exit " and its exit status. */
	static String run(String classPath, String... args) throws Exception {
		Process process = start(classPath, args);
		// All output is read before waitFor, so a child that fills the pipe cannot stall both
		// processes.
		return new String(process.getInputStream().readAllBytes()) + "exit " + process.waitFor();
	}
	/**
	 * Splits on ":", so this assumes a Unix path separator: "a/test-classes:b.jar" minus
	 * "test-classes" gives "b.jar".
	 */
	static String without(String part) { return Arrays.stream(CP.split(":")).filter(e -> !e.contains(part)).collect(Collectors.joining(":")); }
	String lock() { return dir.resolve("lock").toString(); }

	@Test void refusals() throws Exception {
		Files.createSymbolicLink(dir.resolve("link"), Files.createDirectory(dir.resolve("real")));
		// Each row holds the expected message, then the arguments; the first row passes only a
		// lock path.
		String[][] cases = {{"lock path and fixed main class required", lock()}, {"Unknown diagnostic", lock(), DESKTOP, "--fast"},
			{"Unknown entry point", lock(), "com.beatdz.x6.Other"}, {"Symlink lock path", dir + "/link/lock", DESKTOP, "--verify-client"}};
		for (String[] c : cases) { String out = run(CP, Arrays.copyOfRange(c, 1, c.length)); assertTrue(out.contains(c[0]) && out.endsWith("exit 1"), out); }
	}

	@Test void secondGameRefusedWhileLockIsHeld() throws Exception {
		// This JVM holds an exclusive lock on byte 0 of the lock file, which the child must find
		// taken.
		try (FileChannel channel = FileChannel.open(Path.of(lock()), StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock held = channel.lock(0, 1, false)) {
			String out = run(CP, lock(), DESKTOP, "--verify-client");
			assertTrue(out.contains("Another game/update is running") && out.endsWith("exit 1"), out);
		}
		// Closing the try block released the lock, so the same command now passes.
		assertTrue(run(CP, lock(), DESKTOP, "--verify-client").endsWith("PASS " + DESKTOP + "\nexit 0"));
	}

	@Test void verifyClient() throws Exception {
		for (String entry : List.of(DESKTOP, X6, "com.beatdz.x6.VpsLauncher")) assertEquals("[UPDATER_CLIENT_CHECK] PASS " + entry + "\nexit 0", run(CP, lock(), entry, "--verify-client"));
		String out = run(without("test-classes"), lock(), X6, "--verify-client");
		assertTrue(out.contains("ClassNotFoundException") && !out.contains("PASS"), out);
	}

	@Test void gameFailureExits42() throws Exception {
		// Dropping the gdx-platform entries makes the game fail, and the run must then end with
		// status 42.
		assertTrue(run(without("gdx-platform"), lock(), DESKTOP).endsWith("exit 42"));
	}

	@Test @EnabledIfSystemProperty(named = "os.arch", matches = "amd64") void underTheDisplay() throws Exception {
		Process game = start(CP, lock(), DESKTOP);
		try (BufferedReader out = new BufferedReader(new InputStreamReader(game.getInputStream()))) {
			String line;
			// A null line means the output ended without the ready line, and the assertion below
			// fails.
			while ((line = out.readLine()) != null && !line.equals("[UPDATER_READY] " + TOKEN)) { }
			assertNotNull(line);
		} finally { game.destroy(); game.waitFor(); }
		String out = run(CP, lock(), X6, "--probe-gl");
		// The regex needs "--probe-gl", a space and a digit of the GL version, and no ready line.
		assertTrue(out.matches("(?s).*--probe-gl \\d.*exit 0") && !out.contains("[UPDATER_READY]"), out);
	}
}
