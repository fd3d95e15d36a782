/*
 * Listens on the configured port in place of the real server and answers the game's handshake
 * protocol itself. A status handshake gets a fixed status JSON and an echoed ping. A login
 * handshake counts down Main's latch through wakeup(), gets a kick message, and the accept loop
 * ends. setup() must run before clients connect, because statusJson and kickMessage are static and
 * built there. Clients are served one at a time on a single daemon thread. close() clears running
 * and closes the channel, which makes a blocked accept throw, so the loop exits.
 */
package me.talnevex.object;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import me.talnevex.Main;
import me.talnevex.handler.ConfigHandler;
import me.talnevex.handler.LogHandler;
import me.talnevex.util.MSHUtils;

public final class HibernationServer {

	private final Thread acceptThread;
	private final ServerSocketChannel ssc;
	private static String statusJson;
	private static String kickMessage;

	private volatile boolean running = true;

	/**
	 * Returns a PNG data URI, or null when nothing is configured or the file is missing,
	 * unreadable or not exactly 64x64. ImageIO.read returns null for unknown formats, and any
	 * format it can read is re-encoded as PNG.
	 */
	private static String loadServerIcon() {
		String iconPath = ConfigHandler.getConfig().msh.hibernationServerIcon;
		if (iconPath == null || iconPath.isEmpty()) {
			LogHandler.debug("No hibernation server icon configured.");
			return null;
		}

		try {
			BufferedImage image;

			if (iconPath.startsWith("http://") || iconPath.startsWith("https://")) {
				// Load icon from URL
				LogHandler.debug("Downloading favicon from URL: " + iconPath);
				image = ImageIO.read(new URL(iconPath));
			} else {
				// Load icon from file
				File iconFile = new File(iconPath);
				if (!iconFile.exists()) {
					LogHandler.warn("Hibernation icon file not found: " + iconPath);
					return null;
				}
				LogHandler.debug("Loading favicon from file: " + iconFile.getAbsolutePath());
				image = ImageIO.read(iconFile);
			}

			if (image == null || image.getWidth() != 64 || image.getHeight() != 64) {
				LogHandler.warn("Favicon must be a 64x64 PNG image. Skipping favicon.");
				return null;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", baos);
			return "data:image/png;base64," + Base64.getEncoder().encodeToString(baos.toByteArray());

		} catch (IOException e) {
			LogHandler.error("Could not load hibernation server icon: " + e.getMessage());
		}
		return null;
	}

	/**
	 * The player counts are fixed at 0 of 0, and the description goes through jsonText. The
	 * version name and protocol are inserted as they are. The favicon key is added only when an
	 * icon loaded.
	 */
	public static void setup() {
        // Format favicon if exists
        String serverIcon = loadServerIcon();

        // Format the hibernation status JSON
        StringBuilder statusBuilder = new StringBuilder()
                .append("{")
                .append("\"version\":{\"name\":\"").append(ConfigHandler.getConfig().server.version)
                .append("\",\"protocol\":").append(ConfigHandler.getConfig().server.protocol).append("},")
                .append("\"players\":{\"max\":0,\"online\":0},")
                .append("\"description\":{\"text\":\"")
                .append(jsonText(ConfigHandler.getConfig().msh.infoHibernation))
                .append("\"}");

        if (serverIcon != null) {
            statusBuilder.append(",\"favicon\":\"").append(serverIcon).append("\"");
        }
        statusBuilder.append("}");
        statusJson = statusBuilder.toString();

        kickMessage = "{\"text\":\"" + jsonText(ConfigHandler.getConfig().msh.hibernationKickMessage) + "\"}";
    }

	/**
	 * Escapes a configured message for a JSON string; the backslash goes first so the escapes
	 * added after it are not doubled.
	 */
	private static String jsonText(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	public HibernationServer() {
		try {
			ssc = ServerSocketChannel.open();
			ssc.configureBlocking(true);
			ssc.socket().setReuseAddress(true);
			// Reuse-address is set before bind so the port can be taken again while an earlier
			// connection on it lingers in TIME_WAIT. The backlog is 1.
			ssc.socket().bind(new InetSocketAddress(ConfigHandler.getConfig().msh.port), 1);
			LogHandler.info("Hibernation Server socket created on port " + ConfigHandler.getConfig().msh.port);
		} catch (IOException e) {
			LogHandler.error("An error has occurred while preparing hibernation server: " + e.getMessage());
			throw new RuntimeException(e);
		}
		this.acceptThread = new Thread(this::loop, "hibernation-accept");
		acceptThread.setDaemon(true);
	}

	public void start() {
		acceptThread.start();
	}

	public void wakeup() {
		Main.countDownLatch();
	}

	public void close() {
		running = false;
		try {
			ssc.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Handshake layout: packet length, packet id 0, protocol version, server address, port, next
	 * state. try-with-resources closes each client on continue, return or exception.
	 */
	private void loop() {
		while (running) {
			try (SocketChannel client = ssc.accept()) {
				client.configureBlocking(true);
				client.socket().setTcpNoDelay(true);
				// Reads go through the socket's stream, which honours this timeout, so a client
				// that sends nothing is dropped after 5 s instead of holding the only accept thread.
				client.socket().setSoTimeout(5000);
				ByteBuffer buf = ByteBuffer.allocate(1024);

				// Only one read is made, capped at 1024 bytes. A status request sent in the same
				// segment stays in the buffer for respondToPing.
				int bytes = Channels.newChannel(client.socket().getInputStream()).read(buf);
				if (bytes <= 0)
					continue;
				buf.flip();

				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(buf.array(), 0, buf.limit()));
				MSHUtils.readVarInt(in);
				int packetId = MSHUtils.readVarInt(in);
				if (packetId != 0x00)
					continue;

				// Skips the protocol version, address and port; only next state is used (1 status,
				// 2 login).
				MSHUtils.readVarInt(in);
				MSHUtils.readVarString(in);
				in.readUnsignedShort();
				int nextState = MSHUtils.readVarInt(in);

				if (nextState == 1) { // Ping
					LogHandler.debug("Received ping packet from " + client.socket()
							.getRemoteSocketAddress());
					respondToPing(client, in);
				} else if (nextState == 2) { // Login
					LogHandler.debug("Login attempt received! Sending wakeup message and kicking...");
					wakeup();
					sendPacketJson(client, kickMessage);
					// Stop accepting once a login has woken the server
					return;
				}
			} catch (IOException e) {
				LogHandler.debug("Exception during hibernation connection: " + e.getMessage());
			}
		}
	}

	/**
	 * Replies only when the status request arrived in the handshake's read; otherwise it returns,
	 * and loop closes the connection.
	 */
	private void respondToPing(SocketChannel client, DataInputStream in) throws IOException {
		if (in.available() == 0)
			return;
		MSHUtils.readVarInt(in);
		int packetId = MSHUtils.readVarInt(in);
		if (packetId != 0x00)
			return;

		sendPacketJson(client, statusJson);

		ByteBuffer pingBuf = ByteBuffer.allocate(32);
		// A second read waits, up to the 5 s socket timeout, for the ping packet (id 1 with an
		// 8-byte payload).
		int read = Channels.newChannel(client.socket().getInputStream()).read(pingBuf);
		if (read <= 0)
			return;
		pingBuf.flip();

		DataInputStream pingIn = new DataInputStream(new ByteArrayInputStream(pingBuf.array(), 0, pingBuf.limit()));
		MSHUtils.readVarInt(pingIn);
		packetId = MSHUtils.readVarInt(pingIn);
		if (packetId != 0x01)
			return;

		long payload = pingIn.readLong();
		// The pong length is 9, that is 1 id byte plus the 8-byte long. The VarInt 9 takes one
		// byte, so 10 bytes are written.
		ByteBuffer pongBuf = ByteBuffer.allocate(14);
		MSHUtils.writeVarInt(pongBuf, 9);
		pongBuf.put((byte) 0x01);
		pongBuf.putLong(payload);
		pongBuf.flip();
		client.write(pongBuf);
	}

	/**
	 * Frames the JSON as VarInt packet length, id 0, VarInt string length, then UTF-8 bytes. A
	 * 200-byte JSON needs a 2-byte VarInt length, so packetLength is 1+2+200=203, and the buffer
	 * is 2+203=205.
	 */
	private void sendPacketJson(SocketChannel client, String json) throws IOException {
		byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
		int jsonLength = jsonBytes.length;

		int packetLength = 1 + MSHUtils.getVarIntLength(jsonLength) + jsonLength;

		ByteBuffer buf = ByteBuffer.allocate(MSHUtils.getVarIntLength(packetLength) +
				packetLength);
		MSHUtils.writeVarInt(buf, packetLength);
		buf.put((byte) 0x00);
		MSHUtils.writeVarInt(buf, jsonLength);
		buf.put(jsonBytes);
		buf.flip();
		client.write(buf);
	}
}
