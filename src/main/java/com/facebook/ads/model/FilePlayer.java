/*
 * Immutable record of one downloadable file: its url, its resolution label and the Movix it
 * belongs to. It is Serializable, so DownloadService can carry it as an intent extra and keep it
 * as the current download.
 */
package com.facebook.ads.model;

import java.io.Serializable;

import mega.internal.hd.network.model.Movix;

/**
 * One downloadable file of a movie: its url and resolution.
 */
public class FilePlayer implements Serializable {
    private final String url;
    private final String resolution;
    private final Movix movix;

    public FilePlayer(String url, String resolution, Movix movix) {
        this.url = url;
        this.resolution = resolution;
        this.movix = movix;
    }

    public String getUrl() {
        return url;
    }

    public String getResolution() {
        return resolution;
    }

    public Movix getMovix() {
        return movix;
    }
}
