// Stand-in for the third-party class com.tinyline.util.a, which cannot be had; built from its only caller (pica.PinyinIme).
package com.tinyline.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream wrapper filter. PinyinIme wraps the /data.mdb resource in it, skips the 11-byte
 * header and reads UTF-16LE characters through it. data.mdb is shipped in its plainest form, so
 * this filter passes the bytes through unchanged. skip is InputStream's own, which reads the bytes
 * it skips, so the header is always passed whole (a wrapped stream's skip may skip fewer).
 */
public class a extends InputStream {
    private InputStream in;

    public a(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
