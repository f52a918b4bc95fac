package com.valvifen.head.sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL to a file over HTTP.
 */
public final class DownloadHelper {
    /**
     * Hears the total size, then the bytes downloaded at every interval and at the end. A true
     * return from onProgress cancels the download.
     */
    public interface Listener {
        void setTotalBytes(long totalBytes);

        int getProgressInterval();

        boolean onProgress(long downloadedBytes);
    }

    private DownloadHelper() {
    }

    /**
     * A response that is not 2xx, or whose content type is one of the unacceptable ones, fails
     * before the file is written. A failed or cancelled download leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        // The connection is opened before the outer try, so it is always disconnected, even when
        // headers or the body fail.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Redirects that are not followed count as failures here, since only 200 to 299 pass.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Only the part before ";" is compared, lower-cased, so "Audio/MPEG; charset=x"
            // matches "audio/mpeg". Entries in the set must be lower case to match.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int interval = listener.getProgressInterval();
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                // The first report comes once at least one interval has been read. An interval of
                // 0 reports after every read.
                long nextReport = interval;
                boolean cancelled = false;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded >= nextReport) {
                        cancelled = listener.onProgress(downloaded);
                        // The next report is counted from the bytes actually read. For example, an
                        // interval of 100000 with 8192-byte reads reports at 106496, then at
                        // 212992.
                        nextReport = downloaded + interval;
                    }
                }
                // The last report also hears of a cancel that came after the last interval.
                complete = !cancelled && !listener.onProgress(downloaded);
            } finally {
                // The streams are already closed here, so a partial file is deleted after its
                // writer is closed. A thrown error also deletes it.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
