package com.syrivel.android.common.rx;

import rx.Subscriber;

/**
 * Passes the first value of a stream to the wrapped subscriber, then unsubscribes; errors and
 * completion before that are passed on too and end the subscription.
 */
public class AutoUnsubscribableSubscriber<T> extends Subscriber<T> {

    private final Subscriber<T> subscriber;

    public AutoUnsubscribableSubscriber(Subscriber<T> subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void onNext(T value) {
        try {
            subscriber.onNext(value);
        } finally {
            unsubscribe();
        }
    }

    @Override
    public void onError(Throwable e) {
        try {
            subscriber.onError(e);
        } finally {
            unsubscribe();
        }
    }

    @Override
    public void onCompleted() {
        try {
            subscriber.onCompleted();
        } finally {
            unsubscribe();
        }
    }
}
