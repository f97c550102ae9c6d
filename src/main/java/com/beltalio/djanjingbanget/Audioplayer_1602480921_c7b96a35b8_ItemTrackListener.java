package com.beltalio.djanjingbanget;

// Hands a resolved track for an item to the player and keeps the message
// of failures with code -3 or -1.
final class Audioplayer_1602480921_c7b96a35b8_ItemTrackListener implements TrackResolver.ItemListener {

        final Audioplayer_1602480921_c7b96a35b8 owner;
        final AudioItem item;

        Audioplayer_1602480921_c7b96a35b8_ItemTrackListener(
        final Audioplayer_1602480921_c7b96a35b8 owner,
        final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResolved(final ResolvedTrack resolvedTrack) {
            owner.onTrackResolved(item, resolvedTrack);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Failures with any other code leave errorMessage unchanged, and nothing else is done
            // here.
            if (code == -3 || code == -1) {
                owner.
                errorMessage = message;
            }
        }
    }
