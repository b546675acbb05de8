// Stands in for Google Play services (common API): a client that connects at once, there being no
// Play services host to wait for.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    /**
     * This stub connects on the calling thread, running each Api's onConnect and each onConnected
     * before returning; Play services connects asynchronously and reports onConnected later.
     */
    public void connect() {
        synchronized (this) {
            if (connected) {
                return;
            }
            connected = true;
        }
        for (Api api : apis) {
            api.onConnect(this);
        }
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }

    /**
     * The timeout is ignored and the result is always success.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connect();
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** connect() finishes before it returns, so a client is never half-way. */
    public boolean isConnecting() {
        return false;
    }

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * The scope is dropped in this stub, whereas Play services requests it when connecting.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder useDefaultAccount() {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Connecting cannot fail here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
