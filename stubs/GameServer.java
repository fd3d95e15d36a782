/*
 * A stand-in for the real game server (the backend), which is a host program and is not rebuilt
 * here. It does only what Program uses of a game server: it listens on server-port from
 * server.properties in its working folder (25565 without one), answers a status request with the
 * number of players connected right now and a ping with its payload, counts an open login
 * connection as a player online, and reads console commands from standard input, where "stop"
 * exits. No world, no encryption, no real login.
 */

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public final class GameServer {
    private static final AtomicInteger ONLINE = new AtomicInteger();
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader("server.properties", StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            // No server.properties: the default port.
        }
        int port = Integer.parseInt(properties.getProperty("server-port", "25565").trim());

        ServerSocket server = new ServerSocket(port);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> handle(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
        OUT.println("§aDone!§r Listening on port " + port);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // A closed console leaves the server running on its non-daemon acceptor, as a real one
        // does; only "stop" ends it.
        while ((line = console.readLine()) != null) {
            if (line.trim().equals("stop")) {
                OUT.println("Stopping the server");
                System.exit(0);
            }
            OUT.println("Unknown command: " + line);
        }
    }

    private static void handle(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            DataInputStream handshake = readPacket(in);
            if (readVarInt(handshake) != 0x00) {
                return;
            }
            int protocol = readVarInt(handshake);
            handshake.skipNBytes(readVarInt(handshake) + 2L);
            int nextState = readVarInt(handshake);

            if (nextState == 2) {
                // A login holds one player online until the client disconnects.
                ONLINE.incrementAndGet();
                try {
                    while (in.read() != -1) {
                        // Whatever the client sends after logging in is ignored.
                    }
                } finally {
                    ONLINE.decrementAndGet();
                }
            } else if (nextState == 1 && readVarInt(readPacket(in)) == 0x00) {
                String json = "{\"version\":{\"name\":\"GameServer stand-in\",\"protocol\":" + protocol + "},"
                        + "\"players\":{\"max\":20,\"online\":" + ONLINE.get() + "},"
                        + "\"description\":{\"text\":\"A stand-in game server\"}}";
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
                writeVarInt(body, jsonBytes.length);
                body.write(jsonBytes);
                writePacket(out, 0x00, body.toByteArray());

                DataInputStream ping = readPacket(in);
                if (readVarInt(ping) == 0x01) {
                    writePacket(out, 0x01, ping.readNBytes(8));
                }
            }
        } catch (IOException e) {
            // The client went away mid-packet; nothing to answer.
        }
    }

    private static DataInputStream readPacket(DataInputStream in) throws IOException {
        byte[] packet = new byte[readVarInt(in)];
        in.readFully(packet);
        return new DataInputStream(new ByteArrayInputStream(packet));
    }

    private static void writePacket(DataOutputStream out, int id, byte[] body) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeVarInt(packet, id);
        packet.write(body);
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        writeVarInt(framed, packet.size());
        packet.writeTo(framed);
        out.write(framed.toByteArray());
        out.flush();
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt is too big");
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
