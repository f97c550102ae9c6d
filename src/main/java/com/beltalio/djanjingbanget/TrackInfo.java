package com.beltalio.djanjingbanget;

/**
 * What is known about a track beyond its playlist entry. A field nothing gives stays "".
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String genre = "";
    public String year = "";
    public String description = "";
    public String artUrl = "";
    public String infoUrl = "";
}
