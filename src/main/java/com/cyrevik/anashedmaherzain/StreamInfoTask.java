package com.cyrevik.anashedmaherzain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, 7.html beside the stream's uri, and reports its values.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * badUri is the requested uri again when its page failed, otherwise the empty string.
     */
    public interface InfoListener {
        void onTrackInfoReady(String fromUri, String badUri, StreamStatus status);
    }

    public interface TrackCallback {
        void onError(String text, int code);

        void onResult(TrackResult result);
    }

    private final InfoListener listener;
    private String fromUri;
    /**
     * Stays empty unless the lookup fails.
     */
    private String badUri = "";

    public StreamInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    /**
     * A page that cannot be had or read gives the empty status, and the uri becomes the bad uri.
     */
    @Override
    protected StreamStatus doInBackground(String... uris) {
        this.fromUri = uris[0];
        StreamStatus status = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(this.fromUri), "7.html").openConnection();
            // The server answers a browser with the page and any other client with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                StringBuilder page = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
                status = StreamStatus.parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null covers both a failed request and a page that parse rejects.
        if (status == null) {
            this.badUri = this.fromUri;
            return StreamStatus.empty();
        }
        return status;
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        // Runs on the main thread and is not called once the task was cancelled.
        this.listener.onTrackInfoReady(this.fromUri, this.badUri, status);
    }
}
