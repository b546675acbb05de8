// Stands in for Google Play services (Fitness): a field of a data type.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final int FORMAT_FLOAT = 2;
    public static final Field FIELD_WEIGHT = new Field("weight", FORMAT_FLOAT);

    private final String name;
    private final int format;

    private Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    @Override
    public String toString() {
        return name + "(" + format + ")";
    }
}
