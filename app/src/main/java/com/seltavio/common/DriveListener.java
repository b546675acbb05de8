package com.seltavio.common;

/**
 * Results of GoogleDriveSync uploads and downloads. The flag is the operation the caller started
 * (e.g. 1001 manual backup, 1003 auto backup, 1004 restore).
 */
public interface DriveListener {

    void onUploadSucceeded(int flag);

    void onUploadFailed(int flag, int errorCode);

    void onDownloadSucceeded(int flag);

    void onDownloadFailed(int flag, int errorCode);

    void onCancelled(int flag);
}
