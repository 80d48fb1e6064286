/*
 * Copies a whole stream into a direct ByteBuffer whose position is back at 0.
 */
package com.netease.rum.plugin.memory.memory_advice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrayUtils {
    /** Reads the stream to its end into a direct buffer in native byte order. */
    public static ByteBuffer streamToDirectByteBuffer(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The loop ends when read returns -1 at the end of the stream, and also when it returns 0.
        for (int n; (n = is.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // Native byte order applies to the buffer's multi-byte reads, such as getInt. It does not
        // change the bytes themselves.
        ByteBuffer bb = ByteBuffer.allocateDirect(out.size()).order(ByteOrder.nativeOrder());
        bb.put(out.toByteArray());
        // The position is reset after put, so readers start at the first byte.
        bb.rewind();
        return bb;
    }
}
