package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * The latest client version, its description and the url of its APK.
 */
public class ClientUpdateResponse extends JsonResponse {
    @Expose
    private String vid;
    @Expose
    private String downloadurl;
    @Expose
    private String description;

    public String getVid() {
        return vid;
    }

    public String getDownloadurl() {
        return downloadurl;
    }

    public String getDescription() {
        return description;
    }
}
