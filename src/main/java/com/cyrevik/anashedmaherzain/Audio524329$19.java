package com.cyrevik.anashedmaherzain;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio524329$19 implements Runnable {

    final Audio524329 activity;

    Audio524329$19(Audio524329 audio_test)
    {
        activity = audio_test;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
