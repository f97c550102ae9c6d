/*
 * Fills the player's info fields from the fetched TrackInfo plus the item's title and description,
 * then frees resolved objects and shows the next dialog with infoDialogPending set.
 */
package com.beltalio.djanjingbanget;

final class TrackInfoDialogCallback implements InfoCallback {
			final Audioplayer_1602480918_6e12552544 player;
			final AudioItem item;

			TrackInfoDialogCallback(Audioplayer_1602480918_6e12552544 player, AudioItem audioitem) {
				this.player = player;
				item = audioitem;
			}

			@Override
			public final void onTrackInfo(TrackInfo info) {
				player.removeDialog(3);
				player.cancelTrackInfoTimeout();
				player.infoTitle = item.title;
				// A null TrackInfo yields empty strings, the same values EmptyTrackInfoRunnable
				// sets.
				if (info != null) {
					player.infoArtist = info.artist;
					player.infoAlbum = info.album;
					player.infoYear = info.year;
				} else {
					player.infoArtist = "";
					player.infoAlbum = "";
					player.infoYear = "";
				}
				player.infoComment = "";
				player.infoDescription = item.description;
				player.adjustShowAlbum();
				player.infoDialogPending = true;
				player.freeResolvedObjects();
				player.showDialog(2);
			}
		}
