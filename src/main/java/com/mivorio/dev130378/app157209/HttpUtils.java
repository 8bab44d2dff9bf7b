package com.mivorio.dev130378.app157209;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HttpURLConnection helpers: open a connection, check its content type, copy its body into a
 * file while reporting progress.
 */
final class HttpUtils {

    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /** Number of bytes between two onProgress calls. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpUtils() {
    }

    /** A null acceptHeader or userAgent leaves that request header unset. */
    static HttpURLConnection openConnection(String urlSpec, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlSpec).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        return conn;
    }

    /** Compares the media type of the answer, without its parameters, case-insensitively. */
    static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> unacceptableMimeTypes)
            throws IOException {
        // Connects here so the response headers, and with them the content type, are read before
        // the body is asked for.
        conn.connect();
        String contentType = conn.getContentType();
        if (contentType == null) {
            // An answer with no Content-Type counts as acceptable.
            return false;
        }
        // E.g. "audio/mpeg; charset=x" is compared as "audio/mpeg".
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body into the file, calling onProgress after each chunk and at the end. A stop
     * asked by the callback or a failure deletes the partly written file.
     */
    static void downloadToFile(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = conn.getInputStream();
            // getContentLength gives -1 when the server sends no length, and the callback gets
            // that -1.
            callback.setTotalBytes(conn.getContentLength());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            // Reports follow a chunk after the last report, not at fixed marks: with reads of up
            // to 8192 bytes, a report can land up to one read past its mark.
            long nextProgress = callback.getChunkSize();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progressBytes += count;
                if (progressBytes >= nextProgress) {
                    if (callback.onProgress(progressBytes)) {
                        // Leaves complete false, so the finally block deletes the partly written
                        // file.
                        return;
                    }
                    nextProgress = progressBytes + callback.getChunkSize();
                }
            }
            // The final report always comes, even right after a chunk report at the same count; a
            // stop asked here also deletes the file.
            complete = !callback.onProgress(progressBytes);
        } finally {
            if (in != null) {
                in.close();
            }
            conn.disconnect();
            // Only a file this call opened is deleted; a failure before it was opened leaves any
            // existing file as it was.
            if (out != null) {
                out.close();
                if (!complete) {
                    file.delete();
                }
            }
        }
    }
}
