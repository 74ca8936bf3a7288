/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.cyrevik.anashedmaherzain;

import android.widget.Toast;

final class Audio524329_TrackInfoError implements Runnable {

    final Audio524329 activity;

    Audio524329_TrackInfoError(Audio524329 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
