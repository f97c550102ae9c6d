package com.beltalio.djanjingbanget;

/**
 * Receives the info of a track on the main thread.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
