/*
 * Carries a stream lookup's outcome back to an Audio524329 screen: a result is shown for the item
 * the lookup was made for, and an error's text is kept in lastBadHtml only for codes -3 and -1.
 */
package com.cyrevik.anashedmaherzain;

final class Audio524329_StreamTrackCallback implements StreamInfoTask.TrackCallback {

    final Audio524329 activity;
    final AudioItem item;

    Audio524329_StreamTrackCallback(Audio524329 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String text, int code)
    {
        if (code == -3 || code == -1)
            activity.lastBadHtml = text;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        Audio524329.showTrackResult(activity, item, result);
    }
}
