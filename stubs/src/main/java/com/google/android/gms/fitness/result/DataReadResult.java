// Stands in for Google Play services (Fitness): the data sets a history read found.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.Map;

public class DataReadResult implements Result {
    private final Status status;
    private final Map<DataType, DataSet> dataSets;

    public DataReadResult(Status status, Map<DataType, DataSet> dataSets) {
        this.status = status;
        this.dataSets = dataSets;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** Like the real API, asking for a type that was not read is an error. */
    public DataSet getDataSet(DataType dataType) {
        DataSet set = dataSets.get(dataType);
        if (set == null) {
            throw new IllegalArgumentException("Attempting to read data for " + dataType + ", which was not requested");
        }
        return set;
    }
}
