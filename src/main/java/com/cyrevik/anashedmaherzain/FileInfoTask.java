package com.cyrevik.anashedmaherzain;

/**
 * Reads a file track's tags. Its behaviour comes with the issue "Track info".
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(InfoListener listener) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    protected StreamStatus doInBackground(String... paths) {
        throw new UnsupportedOperationException("issue 4");
    }
}
