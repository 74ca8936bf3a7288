package com.cyrevik.anashedmaherzain;

import android.os.AsyncTask;

/**
 * A cancellable background lookup of a track's info. Its behaviour comes with the issue "Track
 * info".
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamStatus> {

    public interface InfoListener {
        void onTrackInfoReady(String fromUri, StreamStatus streamInfo);
    }
}
