package com.beltalio.djanjingbanget;

/**
 * Same result as the track-info callback given no info: fields blanked, title and station taken
 * from the item, dialog 2 shown. Here freeResolvedObjects runs before the fields are set.
 */
final class Audioplayer_1602480920_c9c5ec2f49_TrackInfoFallback implements Runnable {
    final Audioplayer_1602480920_c9c5ec2f49 activity;
    final AudioItem item;

    Audioplayer_1602480920_c9c5ec2f49_TrackInfoFallback(Audioplayer_1602480920_c9c5ec2f49 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.freeResolvedObjects();
        activity.mTitle = item.title;
        activity.mArtist = "";
        activity.mAlbum = "";
        activity.mTrackDesc = "";
        activity.mLabel = "";
        activity.mStationName = item.stationName;
        activity.adjustShowAlbum();
        activity.mInfoShown = true;
        activity.showDialog(2);
    }
}
