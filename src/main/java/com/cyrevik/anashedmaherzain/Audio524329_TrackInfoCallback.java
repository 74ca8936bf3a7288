/*
 * A TrackInfoCallback that shows the result of a track-info lookup. Artist, album and year come
 * from the returned TrackInfo, or are blank when it is null, while the title and description come
 * from the audio item. It clears the lookup, refreshes the views, resets the scroll after the
 * refresh, then swaps dialog 3 for dialog 2.
 */
package com.cyrevik.anashedmaherzain;

final class Audio524329_TrackInfoCallback implements TrackInfoCallback {

    final Audio524329 activity;
    final AudioItem item;

    Audio524329_TrackInfoCallback(Audio524329 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio524329.clearTrackInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with only the item's own fields filled in.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio524329.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio524329.resetTrackInfoScroll(activity);
        activity.showDialog(2);
    }
}
