/*
 * Fills the activity's six info fields for the bound item and then shows dialog 2. Title and path
 * come from the item, artist, album and genre come from the TrackInfo, and the comment is always
 * blank.
 */
package com.beltalio.djanjingbanget;

/**
 * Fills the activity's track-info fields for one item.
 */
final class Audioplayer_1602480918_8be59744aa_TrackInfoCallback implements InfoCallback
{
	final Audioplayer_1602480918_8be59744aa activity;
	final AudioItem item;
	
	Audioplayer_1602480918_8be59744aa_TrackInfoCallback(Audioplayer_1602480918_8be59744aa audioplayer, AudioItem audioitem)
	{
		super();
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.cancelTrackInfoTimeout();
		activity.infoTitle = item.title;
		if(trackinfo != null){
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		activity.adjustShowAlbum();
		activity.trackInfoReady = true;
		activity.freeResolvedObjects();
		activity.showDialog(2);
	}
}
