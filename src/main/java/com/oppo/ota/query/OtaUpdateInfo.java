/*
 * Plain mutable holder for one update's state, version texts, sizes, type and download URL, with a
 * field-by-field copy constructor.
 */
package com.oppo.ota.query;

public class OtaUpdateInfo {
    public int state = 0;
    public String versionName;
    public String descripstion;
    public long size = 0;
    public String romNews;
    public long downloadedSize = 0;
    public int type;
    public String url;
    public String recommonad;
    public String news;
    public String osVersion;
    public String androidVersion;

    public OtaUpdateInfo() {
    }

    /**
     * Copies every field shallowly, so strings become shared references to immutable objects; a
     * null info throws NullPointerException.
     */
    public OtaUpdateInfo(OtaUpdateInfo info) {
        state = info.state;
        versionName = info.versionName;
        descripstion = info.descripstion;
        size = info.size;
        romNews = info.romNews;
        downloadedSize = info.downloadedSize;
        type = info.type;
        url = info.url;
        recommonad = info.recommonad;
        news = info.news;
        osVersion = info.osVersion;
        androidVersion = info.androidVersion;
    }
}
