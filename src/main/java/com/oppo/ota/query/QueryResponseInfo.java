/*
 * Holds the fields of one update-query response as public values, including a second set suffixed
 * Custom and JSON arrays for reminder intervals. toString renders all of them on one line. The
 * class has no other behaviour, so every field keeps its Java default, null or 0, until a caller
 * sets it.
 */
package com.oppo.ota.query;

import org.json.JSONArray;

public class QueryResponseInfo {
    public String name;
    public int type;
    public int wipe;
    public String newVersion;
    public long size;
    public String md5;
    public String autoDownloadUrl;
    public String userDownloadUrl;
    public String romVersion;
    public String description;
    public String recommonad;
    public String share;
    public String latestNews;
    public int silenceUpdate;
    public int noticeType;
    public int googlePatchLevel;
    public long needDataSpace;

    /**
     * The fields ending in Custom carry the same names as name, newVersion, size, md5 and the two
     * download URLs of the main set, plus a version name of their own.
     */
    public String nameCustom;
    public String newVersionCustom;
    public long sizeCustom;
    public String md5Custom;
    public String autoDownloadUrlCustom;
    public String userDownloadUrlCustom;
    public String versionNameCustom;

    //osVersion
    public String osVersion;
    public String androidVersion;
    public long needDataSpaceCustom;

    //remind type
    public int remindType;
    public String remindDownloadVersion;
    /**
     * The interval fields hold JSONArray references, so callers read the elements themselves; no
     * length or content is checked here.
     */
    public JSONArray downloadNoticeInterval;
    public JSONArray downloadDialogInterval;
    public String remindInstallVersion;
    public JSONArray installNoticeInterval;
    public JSONArray installDialogInterval;

    /**
     * Null fields print as "null", and each JSONArray prints as its compact JSON text, for example
     * [1,2]; the two main URL fields print under snake_case labels such as auto_download_url,
     * unlike their field names.
     */
    @Override
    public String toString() {
        // One StringBuilder collects the dozens of appends without building a new string for each
        // one.
        StringBuilder builder = new StringBuilder();
        builder.append("name=").append(name).append(", type=").append(type).append(", wipe=").append(wipe)
            .append(", newVersion=").append(newVersion).append(", size=").append(size)
            .append(", md5=").append(md5).append(", auto_download_url=").append(autoDownloadUrl)
            .append(", user_download_url=").append(userDownloadUrl).append(", romVersion=")
            .append(romVersion).append(", description=").append(description).append(", recommonad=")
            .append(recommonad).append(", share=").append(share).append(", latestNews=")
            .append(latestNews).append(", silenceUpdate=").append(silenceUpdate).append(", noticeType=")
            .append(noticeType).append(", googlePatchLevel=").append(googlePatchLevel)
            .append(", needDataSpace=").append(needDataSpace);

        builder.append(", nameCustom=").append(nameCustom).append(", newVersionCustom=").append(newVersionCustom)
            .append(", sizeCustom=").append(sizeCustom).append(", md5Custom=").append(md5Custom)
            .append(", autoDownloadUrlCustom=").append(autoDownloadUrlCustom).append(", userDownloadUrlCustom=")
            .append(userDownloadUrlCustom).append(", versionNameCustom=").append(versionNameCustom)
            .append(", osVersion=").append(osVersion).append(", androidVersion=").append(androidVersion)
            .append(", needDataSpaceCustom=").append(needDataSpaceCustom)
            .append(", remindType=").append(remindType).append(", remindDownloadVersion=").append(remindDownloadVersion)
            .append(", downloadNoticeInterval=").append(downloadNoticeInterval)
            .append(", downloadDialogInterval=").append(downloadDialogInterval)
            .append(", remindInstallVersion=").append(remindInstallVersion)
            .append(", installNoticeInterval=").append(installNoticeInterval)
            .append(", installDialogInterval=").append(installDialogInterval);

        return builder.toString();
    }
}
