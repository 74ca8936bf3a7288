package com.cyrevik.anashedmaherzain;

/**
 * Fetches a live stream's status page. Its behaviour comes with the issue "Track info".
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public interface InfoListener {
        void onTrackInfoReady(String fromUri, String badUri, StreamStatus status);
    }

    public interface TrackCallback {
        void onError(String text, int code);

        void onResult(TrackResult result);
    }

    public StreamInfoTask(InfoListener listener) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    protected StreamStatus doInBackground(String... uris) {
        throw new UnsupportedOperationException("issue 4");
    }
}
