package com.beltalio.djanjingbanget;

/**
 * Same result as the track-info callback given no info: fields blanked, title and station taken
 * from the item, dialog 2 shown. Here freeResolvedObjects runs before the fields are set.
 */
final class Audioplayer_1602480920_c9c5ec2f49_TrackInfoFallback implements Runnable {
    final Audioplayer_1602480920_c9c5ec2f49 this$0;
    final AudioItem val$item;

    Audioplayer_1602480920_c9c5ec2f49_TrackInfoFallback(Audioplayer_1602480920_c9c5ec2f49 paramAudioplayer_1602480920_c9c5ec2f49, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1602480920_c9c5ec2f49;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoTimeout();
        this$0.freeResolvedObjects();
        this$0.mTitle = val$item.title;
        this$0.mArtist = "";
        this$0.mAlbum = "";
        this$0.mTrackDesc = "";
        this$0.mLabel = "";
        this$0.mStationName = val$item.stationName;
        this$0.adjustShowAlbum();
        this$0.mPlaying = true;
        this$0.showDialog(2);
    }
}
