// Stands in for Google Play services (Drive query): the metadata fields a query can match.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField {
    public static final SearchableField TITLE = new SearchableField() {
        @Override
        String valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };
    public static final SearchableField MIME_TYPE = new SearchableField() {
        @Override
        String valueOf(Metadata metadata) {
            return metadata.getMimeType();
        }
    };

    private SearchableField() {
    }

    abstract String valueOf(Metadata metadata);
}
