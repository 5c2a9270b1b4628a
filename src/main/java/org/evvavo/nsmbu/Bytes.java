/*
 * Reads the stream to its end through a 64 KiB buffer and returns every byte read; the stream is
 * not closed here.
 */
package org.evvavo.nsmbu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Bytes {
    private Bytes() {
    }

    static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[65536];
        for (int read; (read = input.read(data)) != -1;)
            output.write(data, 0, read);
        return output.toByteArray();
    }
}
