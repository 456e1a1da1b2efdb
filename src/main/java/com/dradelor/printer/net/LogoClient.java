package com.dradelor.printer.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a store logo.
 *
 * <p>The app fetches the logo itself and hands the printer finished pixels
 * rather than a link. This sends no credentials and uses no app headers.
 */
public class LogoClient {

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 5000;

    /**
     * Anything bigger than this is treated as a failure rather than decoded.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * Fetch {@code url} and return its bytes, or null for any failure.
     * Blocks, so call it off the main thread.
     */
    public static byte[] fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    if (buffer.size() + read > MAX_BYTES) return null;
                    buffer.write(chunk, 0, read);
                }
                return buffer.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
