package com.cyrevik.anashedmaherzain;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an asset track's tags. Its behaviour comes with the issue "Track info".
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoListener listener) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    protected StreamStatus doInBackground(AssetFileDescriptor... descriptors) {
        throw new UnsupportedOperationException("issue 4");
    }
}
