/*
 * Carries the sync bookkeeping of one record as plain fields with no logic; the times are longs
 * and syncStatus an int whose values are not defined here.
 */
package com.seltavio.drinkwaterpro.model;

/**
 * Sync state of a record with a partner app, a row of the sync_info table.
 */
public class DrinkRecordBase {

    /**
     * Has a getter but no setter, so outside code can only read it; partner, in turn, can only be
     * written.
     */
    private long id;
    private String uuid;
    private long createTime;
    private long updateTime;
    private int syncStatus;
    private String partner;

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }
}
