package com.beltalio.djanjingbanget;

/**
 * A track resolved to the local file that plays it.
 */
public class ResolvedTrack {
    public final String path;

    ResolvedTrack(String path) {
        this.path = path;
    }
}
