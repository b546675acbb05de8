// Stands in for Google Play services (Drive): the id of a file in the app folder.
package com.google.android.gms.drive;

public final class DriveId {
    final String id;

    DriveId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "DriveId:" + id;
    }
}
