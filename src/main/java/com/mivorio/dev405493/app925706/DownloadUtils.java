/*
 * Downloads one HTTP resource into a file through HttpURLConnection. It writes into a sibling
 * .part file and renames that onto the target only after the whole body has been read, so the
 * target never holds part of a download. A ProgressListener is told the expected size, picks the
 * buffer size, is called after each read, and can stop the transfer. The connection is
 * disconnected in every case.
 */
package com.mivorio.dev405493.app925706;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file.
 */
final class DownloadUtils {

    interface ProgressListener {
        /**
         * Called with the bytes downloaded so far.
         * @return true to stop the download
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);

        /** The most bytes to read between two progress calls. */
        int computeChunkSize();
    }

    private DownloadUtils() {
    }

    /**
     * Downloads fromUri into target, asking for the acceptHeader types (null for any). A response
     * of one of the unacceptable types (null for none) is rejected, so it is not stored as the
     * file. A download the listener stops leaves no file and returns false.
     * @throws IOException when the server refuses, answers with an unacceptable type, or the
     * transfer fails
     */
    static boolean download(String fromUri, File target, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before this
            // call.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Parameters are dropped before the lookup, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg". The match is exact, case included.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type: " + contentType);
            }
            // An unknown length, which the connection gives as -1, is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            int chunkSize = listener.computeChunkSize();

            // The .part file sits next to the target, so the rename stays within the same folder.
            File partial = new File(target.getPath() + ".part");
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[chunkSize];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress is the running total, not the last read: after reads of 8192 and
                    // 4000 bytes the listener gets 12192.
                    if (listener.onProgress(bytes)) {
                        // The stream is closed before the delete so the file is no longer held
                        // open; the later close from try-with-resources changes nothing.
                        out.close();
                        partial.delete();
                        return false;
                    }
                }
            }
            if (!partial.renameTo(target)) {
                // The .part file is removed when the rename fails, so nothing is left behind.
                partial.delete();
                throw new IOException("Unable to write " + target);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
