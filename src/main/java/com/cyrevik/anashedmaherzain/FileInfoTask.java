package com.cyrevik.anashedmaherzain;

/**
 * Reads a file track's tags and reports the result with the file's path.
 */
public class FileInfoTask extends TrackInfoTask<String> {
    private final InfoListener listener;
    private String path;

    public FileInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... paths) {
        // Stored for onPostExecute, which runs on the main thread once doInBackground returns.
        this.path = paths[0];
        return readTags(this.path, null);
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        this.listener.onTrackInfoReady(this.path, status);
    }
}
