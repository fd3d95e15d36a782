/*
 * Runs the configured server as a child process and stops it again once it has been empty for long
 * enough. setup() must run first, since it builds the shared static ProcessBuilder. start() runs
 * the daemon start thread, which launches the process and then starts a watcher thread, a console
 * reader and a fixed-rate player poll. close() sends the stop command and schedules a forced kill.
 * Once the process is dead, the watcher's call to close() takes the other branch: it cancels the
 * timers and counts down Main's latch.
 */
package me.talnevex.object;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import me.talnevex.Main;
import me.talnevex.handler.ConfigHandler;
import me.talnevex.handler.LogHandler;
import me.talnevex.util.MSHUtils;

public final class BackendServer {
	private Timer emptyTimer;
	private Process serverProcess;
	private final Thread startThread;
	private final Timer playerCounterTimer = new Timer();
	private OutputStreamWriter commandWriter;
	private static ProcessBuilder serverProcessBuilder;

	/**
	 * Placeholders are replaced before splitting, so a parameter with spaces becomes several
	 * arguments. For example, "java <Commands.StartServerParam> -jar <Server.FileName>" with
	 * "-Xmx2G -Xms1G" and "server.jar" gives [java, -Xmx2G, -Xms1G, -jar, server.jar].
	 */
	public static void setup() {
		// Replace placeholders
		String startCommand = ConfigHandler.getConfig().commands.startServer
				.replace("<Commands.StartServerParam>", ConfigHandler.getConfig().commands.startServerParam)
				.replace("<Server.FileName>", ConfigHandler.getConfig().server.fileName);

		// Split into command + arguments on whitespace
		List<String> command = new ArrayList<>();
		// Trimming first avoids a leading empty token, and the isEmpty check drops the single ""
		// that an all-blank command would split into.
		for (String part : startCommand.trim().split("\\s+")) {
			if (!part.isEmpty()) {
				command.add(part);
			}
		}

		LogHandler.debug("Start command: " + String.join(" ", command));

		Path path = Paths.get(ConfigHandler.getConfig().server.pathName);
		// The jar is looked up inside the working directory, and setup throws when it is missing,
		// so no builder is stored in that case.
		if (!Files.exists(path.resolve(ConfigHandler.getConfig().server.fileName))) {
			LogHandler.error("JAR not found: " + path.resolve(ConfigHandler.getConfig().server.fileName));
			throw new RuntimeException("JAR not found: " + path.resolve(ConfigHandler.getConfig().server.fileName));
		}

		// Merging stderr into stdout lets the one reader thread log both streams in order.
		serverProcessBuilder = new ProcessBuilder(command).directory(path.toFile()).redirectErrorStream(true);
	}

	/**
	 * Needs setup() to have run; otherwise serverProcessBuilder is null and the start thread fails
	 * on start().
	 */
	public BackendServer() {
		this.startThread = new Thread(() -> {
			try {
				serverProcess = serverProcessBuilder.start();
				prepareServerWatcherThread().start();

				// executeCommand logs an error and returns until this assignment has happened.
				commandWriter = new OutputStreamWriter(serverProcess.getOutputStream());

				prepareConsoleReaderThread().start();

				monitorPlayers();
			} catch (IOException e) {
				// Counts down Main's latch with the flag set, so a launch failure still releases
				// the waiting code.
				Main.countDownLatch(true);
				throw new RuntimeException("Failed to start server", e);
			}
		}, "backend-server");
		startThread.setDaemon(true);
	}

	public void start() {
		startThread.start();
	}

	/**
	 * While the process is alive this only requests shutdown. The watcher thread then calls
	 * close() again after exit, which reaches the cleanup branch.
	 */
	public void close() {
		if (serverProcess != null && serverProcess.isAlive()) {
			// Send the stopServer command
			executeCommand(ConfigHandler.getConfig().commands.stopServer);

			// Start a new thread to watch for shutdown
			new Thread(() -> {
				try {
					// The setting is in seconds, so 30 becomes 30000 ms. waitFor returns early if
					// the process exits sooner.
					long timeout = ConfigHandler.getConfig().commands.stopServerAllowKill * 1000L;
					serverProcess.waitFor(timeout, TimeUnit.MILLISECONDS);
					if (serverProcess.isAlive()) {
						LogHandler.error("Server did not shut down in time. Killing process...");
						serverProcess.destroyForcibly();
					}
				} catch (InterruptedException e) {
					LogHandler.error("Shutdown timeout thread interrupted: " + e.getMessage());
				}
			}, "server-shutdown-timeout").start();

		} else {
			// Server process already stopped: stop timers and count down the latch
			if (emptyTimer != null) {
				emptyTimer.cancel();
			}
			if (playerCounterTimer != null) {
				playerCounterTimer.cancel();
			}
			Main.countDownLatch();
		}
	}

