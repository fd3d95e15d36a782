/*
 * Checks that the VarInt writer, length and reader agree at each byte-length boundary, that
 * overlong input is rejected, and that the player query reports failure as -1.
 */
package me.talnevex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import me.talnevex.handler.ConfigHandler;
import org.junit.jupiter.api.Test;

class MSHUtilsTest {

    @Test
    void varIntsAtByteBoundariesAndNegative() throws IOException {
        // For k from 1 to 4, the pairs are 2^(7k)-1 and 2^(7k), the last value of k bytes and the
        // first of k+1; -1 needs all five.
        int[] values = {0, 127, 128, 16383, 16384, 2097151, 2097152, 268435455, 268435456, Integer.MAX_VALUE, -1};
        int[] lengths = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5};
        for (int i = 0; i < values.length; i++) {
            ByteBuffer buf = ByteBuffer.allocate(5);
            MSHUtils.writeVarInt(buf, values[i]);
            assertEquals(lengths[i], buf.position());
            assertEquals(lengths[i], MSHUtils.getVarIntLength(values[i]));
            assertEquals(values[i], MSHUtils.readVarInt(read(Arrays.copyOf(buf.array(), buf.position()))));
        }
        ByteBuffer buf = ByteBuffer.allocate(5);
        MSHUtils.writeVarInt(buf, -1);
        // -1 has 32 one bits: four bytes carry 28 of them with the continuation bit set, leaving
        // 0x0F.
        assertArrayEquals(new byte[] {-1, -1, -1, -1, 0x0F}, buf.array());
    }

    @Test
    void varIntLongerThanFiveBytesIsRejected() {
        // Five 0x80 bytes each say more follows, so a sixth would be needed and readVarInt throws.
        assertThrows(IOException.class, () -> MSHUtils.readVarInt(read(new byte[] {-128, -128, -128, -128, -128, 1})));
    }

    @Test
    void onlinePlayersIsMinusOneWhenNothingListens() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port of a just-closed socket is expected to have no listener, so the query falls
            // back to -1; this changes the shared config.
            ConfigHandler.getConfig().msh.port = socket.getLocalPort();
        }
        assertEquals(-1, MSHUtils.getOnlinePlayers());
    }

    private static DataInputStream read(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }
}
