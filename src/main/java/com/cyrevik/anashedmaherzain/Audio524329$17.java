package com.cyrevik.anashedmaherzain;

/**
 * Shows the track info dialog once track info for the item arrives.
 */
final class Audio524329$17 implements TrackInfoCallback {

    final Audio524329 activity;
    final AudioItem item;

    Audio524329$17(Audio524329 audio_test, AudioItem audioitem)
    {
        activity = audio_test;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two never overlap.
        activity.removeDialog(3);
        Audio524329.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio524329.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio524329.access$5500(activity);
        activity.showDialog(2);
    }
}
