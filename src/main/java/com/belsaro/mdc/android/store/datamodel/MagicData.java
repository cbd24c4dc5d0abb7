package com.belsaro.mdc.android.store.datamodel;

import com.belsaro.android.lib.model.JSONModel;

/**
 * One row of a JS "data group" (table magicdata): the group, its status and a category/key/data
 * entry. Rows of committed groups are sent by the next sync and deleted once it has succeeded.
 */
public class MagicData extends JSONModel {

    /** Being edited by the bundle; not sent. */
    public static final int STATUS_OPEN = 0;
    /** Committed by the bundle; the next sync sends it. */
    public static final int STATUS_COMMITTED = 1;
    /** Handed to a sync that has not ended yet; deleted when it succeeds, sent again otherwise. */
    public static final int STATUS_SENT = 2;

    private final String bundleid;
    private final String groupid;
    private final int status;
    private final String category;
    private final String key;
    private final String data;

    public MagicData(String bundleid, String groupid, int status, String category, String key, String data) {
        this.bundleid = bundleid;
        this.groupid = groupid;
        this.status = status;
        this.category = category;
        this.key = key;
        this.data = data;
    }

    public String getGroupid() {
        return groupid;
    }

    public int getStatus() {
        return status;
    }

    public String getCategory() {
        return category;
    }

    public String getKey() {
        return key;
    }

    public String getData() {
        return data;
    }
}
