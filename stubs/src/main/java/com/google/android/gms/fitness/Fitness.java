// Stands in for Google Play services (Fitness): keeps the sessions and data sets it is given in
// memory for the life of the process, and reads them back.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Fitness {
    public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API");
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
    public static final Api CONFIG_API = new Api("Fitness.CONFIG_API");
    public static final SessionsApi SessionsApi = new SessionsApi();
    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final ConfigApi ConfigApi = new ConfigApi();

    /**
     * Each call ignores its client argument, so every client shares these lists; nothing is
     * written to storage, so the data is lost when the process ends, unlike the real API.
     */
    private static final List<Session> sessions = new ArrayList<>();
    private static final List<DataSet> dataSets = new ArrayList<>();

    private Fitness() {
    }

    public static final class SessionsApi {
        private SessionsApi() {
        }

        public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
            synchronized (dataSets) {
                sessions.add(request.getSession());
                dataSets.addAll(request.getDataSets());
            }
            return new PendingResult<>(new Status(0));
        }
    }

    public static final class HistoryApi {
        private HistoryApi() {
        }

        /** Every stored point of a requested type whose end time falls in [start, end). */
        public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
            long start = request.getStartTime(TimeUnit.MILLISECONDS);
            long end = request.getEndTime(TimeUnit.MILLISECONDS);
            Map<DataType, DataSet> found = new HashMap<>();
            for (DataType type : request.getDataTypes()) {
                found.put(type, DataSet.create(new DataSource.Builder().setDataType(type).build()));
            }
            synchronized (dataSets) {
                for (DataSet set : dataSets) {
                    DataSet target = found.get(set.getDataType());
                    if (target == null) {
                        continue;
                    }
                    for (DataPoint point : set.getDataPoints()) {
                        long time = point.getEndTime(TimeUnit.MILLISECONDS);
                        if (time >= start && time < end) {
                            target.add(point);
                        }
                    }
                }
            }
            return new PendingResult<>(new DataReadResult(new Status(0), found));
        }
    }

    public static final class ConfigApi {
        private ConfigApi() {
        }

        /** Turning Fit off for the app removes the data the app stored. */
        public PendingResult<Status> disableFit(GoogleApiClient client) {
            synchronized (dataSets) {
                sessions.clear();
                dataSets.clear();
            }
            return new PendingResult<>(new Status(0));
        }
    }
}
