/*
 * Static helpers for the game protocol: the VarInt and VarInt-prefixed string encodings that the
 * hibernation server reads and writes, and a status query that asks the running backend how many
 * players are online.
 */
package me.talnevex.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.talnevex.handler.ConfigHandler;
import me.talnevex.handler.LogHandler;

public final class MSHUtils {
    /**
     * Bounds both the connect and each read, so a hung backend cannot hold the player timer.
     */
    private static final int QUERY_TIMEOUT_MILLIS = 5000;
    private static final Pattern ONLINE_PLAYERS = Pattern.compile("\"online\"\\s*:\\s*(\\d+)");

    /**
     * Seven bits a byte, lowest group first; the high bit is set while more bytes follow. A sixth
     * byte cannot belong to an int, so the value is rejected rather than read on.
     */
    public static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt is too big");
    }

    public static String readVarString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[readVarInt(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The unsigned shift makes a negative value take all five bytes instead of looping forever.
     */
    public static void writeVarInt(ByteBuffer buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.put((byte) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        buf.put((byte) value);
    }

    public static int getVarIntLength(int value) {
        int length = 1;
        while ((value & ~0x7F) != 0) {
            length++;
            value >>>= 7;
        }
        return length;
    }

    /**
     * Sends a handshake with next state 1 and a status request to msh.host:msh.port, then reads
     * players.online from the status JSON. Any failure returns -1, which the caller retries.
     */
    public static int getOnlinePlayers() {
        ConfigHandler.Config config = ConfigHandler.getConfig();
        byte[] host = config.msh.host.getBytes(StandardCharsets.UTF_8);

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(config.msh.host, config.msh.port), QUERY_TIMEOUT_MILLIS);
            socket.setSoTimeout(QUERY_TIMEOUT_MILLIS);

            int handshakeLength = 1 + getVarIntLength(config.server.protocol) + getVarIntLength(host.length)
                    + host.length + 2 + 1;
            ByteBuffer buf = ByteBuffer.allocate(getVarIntLength(handshakeLength) + handshakeLength + 2);
            writeVarInt(buf, handshakeLength);
            buf.put((byte) 0x00);
            writeVarInt(buf, config.server.protocol);
            writeVarInt(buf, host.length);
            buf.put(host);
            buf.putShort((short) config.msh.port);
            writeVarInt(buf, 1);
            // Status request: length 1, packet id 0x00.
            buf.put((byte) 0x01).put((byte) 0x00);

            OutputStream out = socket.getOutputStream();
            out.write(buf.array(), 0, buf.position());
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            readVarInt(in);
            if (readVarInt(in) != 0x00) {
                return -1;
            }
            Matcher matcher = ONLINE_PLAYERS.matcher(readVarString(in));
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
        } catch (IOException | RuntimeException e) {
            LogHandler.debug("Could not query online players: " + e.getMessage());
            return -1;
        }
    }

    private MSHUtils() {
    }
}
