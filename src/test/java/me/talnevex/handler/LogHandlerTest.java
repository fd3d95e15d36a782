/*
 * Checks that LogHandler.raw turns the section-sign colour codes in backend output into ANSI
 * escapes, by capturing what it prints on a swapped System.out.
 */
package me.talnevex.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LogHandlerTest {

    @Test
    void rawTranslatesMappedDropsUnmappedAndKeepsATrailingSign() {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            // As the backend reader hands it on: UTF-8 bytes read as ISO-8859-1.
            LogHandler.raw(new String("§aGo §zon §".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        } finally {
            System.setOut(console);
        }
        // §a becomes bright green, the unknown §z is dropped along with its letter, the lone § at
        // the end stays, and a reset closes the line.
        assertEquals("\u001B[92mGo on §\u001B[0m" + System.lineSeparator(), captured.toString(StandardCharsets.UTF_8));
    }
}
