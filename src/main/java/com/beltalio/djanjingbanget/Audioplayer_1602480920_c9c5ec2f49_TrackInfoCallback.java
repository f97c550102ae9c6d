package com.beltalio.djanjingbanget;

/**
 * After track info has been retrieved, fills in the song info and shows the
 * track dialog.
 */
final class Audioplayer_1602480920_c9c5ec2f49_TrackInfoCallback implements InfoCallback {

	final Audioplayer_1602480920_c9c5ec2f49 this$0;

	final AudioItem val$item;


	Audioplayer_1602480920_c9c5ec2f49_TrackInfoCallback(Audioplayer_1602480920_c9c5ec2f49 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoTimeout();
		this$0.mTitle = val$item.title;
		// A null trackInfo still shows the dialog, with artist, album and description blanked
		// instead of kept from the previous track.
		if (trackInfo != null) {
			this$0.mArtist = trackInfo.artist;
			this$0.mAlbum = trackInfo.album;
			this$0.mTrackDesc = trackInfo.description;
		} else {
			this$0.mArtist = "";
			this$0.mAlbum = "";
			this$0.mTrackDesc = "";
		}
		this$0.mLabel = "";
		this$0.mStationName = val$item.stationName;
		this$0.adjustShowAlbum();
		this$0.mPlaying = true;
		this$0.freeResolvedObjects();
		this$0.showDialog(2);
	}
}
