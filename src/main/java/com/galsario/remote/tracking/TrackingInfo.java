package com.galsario.remote.tracking;

/**
 * The base entry that heads every report: the app, the platform type, the OS version and the
 * device's uuid. toString gives the entry's part of the refer text.
 */
public class TrackingInfo {

    private String appId;
    int type;
    private String osVersion;
    private String uuid;

    public TrackingInfo setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public TrackingInfo setType(int type) {
        this.type = type;
        return this;
    }

    public TrackingInfo setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public TrackingInfo setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * @throws IllegalArgumentException when a field the collector needs is missing
     */
    public void validate() throws IllegalArgumentException {
        require("appId", appId);
        require("uuid", uuid);
    }

    static void require(String name, String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " is empty");
        }
    }

    @Override
    public String toString() {
        return "appId=" + appId + ",type=" + type + ",osVersion=" + osVersion + ",uuid=" + uuid;
    }
}
