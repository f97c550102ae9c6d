/*
 * Blanks artist, album and description when trackInfo is null and always clears the label before
 * dialog 2 is shown.
 */
package com.beltalio.djanjingbanget;

/**
 * After track info has been retrieved, fills in the song info and shows the
 * track dialog.
 */
final class Audioplayer_1602480920_c9c5ec2f49_TrackInfoCallback implements InfoCallback {

	final Audioplayer_1602480920_c9c5ec2f49 activity;

	final AudioItem item;


	Audioplayer_1602480920_c9c5ec2f49_TrackInfoCallback(Audioplayer_1602480920_c9c5ec2f49 audioplayer, AudioItem audioitem) {
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimeout();
		activity.mTitle = item.title;
		if (trackInfo != null) {
			activity.mArtist = trackInfo.artist;
			activity.mAlbum = trackInfo.album;
			activity.mTrackDesc = trackInfo.description;
		} else {
			activity.mArtist = "";
			activity.mAlbum = "";
			activity.mTrackDesc = "";
		}
		activity.mLabel = "";
		activity.mStationName = item.stationName;
		activity.adjustShowAlbum();
		activity.mInfoShown = true;
		// Unlike the timeout fallback, this frees the resolved objects only after the fields have
		// been filled.
		activity.freeResolvedObjects();
		activity.showDialog(2);
	}
}
