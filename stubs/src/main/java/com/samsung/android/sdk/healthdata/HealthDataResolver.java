// Stand-in for the Samsung Health Data SDK's HealthDataResolver: reads, inserts, updates and deletes records
// of the in-process store (HealthDataStore) by data type and filter.
package com.samsung.android.sdk.healthdata;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works on a static record list shared within this process and checks no permissions, while
 * Samsung's resolver goes through the Samsung Health service and needs granted read or write
 * permissions.
 */
public class HealthDataResolver {
    private final Handler handler;

    /**
     * The store argument is ignored, so every resolver sees the same records whichever store it is
     * given.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.handler = handler;
    }

    /**
     * The read is done in full before this returns, while Samsung's read runs asynchronously and
     * reports through the result holder's listener.
     */
    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (HealthDataStore.RECORDS) {
            for (Map<String, Object> record : HealthDataStore.records(request.dataType)) {
                if (request.filter == null || request.filter.matches(record)) rows.add(new LinkedHashMap<>(record));
            }
        }
        if (request.sortProperty != null) {
            final String property = request.sortProperty;
            final int sign = request.sortOrder == SortOrder.DESC ? -1 : 1;
            Collections.sort(rows, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    Object va = a.get(property), vb = b.get(property);
                    if (va == null || vb == null) return va == vb ? 0 : (va == null ? 1 : -1);
                    return sign * Filter.compare(va, vb);
                }
            });
        }
        if (request.count > 0) {
            int from = Math.min(request.offset, rows.size());
            rows = rows.subList(from, Math.min(from + request.count, rows.size()));
        }
        // Columns are datauuid plus every key in the returned rows, so an empty result has only
        // datauuid; Samsung Health returns the data type's properties, or those chosen with
        // setProperties, which this builder lacks.
        Set<String> columns = new LinkedHashSet<>();
        columns.add("datauuid");
        for (Map<String, Object> row : rows) columns.addAll(row.keySet());
        String[] names = columns.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(names, rows.size());
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) values[i] = row.get(names[i]);
            cursor.addRow(values);
        }
        return new ReadyResultHolder<>(new ReadResult(cursor), handler);
    }

    /**
     * Records get only datauuid, the source device and the given fields; Samsung Health also fills
     * in fields such as creation time, update time and the writing package.
     */
    public HealthResultHolder<HealthResultHolder.BaseResult> insert(InsertRequest request) {
        synchronized (HealthDataStore.RECORDS) {
            List<Map<String, Object>> records = HealthDataStore.records(request.dataType);
            for (HealthData data : request.data) {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("datauuid", data.getUuid());
                if (data.getSourceDevice() != null) record.put("deviceuuid", data.getSourceDevice());
                record.putAll(data.values);
                records.add(record);
            }
        }
        return changed(request.dataType, request.data.size());
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> update(UpdateRequest request) {
        int count = 0;
        synchronized (HealthDataStore.RECORDS) {
            for (Map<String, Object> record : HealthDataStore.records(request.dataType)) {
                if (request.filter == null || request.filter.matches(record)) {
                    if (request.data.getSourceDevice() != null) record.put("deviceuuid", request.data.getSourceDevice());
                    record.putAll(request.data.values);
                    count++;
                }
            }
        }
        return changed(request.dataType, count);
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> delete(DeleteRequest request) {
        int count = 0;
        synchronized (HealthDataStore.RECORDS) {
            Iterator<Map<String, Object>> it = HealthDataStore.records(request.dataType).iterator();
            while (it.hasNext()) {
                if (request.filter == null || request.filter.matches(it.next())) {
                    it.remove();
                    count++;
                }
            }
        }
        return changed(request.dataType, count);
    }

    /**
     * The count only decides whether observers hear of the change and is not put in the result,
     * whereas Samsung's results report it through getCount.
     */
    private HealthResultHolder<HealthResultHolder.BaseResult> changed(String dataType, int count) {
        if (count > 0) HealthDataObserver.notifyChange(dataType);
        return new ReadyResultHolder<>(new HealthResultHolder.BaseResult(HealthResultHolder.BaseResult.STATUS_SUCCESSFUL), handler);
    }

    public enum SortOrder {
        ASC, DESC
    }

    public abstract static class Filter {
        abstract boolean matches(Map<String, Object> record);

        public static <T> Filter eq(final String property, final T value) {
            return new Filter() {
                @Override
                boolean matches(Map<String, Object> record) {
                    Object v = record.get(property);
                    return v != null && value != null && compare(v, value) == 0;
                }
            };
        }

        public static <T extends Comparable<T>> Filter greaterThanEquals(final String property, final T value) {
            return new Filter() {
                @Override
                boolean matches(Map<String, Object> record) {
                    Object v = record.get(property);
                    return v != null && compare(v, value) >= 0;
                }
            };
        }

        public static Filter and(final Filter filter, final Filter... filters) {
            return new Filter() {
                @Override
                boolean matches(Map<String, Object> record) {
                    if (!filter.matches(record)) return false;
                    for (Filter f : filters) if (!f.matches(record)) return false;
                    return true;
                }
            };
        }

        public static Filter or(final Filter filter, final Filter... filters) {
            return new Filter() {
                @Override
                boolean matches(Map<String, Object> record) {
                    if (filter.matches(record)) return true;
                    for (Filter f : filters) if (f.matches(record)) return true;
                    return false;
                }
            };
        }

        /** Numbers compare by value whatever their boxed type; anything else compares as text. */
        static int compare(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return a.toString().compareTo(b.toString());
        }
    }

    public static class ReadRequest {
        final String dataType;
        final Filter filter;
        final String sortProperty;
        final SortOrder sortOrder;
        final int offset;
        final int count;

        ReadRequest(Builder b) {
            dataType = b.dataType;
            filter = b.filter;
            sortProperty = b.sortProperty;
            sortOrder = b.sortOrder;
            offset = b.offset;
            count = b.count;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;
            private String sortProperty;
            private SortOrder sortOrder;
            private int offset;
            private int count;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public Builder setSort(String property, SortOrder order) {
                sortProperty = property;
                sortOrder = order;
                return this;
            }

            public Builder setResultCount(int offset, int count) {
                this.offset = offset;
                this.count = count;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(this);
            }
        }
    }

    public static class InsertRequest {
        final String dataType;
        final List<HealthData> data = new ArrayList<>();

        InsertRequest(String dataType) {
            this.dataType = dataType;
        }

        public void addHealthData(HealthData healthData) {
            data.add(healthData);
        }

        public static class Builder {
            private String dataType;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public InsertRequest build() {
                return new InsertRequest(dataType);
            }
        }
    }

    public static class DeleteRequest {
        final String dataType;
        final Filter filter;

        DeleteRequest(String dataType, Filter filter) {
            this.dataType = dataType;
            this.filter = filter;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public DeleteRequest build() {
                return new DeleteRequest(dataType, filter);
            }
        }
    }

    public static class UpdateRequest {
        final String dataType;
        final Filter filter;
        final HealthData data;

        UpdateRequest(String dataType, Filter filter, HealthData data) {
            this.dataType = dataType;
            this.filter = filter;
            this.data = data;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;
            private HealthData data;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public Builder setHealthData(HealthData data) {
                this.data = data;
                return this;
            }

            public UpdateRequest build() {
                return new UpdateRequest(dataType, filter, data);
            }
        }
    }

    public static class ReadResult extends HealthResultHolder.BaseResult {
        private final Cursor cursor;

        ReadResult(Cursor cursor) {
            super(STATUS_SUCCESSFUL);
            this.cursor = cursor;
        }

        public Cursor getResultCursor() {
            return cursor;
        }
    }
}
