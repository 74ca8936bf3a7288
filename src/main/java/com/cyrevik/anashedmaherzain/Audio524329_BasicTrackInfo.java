/*
 * A Runnable that shows track info built only from the audio item's title and description, with
 * artist, album, year and stream fields blanked. It clears any pending lookup, resets the scroll,
 * refreshes the views, then swaps dialog 3 for dialog 2.
 */
package com.cyrevik.anashedmaherzain;

final class Audio524329_BasicTrackInfo implements Runnable {

    final Audio524329 activity;
    final AudioItem item;

    Audio524329_BasicTrackInfo(Audio524329 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio524329.clearTrackInfoLookup(activity);
        Audio524329.resetTrackInfoScroll(activity);
        // Every field is overwritten, so nothing from an earlier track is left on screen.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio524329.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
