/*
 * Passes a resolved track to the player's onTrackResolved together with the item it was created
 * for.
 */
package com.beltalio.djanjingbanget;

final class ItemResolveListener implements TrackResolver.ItemListener {
            final Audioplayer_1602480918_6e12552544 player;
            final AudioItem item;

            ItemResolveListener(Audioplayer_1602480918_6e12552544 player, AudioItem audioitem) {
                this.player = player;
                item = audioitem;
            }

            @Override
            public final void onResolved(ResolvedTrack result) {
                player.onTrackResolved(item, result);
            }

            @Override
            public final void onError(String id, int error) {
                // Only error codes -3 and -1 record the id in failedItemId; any other code is
                // ignored.
                if (error == -3 || error == -1) {
                    player.failedItemId = id;
                }
            }
        }
