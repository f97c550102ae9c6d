/*
 * Ends a track-info request without TrackInfo. The result is the same as the callback given null,
 * except that freeResolvedObjects runs before the fields are set instead of after.
 */
package com.beltalio.djanjingbanget;

/**
 * Fills the track info from the item alone.
 */
final class Audioplayer_1602480918_8be59744aa_TrackInfoFallback implements Runnable
{

	final Audioplayer_1602480918_8be59744aa activity;
	final AudioItem item;
	
	Audioplayer_1602480918_8be59744aa_TrackInfoFallback(Audioplayer_1602480918_8be59744aa audioplayer, AudioItem audioitem)
	{
		super();
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.cancelTrackInfoTimeout();
		activity.freeResolvedObjects();
		activity.infoTitle = item.title;
		// These are blanked so that dialog 2 never shows the previous track's artist, album or
		// genre.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		activity.adjustShowAlbum();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
