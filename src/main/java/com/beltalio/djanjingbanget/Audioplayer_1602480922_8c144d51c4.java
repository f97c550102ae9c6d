/*
 * Holds failedUri, which its ItemTrackListener fills with the string onError receives for codes -1
 * and -3. Its TrackInfoCallback fills the info strings with title and description from the item,
 * artist, album and genre from the TrackInfo, and a blank comment. It then sets trackInfoRequested
 * and shows dialog 2.
 */
package com.beltalio.djanjingbanget;

/**
 * The player screen with this variant's own info fields and callbacks.
 */
public class Audioplayer_1602480922_8c144d51c4 extends PlayerActivity {

    String failedUri;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoRequested;

    @Override
    String infoText() {
        // The argument order must match the placeholders of track_info_genre_description.
        return getString(R.string.track_info_genre_description,
            infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    @Override
    TrackResolver.ItemListener createItemListener(AudioItem item) {
        return new Audioplayer_1602480922_8c144d51c4_ItemTrackListener(this, item);
    }

    @Override
    InfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1602480922_8c144d51c4_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1602480922_8c144d51c4_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoErrorNotifier() {
        return new Audioplayer_1602480922_8c144d51c4_TrackInfoErrorNotifier(this);
    }
}
