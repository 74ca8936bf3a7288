package com.cyrevik.anashedmaherzain;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A cancellable background lookup of a track's info; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamStatus> {

    public interface InfoListener {
        /**
         * StreamInfoTask declares its own InfoListener with a bad uri as well; inside that class
         * the name means its own.
         */
        void onTrackInfoReady(String fromUri, StreamStatus streamInfo);
    }

    /**
     * Reads the tags of a file (a path) or of an asset (a descriptor, closed after). A track has no
     * stream values, so its status is empty, or null when the track cannot be read.
     */
    static StreamStatus readTags(String path, AssetFileDescriptor descriptor) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (descriptor != null) {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } else {
                retriever.setDataSource(path);
            }
            return StreamStatus.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released before the descriptor it reads from is closed.
            try {
                retriever.release();
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
