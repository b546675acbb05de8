// Stands in for Google Play services (Drive): metadata to set on a file of the app folder.
package com.google.android.gms.drive;

import java.util.Properties;

public final class MetadataChangeSet {
    final Properties values;

    private MetadataChangeSet(Properties values) {
        this.values = values;
    }

    public static final class Builder {
        private final Properties values = new Properties();

        public Builder setTitle(String title) {
            values.setProperty("title", title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            values.setProperty("mimeType", mimeType);
            return this;
        }

        /**
         * Stored only as a property; nothing here indexes the text, unlike the real Drive service.
         */
        public Builder setIndexableText(String text) {
            values.setProperty("indexableText", text);
            return this;
        }

        public Builder setPinned(boolean pinned) {
            values.setProperty("pinned", String.valueOf(pinned));
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet((Properties) values.clone());
        }
    }
}
