/*
 * Checks PlantUmlEncoder.encode by decoding its output with the decoder written here and comparing
 * the result with the original source. The decoder maps each character to its 6-bit index in a
 * 64-character alphabet, joins every 4 characters into 24 bits and writes them as 3 bytes. It then
 * inflates those bytes as raw deflate and reads the result as UTF-8.
 */
package ru.renremex.plantuml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

import org.junit.Test;

public class PlantUmlEncoderTest {

    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";

    /** Reads the text back as a PlantUML server does: 4 characters to 3 bytes, then raw inflate. */
    private static String decode(final String encoded) throws Exception {
        final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        for (int i = 0; i < encoded.length(); i += 4) {
            int group = 0;
            for (int j = i; j < i + 4; j++) {
                // Four 6-bit indexes fill 24 bits; for example "0001" gives group 1 and the bytes
                // 0, 0, 1.
                group = group << 6 | ALPHABET.indexOf(encoded.charAt(j));
            }
            // write keeps only the low 8 bits of its argument, so the shifts need no mask.
            deflated.write(group >> 16);
            deflated.write(group >> 8);
            deflated.write(group);
        }
        // nowrap true reads raw deflate data with no zlib header or checksum; finished() confirms
        // the stream ended, and filler bytes from the last group after its end are not read.
        final Inflater inflater = new Inflater(true);
        inflater.setInput(deflated.toByteArray());
        final byte[] source = new byte[4096];
        final int length = inflater.inflate(source);
        assertTrue(inflater.finished());
        return new String(source, 0, length, StandardCharsets.UTF_8);
    }

    @Test
    public void encodeRoundTripsThroughTheServersDecoding() throws Exception {
        // These deflate to 46, 3 and 5 bytes here, so the last group holds 1, 3 and 2 bytes.
        for (final String source : new String[] {"@startuml\nAlice -> Bob: привет\n@enduml", "a", "abc"}) {
            final String encoded = PlantUmlEncoder.encode(source);
            // Only whole groups of 4 characters are accepted, so the last group must be padded
            // out.
            assertTrue(encoded.matches("([0-9A-Za-z_-]{4})+"));
            assertEquals(source, decode(encoded));
        }
    }
}
