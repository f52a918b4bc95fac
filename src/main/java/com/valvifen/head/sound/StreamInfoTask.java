package com.valvifen.head.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, 7.html at the stream's own host and port. Its one
 * line holds current listeners, status, peak listeners, max listeners, unique listeners, bitrate
 * and the song title, comma-separated. A missing or unreadable page gives ShoutcastInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private final StreamInfoListener listener;

    public StreamInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        try {
            // params[0] is the stream URL. A malformed one throws MalformedURLException, an
            // IOException, and gives empty().
            URL stream = new URL(params[0]);
            // A URL without a port gives -1 here, which URL takes as the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                // The page is decoded as UTF-8.
                return parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onPostExecute runs on the main thread.
        listener.onStreamInfo(info);
    }

    private static ShoutcastInfo parse(String html) {
        // The title may itself hold commas, so it is the rest of the line after the sixth one.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A field that is not a number gives empty() rather than partial info.
            return ShoutcastInfo.empty();
        }
        info.streamName = fields[6].trim();
        return info;
    }
}
