/*
 * Starts one of three allowed game entry points while holding an exclusive lock on a given file,
 * so that a second game or update cannot run at the same time. main checks the arguments and
 * rejects any symlink on the lock path. It then takes a one-byte lock that a shutdown hook
 * releases. With --verify-client it only checks that the client classes load; otherwise it calls
 * the entry point's main and may print a ready marker.
 */
package com.privirio.update;

import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class LockedGame {
	/**
	 * Static so the shutdown hook can reach both and the lock stays held for the whole process.
	 */
	private static FileChannel channel;
	private static FileLock lock;
	public static void main(String[] args) throws Exception {
		if (args.length < 2 || args.length > 3) throw new IllegalArgumentException("lock path and fixed main class required");
		// A third argument must be one of three flags; it is later passed on as the entry point's
		// only argument.
		if (args.length == 3 && !args[2].equals("--check") && !args[2].equals("--probe-gl") && !args[2].equals("--verify-client")) throw new IllegalArgumentException("Unknown diagnostic");
		String entryPoint = args[1];
		if (!entryPoint.equals("com.beatdz.langlalau.DesktopLauncher") && !entryPoint.equals("com.beatdz.x6.X6Launcher") && !entryPoint.equals("com.beatdz.x6.VpsLauncher")) throw new IllegalArgumentException("Unknown entry point");
		Path path = Paths.get(args[0]).toAbsolutePath();
		// Checks every ancestor too: for /a/b/lock it tests /a/b/lock, /a/b, /a and /.
		for (Path p = path; p != null; p = p.getParent()) if (Files.isSymbolicLink(p)) throw new IllegalStateException("Symlink lock path");
		// Open the lock file without allowing other processes to share write access; only Windows
		// takes NOSHARE_WRITE, so elsewhere it opens with CREATE and WRITE alone.
		Object noShare = Enum.valueOf((Class<Enum>) Class.forName("com.sun.nio.file.ExtendedOpenOption"), "NOSHARE_WRITE");
		try { channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, (java.nio.file.OpenOption) noShare); }
		catch (UnsupportedOperationException e) { channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE); }
		// Exclusive lock on byte 0 only; tryLock returns null instead of blocking when another
		// process holds it.
		lock = channel.tryLock(0, 1, false);
		if (lock == null) { channel.close(); throw new IllegalStateException("Another game/update is running"); }
		// Runs on normal exit and on the System.exit(42) below, so the lock is always given up on
		// those paths.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try { lock.release(); channel.close(); } catch (Exception ignored) { }
		}, "update-lock-release"));
		if (args.length == 3 && args[2].equals("--verify-client")) {
			ClassLoader loader = LockedGame.class.getClassLoader();
			// initialize=false loads each class without running static initializers, so the game
			// does not start.
			Class.forName(entryPoint, false, loader);
			Class.forName("beatdz.TreoQuai", false, loader);
			if (!entryPoint.equals("com.beatdz.langlalau.DesktopLauncher")) {
				java.net.URL url = Class.forName("com.beatdz.x6.X6Launcher", false, loader).getProtectionDomain().getCodeSource().getLocation();
				// For the x6 launchers, a GameClassLoader over X6Launcher's code location must
				// resolve IsolatedGameBridge; the finally block closes that loader whether or not
				// the lookup succeeds.
				java.net.URLClassLoader gameLoader = (java.net.URLClassLoader) Class.forName("com.beatdz.x6.GameClassLoader", false, loader)
					.getConstructor(java.net.URL[].class, ClassLoader.class).newInstance(new java.net.URL[]{url}, loader);
				try { Class.forName("beatdz.IsolatedGameBridge", false, gameLoader); } finally { gameLoader.close(); }
			}
			System.out.println("[UPDATER_CLIENT_CHECK] PASS " + entryPoint);
			return;
		}
		String readyToken = System.getProperty("privirio.update.readyToken", "");
		// Only without a diagnostic flag and with a token of exactly 32 lowercase hex characters.
		if (args.length == 2 && readyToken.matches("[a-f0-9]{32}")) {
			// Prints the ready marker once the game's display has been created, waiting up to 300 seconds for the app
			Thread ready = new Thread(() -> {
				try {
					java.lang.reflect.Field app = Class.forName("com.badlogic.gdx.Gdx").getField("app");
					java.lang.reflect.Method postRunnable = Class.forName("com.badlogic.gdx.Application").getMethod("postRunnable", Runnable.class);
					long deadline = System.nanoTime() + 300L * 1_000_000_000L;
					while (System.nanoTime() < deadline) {
						Object gdxApp = app.get(null);
						// The display check runs on the app's own thread and is posted once, so
						// the marker prints at most once, and not at all if the display is not yet
						// created then.
						if (gdxApp != null) { postRunnable.invoke(gdxApp, (Runnable) () -> { try { java.lang.reflect.Method isCreated = Class.forName("org.lwjgl.opengl.Display").getMethod("isCreated"); if (Boolean.TRUE.equals(isCreated.invoke(null))) { System.out.println("[UPDATER_READY] " + readyToken); System.out.flush(); } } catch (Throwable ignored) { } }); break; }
						Thread.sleep(100);
					}
				} catch (Throwable ignored) { }
			}, "update-boot-marker");
			// As a daemon, the watcher never keeps the JVM alive.
			ready.setDaemon(true); ready.start();
		}
		try {
			Class.forName(entryPoint).getMethod("main", String[].class).invoke(null, (Object) (args.length == 3 ? new String[]{args[2]} : new String[0]));
		} catch (InvocationTargetException ex) {
			// Failures inside the entry point's main end the process with code 42; other
			// reflection errors propagate out of main.
			ex.getCause().printStackTrace();
			System.exit(42);
		}
	}
}
