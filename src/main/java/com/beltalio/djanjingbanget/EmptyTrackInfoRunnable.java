/*
 * Shows track info for an item using only its title and description, with artist, album, year and
 * comment blanked, after removing one dialog, cancelling the info timeout and freeing resolved
 * objects; infoDialogPending is set before showDialog.
 */
package com.beltalio.djanjingbanget;

final class EmptyTrackInfoRunnable implements Runnable {

			final Audioplayer_1602480918_6e12552544 player;
			final AudioItem item;

			EmptyTrackInfoRunnable(Audioplayer_1602480918_6e12552544 player, AudioItem audioitem) {
				this.player = player;
				item = audioitem;
			}

			@Override
			public final void run() {
				player.removeDialog(3);
				player.cancelTrackInfoTimeout();
				player.freeResolvedObjects();
				player.infoTitle = item.title;
				player.infoArtist = "";
				player.infoAlbum = "";
				player.infoYear = "";
				player.infoComment = "";
				player.infoDescription = item.description;
				player.adjustShowAlbum();
				player.infoDialogPending = true;
				player.showDialog(2);
			}
		}
