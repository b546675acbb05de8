// Part of the Samsung Health Data SDK stand-in: a HealthResultHolder whose request already ran in-process.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

class ReadyResultHolder<T extends HealthResultHolder.BaseResult> implements HealthResultHolder<T> {
    private final T result;
    private final Handler handler;

    ReadyResultHolder(T result, Handler handler) {
        this.result = result;
        this.handler = handler;
    }

    @Override
    public T await() {
        return result;
    }

    /** The listener runs on the given handler, or at once on the calling thread when there is none. */
    @Override
    public void setResultListener(final ResultListener<T> listener) {
        if (handler == null) {
            listener.onResult(result);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
        }
    }
}
