package com.cyrevik.anashedmaherzain;

/**
 * Opens the track info dialog with only the item's title and description, the other fields empty.
 */
final class Audio524329$18 implements Runnable {

    final Audio524329 activity;
    final AudioItem item;

    Audio524329$18(Audio524329 audio_test, AudioItem audioitem)
    {
        activity = audio_test;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio524329.access$5300(activity);
        // Unlike the track info callback, this runs before the fields are filled in.
        Audio524329.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio524329.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
