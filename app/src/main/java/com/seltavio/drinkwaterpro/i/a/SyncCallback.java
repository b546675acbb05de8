/*
 * Receives DropboxSyncManager results: link callbacks carry the caller's link type, and failures
 * carry an ErrorCodeException with a numeric code.
 */
package com.seltavio.drinkwaterpro.i.a;

import com.seltavio.common.ErrorCodeException;

public interface SyncCallback {

    void onLinked(int linkType);

    void onLinkFailed(int linkType, ErrorCodeException e);

    void onUploadSuccess();

    void onUploadFailed(ErrorCodeException e);

    void onDownloadSuccess();

    void onDownloadFailed(ErrorCodeException e);

}