	/**
	 * The line separator makes the backend console treat the text as one entered command. flush is
	 * needed because the writer buffers.
	 */
	public void executeCommand(String command) {
		if (commandWriter == null) {
			LogHandler.error("Cannot send command, server is not initialized.");
			return;
		}

		try {
			commandWriter.write(command + System.lineSeparator());
			commandWriter.flush();
		} catch (IOException e) {
			LogHandler.error("Failed to execute command: " + e.getMessage());
		}
	}

	private Thread prepareConsoleReaderThread() {
		Thread outputReader = new Thread(() -> {
			// ISO-8859-1 maps each byte to one char, which LogHandler.raw turns back into the
			// UTF-8 text the backend wrote, whatever the platform charset is.
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(serverProcess.getInputStream(), StandardCharsets.ISO_8859_1))) {
				String line;
				// readLine returns null once the process's output stream closes, which ends this
				// thread.
				while ((line = reader.readLine()) != null) {
					LogHandler.raw(line);
				}
			} catch (IOException e) {
				LogHandler.error("Error reading server output: " + e.getMessage());
			}
		}, "backend-server-reader");
		outputReader.setDaemon(true);
		return outputReader;
	}

	private Thread prepareServerWatcherThread() {
		Thread serverWatcher = new Thread(() -> {
			try {
				// Blocks until the process exits for any reason, whether a stop command, a kill or
				// a crash.
				int exitCode = serverProcess.waitFor();
				LogHandler.debug("Server process exited with code: " + exitCode);
				this.close();
			} catch (InterruptedException e) {
				LogHandler.error("Watcher thread interrupted: " + e.getMessage());
			}
		}, "server-process-watcher");

		serverWatcher.setDaemon(true);
		return serverWatcher;
	}

	/**
	 * Both settings are in seconds. With 10 and 60, the count is polled every 10 s, and an empty
	 * poll starts a one-shot 60 s recount.
	 */
	private void monitorPlayers() {
		long delay = ConfigHandler.getConfig().msh.playerMonitorTime * 1000L;
		long emptyDelay = ConfigHandler.getConfig().msh.timeBeforeStoppingEmptyServer * 1000L;

		playerCounterTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				final int currentPlayerCount = getPlayerCount();
				// -1 is getPlayerCount's value after every retry has failed.
				if (currentPlayerCount == -1) {
					LogHandler.error("Couldn't fetch online player count after 3 attempts! Closing server...");
					close();
					return;
				}
				if (currentPlayerCount > 0) {
					return;
				}

				// Creating the timer only when none exists keeps repeated empty polls from
				// stacking countdowns.
				if (emptyTimer == null) {
					LogHandler.debug("Received empty player count, starting empty timer...");
					emptyTimer = new Timer();
					emptyTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Counts again after the delay, so the server stops only if it is
							// still empty; a rejoin cancels and clears emptyTimer so the next
							// empty poll starts a fresh countdown.
							switch (getPlayerCount()) {
							case -1 -> {
								LogHandler.error("Couldn't fetch online player count after 3 attempts! Closing server...");
								close();
							}
							case 0 -> {
								LogHandler.info("Server has been empty for " + (emptyDelay / 1000)
										+ " seconds. Closing server...");
								close();
								emptyTimer.cancel();
								emptyTimer = null;
							}
							default -> {
								emptyTimer.cancel();
								emptyTimer = null;
							}
							}
						}
					}, emptyDelay);
				}

			}
		}, delay, delay);
	}

	/**
	 * Makes up to three tries and sleeps one second after each failed one, the third included. An
	 * interrupt is swallowed, so the retries still run.
	 */
	private int getPlayerCount() {
		int currentPlayerCount = -1;
		for (int i = 0; i < 3; i++) {
			currentPlayerCount = MSHUtils.getOnlinePlayers();
			if (currentPlayerCount != -1)
				break;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignored) {
			}
		}
		return currentPlayerCount;

	}

}
