package com.cyrevik.anashedmaherzain;

/**
 * Error and result callback for a stream info lookup of one audio item.
 */
final class Audio524329$16 implements StreamInfoTask.TrackCallback {

    final Audio524329 activity;
    final AudioItem item;

    Audio524329$16(Audio524329 audio_test, AudioItem audioitem)
    {
        activity = audio_test;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the returned text; other error codes are dropped.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audio524329.access$3300(activity, item, trackresult);
    }
}
