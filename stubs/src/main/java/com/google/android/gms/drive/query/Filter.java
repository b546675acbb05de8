// Stands in for Google Play services (Drive query): a condition on a file's metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filter {
    private final SearchableField field;
    private final String value;

    Filter(SearchableField field, String value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Metadata metadata) {
        return value.equals(field.valueOf(metadata));
    }
}
