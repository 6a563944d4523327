package ru.renremex.plantuml.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * PlantUML text encoder.
 * <p>
 * Encodes PlantUML source code into a URL-safe string compatible with
 * PlantUML servers. Uses deflate compression + a custom base64-like
 * encoding with the PlantUML alphabet.
 * </p>
 */
public final class PlantUmlEncoder {

    /**
     * The PlantUML custom base64 alphabet.
     * Uses: 0-9, A-Z, a-z, -, _
     */
    private static final String PLANTUML_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";

    /**
     * Static utility class, so it cannot be instantiated.
     */
    private PlantUmlEncoder() {
    }

    /**
     * Encode PlantUML source for use with a PlantUML server.
     *
     * @param source the PlantUML source code
     * @return the encoded string
     * @throws IOException if compression fails
     */
    public static String encode(final String source) throws IOException {
        final byte[] utf8Bytes = source.getBytes(StandardCharsets.UTF_8);
        final byte[] deflated = deflateRaw(utf8Bytes);
        return encode64(deflated);
    }

    /**
     * Raw deflate (no zlib/gzip header) as required by PlantUML.
     */
    private static byte[] deflateRaw(final byte[] data) throws IOException {
        // The true flag selects raw deflate with no zlib header or checksum, which is the form
        // PlantUML servers inflate.
        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the stream finishes the deflater and flushes its final block. Reading baos
        // before this point would give truncated output.
        try (final DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater)) {
            dos.write(data);
        } finally {
            deflater.end();
        }
        return baos.toByteArray();
    }

    /**
     * Encode bytes using PlantUML's custom base64 alphabet.
     * 3 bytes -> 4 characters using 6-bit groups.
     */
    private static String encode64(final byte[] data) {
        final StringBuilder sb = new StringBuilder();
        final int len = data.length;
        // A final group of 1 or 2 bytes is padded with zeros and still produces 4 characters, with
        // no '=' padding. For example, 4 input bytes give 8 characters.
        for (int i = 0; i < len; i += 3) {
            final int b0 = data[i] & 0xFF;
            final int b1 = i + 1 < len ? data[i + 1] & 0xFF : 0;
            final int b2 = i + 2 < len ? data[i + 2] & 0xFF : 0;

            // Each group's 24 bits are split into four 6-bit indexes from 0 to 63, which exactly
            // cover the 64-character alphabet.
            sb.append(PLANTUML_CHARS.charAt((b0 >> 2) & 0x3F));
            sb.append(PLANTUML_CHARS.charAt(((b0 & 0x03) << 4) | ((b1 >> 4) & 0x0F)));
            sb.append(PLANTUML_CHARS.charAt(((b1 & 0x0F) << 2) | ((b2 >> 6) & 0x03)));
            sb.append(PLANTUML_CHARS.charAt(b2 & 0x3F));
        }
        return sb.toString();
    }
}
