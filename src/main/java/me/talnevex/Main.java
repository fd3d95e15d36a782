/*
 * Runs a loop that alternates between a HibernationServer phase in sleep() and a BackendServer
 * phase in wakeup(), after loading config and starting a shutdown hook and a console command
 * thread. Each phase blocks the main thread on the shared keepAlive latch, and a countDown from
 * another thread, through countDownLatch or an msh- command, moves the cycle on. Because each
 * phase nulls the other server's field before creating its own, at most one of the two server
 * fields is non-null at a time.
 */
package me.talnevex;

import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import me.talnevex.handler.ConfigHandler;
import me.talnevex.handler.LogHandler;
import me.talnevex.object.BackendServer;
import me.talnevex.object.HibernationServer;

public final class Main {
    private static Thread scannerThread;
    /**
     * Volatile because console, watcher and timer threads count it down while the main thread
     * replaces it.
     */
    private static volatile CountDownLatch keepAlive;
    /**
     * Volatile because the shutdown hook and countDownLatch callers write it on other threads,
     * while the scanner thread and sleep() read it.
     */
    private static volatile boolean shouldStop;
    private static BackendServer backendServer;
    private static HibernationServer hibernationServer;

    public static void main(String[] args) {
        ConfigHandler.loadConfig();

        LogHandler.debug("Adding shutdown hook!");
        addShutdownHook();
        LogHandler.debug("Added shutdown hook!");

        LogHandler.debug("Setting up MSH commands listener...");
        setupCommandsListener();
        LogHandler.debug("Successfully loaded MSH commands listener!");

        LogHandler.debug("Setting up hibernation server...");
        HibernationServer.setup();
        LogHandler.debug("Successfully loaded hibernation server!");

        LogHandler.debug("Setting up backend server...");
        BackendServer.setup();
        LogHandler.debug("Successfully loaded backend server!");

        shouldStop = false;
        sleep();
    }

    /**
     * Nulling backendServer first makes console commands fail with an error while hibernating.
     * shouldStop is tested only here on entry, so a stop request takes effect when the cycle next
     * returns to sleep().
     */
    public static void sleep() {
        backendServer = null;

        if (shouldStop) {
            return;
        }

        if (hibernationServer != null) {
            hibernationServer.close();
        }

        // A CountDownLatch cannot be reset, so each wait gets a new one with a count of 1, and a
        // single countDown releases it.
        keepAlive = new CountDownLatch(1);

        LogHandler.debug("Preparing hibernation server...");
        hibernationServer = new HibernationServer();
        LogHandler.debug("Prepared hibernation server!");

        LogHandler.debug("Starting hibernation server...");
        hibernationServer.start();
        LogHandler.debug("Started hibernation server!");

        try {
            // Wait until the backend server should be woken up.
            keepAlive.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        hibernationServer.close();

        wakeup();
    }

    /**
     * The method waits twice on two separate latches: first for a stop request, then, after
     * close(), for one more countDown.
     */
    public static void wakeup() {
        hibernationServer = null;

        // The latch is replaced before the backend exists, so an msh-stop or an early exit counts
        // down the latch waited on below rather than the spent one.
        keepAlive = new CountDownLatch(1);

        LogHandler.debug("Preparing backend server...");
        backendServer = new BackendServer();
        LogHandler.debug("Prepared backend server!");

        LogHandler.debug("Starting backend server thread...");
        backendServer.start();
        LogHandler.debug("Started backend server thread!");

        // Wait until the backend server should be stopped.
        try {
            keepAlive.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Wait for the server to shutdown.
        keepAlive = new CountDownLatch(1);
        // The latch is replaced before close(), so a countDown that arrives while closing releases
        // the wait below rather than the spent latch.
        backendServer.close();
        try {
            keepAlive.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // sleep() and wakeup() call each other in turn, so main() does not get control back until
        // sleep() sees shouldStop.
        sleep();
    }

    public static void countDownLatch() {
        countDownLatch(false);
    }

    /**
     * The no-argument form passes false, which also clears any earlier stop request. Passing true
     * makes the next sleep() return instead of starting hibernation.
     */
    public static void countDownLatch(boolean shouldStop) {
        Main.shouldStop = shouldStop;
        keepAlive.countDown();
    }

    private static void addShutdownHook() {
        Thread closer = new Thread(() -> {
            shouldStop = true;

            if (hibernationServer != null) {
                hibernationServer.close();
            }
            if (backendServer != null) {
                backendServer.close();
            }
            if (scannerThread != null) {
                scannerThread.interrupt();
            }
        });
        closer.setDaemon(true);
        Runtime.getRuntime().addShutdownHook(closer);
    }

    private static void setupCommandsListener() {
        scannerThread = new Thread(() -> {
            try (Scanner scanner = new Scanner(System.in)) {
                // hasNextLine waits for input, so the loop sees shouldStop only after a line
                // arrives. The thread is a daemon, so it does not keep the JVM alive once main has
                // finished or failed.
                while (!shouldStop) {
                    if (scanner.hasNextLine()) {
                        final String command = scanner.nextLine().trim();

                        LogHandler.debug("Executing command: " + command);

                        if (command.isEmpty()) {
                            LogHandler.error("Empty command!");
                            continue;
                        }

                        if (handleMSHCommand(command)) {
                            continue;
                        }

                        if (backendServer == null) {
                            LogHandler.error("Backend server not started!");
                            continue;
                        }

                        backendServer.executeCommand(command);
                    }
                }
            }
        });
        scannerThread.setDaemon(true);
        scannerThread.start();
    }

    /**
     * Matches without regard to case and returns true for either command even when it has no
     * effect. For example, "MSH-Start" releases sleep()'s wait, but while the backend runs it is
     * simply swallowed. When enableCommands is 0 or below, these words are sent to the backend
     * like any other command.
     */
    private static boolean handleMSHCommand(String command) {
        if (ConfigHandler.getConfig().msh.enableCommands > 0) {
            switch (command.toLowerCase()) {
                case "msh-start" -> {
                    LogHandler.info("Starting up the backend server manually...");
                    if (hibernationServer != null) {
                        keepAlive.countDown();
                    }
                    return true;
                }

                case "msh-stop" -> {
                    LogHandler.info("Stopping up the backend server manually...");
                    if (backendServer != null) {
                        keepAlive.countDown();
                    }
                    return true;
                }
            }
        }

        return false;
    }
}
