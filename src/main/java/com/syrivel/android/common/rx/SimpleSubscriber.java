package com.syrivel.android.common.rx;

import android.util.Log;

import rx.Subscriber;

/**
 * A subscriber that only needs onNext: completion is ignored and an error is logged.
 */
public abstract class SimpleSubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        Log.w(getClass().getName(), "stream failed: " + e);
    }
}
