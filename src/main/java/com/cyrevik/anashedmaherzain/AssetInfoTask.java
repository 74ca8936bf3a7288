package com.cyrevik.anashedmaherzain;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an asset track's tags from its descriptor and reports the result; an asset has no uri of
 * its own to report.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final InfoListener listener;

    public AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, and a call with none throws.
        return readTags(null, descriptors[0]);
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        // The uri is null because an asset has none.
        this.listener.onTrackInfoReady(null, status);
    }
}
