package com.beltalio.djanjingbanget;

/**
 * One track of a playlist: where it comes from, where its cached file is, and the texts the
 * player shows for it.
 */
public class AudioItem {
    public String url = "";
    public String title = "";
    public String description = "";
    public String path = "";
    public String stationName = "";
    public String licenseUrl = "";
    public String trackType = "";
}
