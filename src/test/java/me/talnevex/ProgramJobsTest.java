/*
 * One test for each job of the program, run as its users run it, and the rules those jobs rest
 * on: each starts Program in a temporary folder and talks to it over its port and its console.
 */
package me.talnevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.Reader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgramJobsTest {
    /**
     * The line that marks the hibernation server accepting again; await matches by contains, so
     * callers append the port when it matters.
     */
    private static final String HIBERNATING = "Hibernation Server socket created";

    @TempDir
    Path dir;

    @Test
    void firstStartWritesEveryDefaultAndNeedsTheServerJar() throws Exception {
        try (ProgramRun run = ProgramRun.in(dir)) {
            run.await("JAR not found: " + Path.of("/home/container", "server.jar"));
            Properties written = new Properties();
            try (Reader reader = Files.newBufferedReader(dir.resolve("msh-config.properties"))) {
                written.load(reader);
            }
            // Counts the keys written on first start, so adding or dropping a default setting
            // changes this number.
            assertEquals(17, written.size());
            assertEquals("java <Commands.StartServerParam> -jar <Server.FileName>",
                    written.getProperty("commands.startServer"));
            assertEquals("25565", written.getProperty("msh.port"));
        }
    }

    @Test
    void settingsReplaceDefaultsAndBadOrEmptyNumbersKeepThem() throws Exception {
        // An empty version replaces its default, while an empty or non-numeric number keeps it:
        // the bad monitor time is reported, the empty protocol is not.
        try (ProgramRun run = ProgramRun.withStandIn(dir, "msh.debug=0", "server.version=",
                "server.protocol=", "msh.playerMonitorTime=often")) {
            run.await("Invalid number for key 'msh.playerMonitorTime': often, using default: 60");
            run.await(HIBERNATING + " on port " + run.port);
            // The empty version shows as name "", and the empty protocol leaves protocol 1.
            assertTrue(run.talk(1).startsWith("{\"version\":{\"name\":\"\",\"protocol\":1}"));
            assertFalse(run.output().contains("[DEBUG]"), run.output());
            assertFalse(run.output().contains("server.protocol"), run.output());
        }
    }

    @Test
    void statusWhileHibernating() throws Exception {
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("icon.png").toFile());
        // The doubled backslash puts \n into the file, which Properties reads as a newline; the
        // status then carries it escaped in the JSON text.
        try (ProgramRun run = ProgramRun.withStandIn(dir, "msh.hibernationServerIcon=" + dir.resolve("icon.png"),
                "server.version=Sleepy", "server.protocol=763", "msh.infoHibernation=Asleep\\nfor now")) {
            run.await(HIBERNATING);
            String status;
            // A client that connects and sends nothing must not keep the status from the next one.
            try (Socket silent = new Socket("localhost", run.port)) {
                status = run.talk(1);
            }
            // While hibernating, max and online are 0; the favicon is checked only by its data-URI
            // prefix.
            assertTrue(status.startsWith("{\"version\":{\"name\":\"Sleepy\",\"protocol\":763},"
                    + "\"players\":{\"max\":0,\"online\":0},\"description\":{\"text\":\"Asleep\\nfor now\"},"
                    + "\"favicon\":\"data:image/png;base64,iVBOR"), status);
        }
    }

    @Test
    void faviconOfAnotherSizeIsLeftOut() throws Exception {
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("icon.png").toFile());
        // A readable PNG of the wrong size is reported and left out, and the hibernation server
        // still starts.
        try (ProgramRun run = ProgramRun.withStandIn(dir, "msh.hibernationServerIcon=" + dir.resolve("icon.png"))) {
            run.await("Favicon must be a 64x64 PNG image");
            run.await(HIBERNATING);
            assertFalse(run.talk(1).contains("favicon"));
        }
    }

    @Test
    void loginWakesTheBackend() throws Exception {
        try (ProgramRun run = ProgramRun.withStandIn(dir, "msh.hibernationKickMessage=Wait a moment")) {
            run.await(HIBERNATING);
            // A login to the hibernating server gets the kick message back as JSON text and starts
            // the backend.
            assertEquals("{\"text\":\"Wait a moment\"}", run.talk(2));
            run.await("Listening on port " + run.port);
            assertTrue(run.talk(1).contains("stand-in"));
        }
    }

    @Test
    void consoleShowsAndFeedsTheBackend() throws Exception {
        try (ProgramRun run = ProgramRun.withStandIn(dir)) {
            run.await("Started hibernation server!");
            run.type("list");
            run.await("Backend server not started!");
            run.type("msh-start");
            assertTrue(run.await("Listening on port").startsWith("\u001B[92mDone!\u001B[0m Listening"));
            run.type("say hi");
            run.await("Unknown command: say hi");
            run.type("");
            run.await("Empty command!");
        }
    }

    @Test
    void mshStopThenHibernate() throws Exception {
        try (ProgramRun run = ProgramRun.withStandIn(dir)) {
            run.wake();
            run.type("msh-stop");
            run.await("Stopping the server");
            run.await(HIBERNATING);
            assertTrue(run.talk(1).contains("\"online\":0"));
        }
    }

    @Test
    void disabledCommandsGoToTheBackend() throws Exception {
        try (ProgramRun run = ProgramRun.withStandIn(dir, "msh.enableCommands=0")) {
            run.await(HIBERNATING);
            run.talk(2);
            run.await("Listening on port");
            run.type("msh-stop");
            run.await("Unknown command: msh-stop");
        }
    }

    @Test
    void backendIgnoringTheStopCommandIsKilled() throws Exception {
        try (ProgramRun run = ProgramRun.withStandIn(dir, "commands.stopServer=halt", "commands.stopServerAllowKill=1")) {
            run.wake();
            run.type("msh-stop");
            run.await("Unknown command: halt");
            run.await("Killing process");
            run.await(HIBERNATING);
        }
    }

    @Test
    void emptyBackendIsStoppedWhileAPlayerKeepsItRunning() throws Exception {
        try (ProgramRun run = ProgramRun.withStandIn(dir, "msh.playerMonitorTime=2", "msh.timeBeforeStoppingEmptyServer=1")) {
            run.wake();
            try (Socket player = run.join()) {
                Thread.sleep(5000);
                assertFalse(run.output().contains("Closing server"), run.output());
            }
            // After the socket closes the count drops to 0, and one empty second ends the backend.
            run.await("Server has been empty for 1 seconds. Closing server...");
            run.await(HIBERNATING);
        }
    }

    @Test
    void backendWhosePlayerCountCannotBeFetchedIsStopped() throws Exception {
        try (ProgramRun run = ProgramRun.withStandIn(dir, "msh.playerMonitorTime=1")) {
            // The stand-in listens elsewhere, so nothing answers on msh.port.
            Files.writeString(dir.resolve("server.properties"), "server-port=" + ProgramRun.freePort());
            run.wake();
            run.await("Couldn't fetch online player count after 3 attempts! Closing server...");
            run.await(HIBERNATING);
        }
    }

    @Test
    void backendExitingByItselfHibernates() throws Exception {
        try (ProgramRun run = ProgramRun.withStandIn(dir)) {
            run.wake();
            run.type("stop");
            run.await("Stopping the server");
            run.await(HIBERNATING);
            assertTrue(run.talk(1).contains("\"online\":0"));
        }
    }

    @Test
    void sigtermSendsTheStopCommand() throws Exception {
        try (ProgramRun run = ProgramRun.withStandIn(dir)) {
            run.wake();
            ProcessHandle standIn = run.process.descendants().findFirst().orElseThrow();
            try {
                // Process.destroy asks for normal termination, a SIGTERM on Unix, which Program
                // must turn into the stop command.
                run.process.destroy();
                assertTrue(run.process.waitFor(20, TimeUnit.SECONDS));
                // The stand-in outlives a closed console, so only the stop command ends it.
                assertFalse(standIn.onExit().get(20, TimeUnit.SECONDS).isAlive());
            } finally {
                standIn.destroyForcibly();
            }
        }
    }
}
