// Stands in for Google Play services (Drive): the metadata found by a query.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    @Override
    public Iterator<Metadata> iterator() {
        return new ArrayList<>(items).iterator();
    }

    public void close() {
        items = new ArrayList<>();
    }
}
