// Stands in for Google Play services (Fitness): one reading with a time and a value per field.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final Map<Field, Value> values = new LinkedHashMap<>();
    private long startMillis;
    private long endMillis;

    DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        for (Field field : dataSource.getDataType().getFields()) {
            values.put(field, new Value());
        }
    }

    /** A reading at one instant: start and end are the same. */
    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        startMillis = endMillis = unit.toMillis(timestamp);
        return this;
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        Value value = values.get(field);
        if (value == null) {
            throw new IllegalArgumentException(field + " not in " + dataSource.getDataType());
        }
        return value;
    }

    @Override
    public String toString() {
        return "DataPoint{" + dataSource.getDataType() + values + "@" + startMillis + "-" + endMillis + "}";
    }
}
