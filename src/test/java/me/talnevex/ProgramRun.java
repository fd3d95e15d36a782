/*
 * Test helper: starts Program as its users do, a JVM of its own in a folder of its own, with the
 * stand-in game server from stubs/ as the backend run by the single-file source launcher. It
 * collects the console output, types into the console and talks the game protocol on the port.
 */
package me.talnevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.talnevex.util.MSHUtils;

final class ProgramRun implements AutoCloseable {
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static final long WAIT_MILLIS = 20_000;

    final Path dir;
    final int port;
    final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<>();
    private int cursor;

    private ProgramRun(Path dir, int port) throws IOException {
        this.dir = dir;
        this.port = port;
        this.process = start();
        this.console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    /**
     * Starts in a folder as it is, so that Program without settings writes its own.
     */
    static ProgramRun in(Path dir) throws IOException {
        return new ProgramRun(dir, -1);
    }

    /**
     * Starts with the stand-in in the folder, on a free port, plus the given settings lines,
     * which win over the ones written here because Properties keeps the last of a key.
     */
    static ProgramRun withStandIn(Path dir, String... settings) throws IOException {
        int port = freePort();
        Files.copy(Path.of("stubs", "GameServer.java"), dir.resolve("GameServer.java"));
        Files.writeString(dir.resolve("server.properties"), "server-port=" + port + "\n");
        Files.writeString(dir.resolve("msh-config.properties"), String.join("\n",
                "server.pathName=" + dir,
                "server.fileName=GameServer.java",
                "commands.startServer=" + JAVA + " <Commands.StartServerParam> <Server.FileName>",
                "commands.startServerParam=-Xmx64m",
                "msh.port=" + port,
                String.join("\n", settings)));
        return new ProgramRun(dir, port);
    }

    private Process start() throws IOException {
        Process started = new ProcessBuilder(JAVA, "-cp", Path.of("target", "classes").toAbsolutePath().toString(),
                Main.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The process is gone.
            }
        });
        reader.setDaemon(true);
        reader.start();
        return started;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits for the next output line that contains the text, and moves past it.
     */
    String await(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        synchronized (lines) {
            while (System.currentTimeMillis() < deadline) {
                while (cursor < lines.size()) {
                    String line = lines.get(cursor++);
                    if (line.contains(text)) {
                        return line;
                    }
                }
                lines.wait(200);
            }
        }
        fail("No line with \"" + text + "\" in:\n" + output());
        return null;
    }

    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    void type(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /**
     * Starts the backend by hand and waits for the stand-in's ready line.
     */
    void wake() throws Exception {
        // Main holds the hibernation server only once this line is out; an msh-start before it
        // is swallowed.
        await("Started hibernation server!");
        type("msh-start");
        await("Listening on port");
    }

    /**
     * Sends a handshake with the given next state and, for a status, the status request; then
     * reads the JSON of the answer, and for a status also checks that the ping payload comes back.
     */
    String talk(int nextState) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout((int) WAIT_MILLIS);
            OutputStream out = socket.getOutputStream();
            out.write(handshake(nextState));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            MSHUtils.readVarInt(in);
            assertEquals(0x00, MSHUtils.readVarInt(in));
            String json = MSHUtils.readVarString(in);
            if (nextState == 1) {
                out.write(new byte[] {9, 0x01, 1, 2, 3, 4, 5, 6, 7, 8});
                assertEquals(9, MSHUtils.readVarInt(in));
                assertEquals(0x01, MSHUtils.readVarInt(in));
                assertEquals(0x0102030405060708L, in.readLong());
            }
            return json;
        }
    }

    /**
     * Logs in to the running stand-in and stays connected, one player online, until closed.
     */
    Socket join() throws IOException {
        Socket socket = new Socket("localhost", port);
        socket.getOutputStream().write(handshake(2));
        return socket;
    }

    private byte[] handshake(int nextState) {
        ByteBuffer buf = ByteBuffer.allocate(64);
        byte[] host = "localhost".getBytes(StandardCharsets.UTF_8);
        buf.put((byte) (host.length + 7)).put((byte) 0x00);
        MSHUtils.writeVarInt(buf, 763);
        buf.put((byte) host.length).put(host).putShort((short) port).put((byte) nextState);
        // A status request, or a login start with an empty name.
        buf.put((byte) (nextState == 1 ? 1 : 2)).put((byte) 0x00);
        if (nextState != 1) {
            buf.put((byte) 0);
        }
        return Arrays.copyOf(buf.array(), buf.position());
    }

    @Override
    public void close() {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
