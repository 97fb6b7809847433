/*
 * Wraps a blocking HttpURLConnection GET in an rx Observable. Nothing is fetched until a
 * subscriber comes. The fetch then runs on rx's I/O scheduler, and its body or error is posted to
 * the main looper through a scheduler backed by a Handler. A status outside 200 to 299 becomes an
 * IOException before the body is read.
 */
package com.syrivel.android.common.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * HTTP GET requests as rx streams.
 */
public final class HttpUtil {

    /**
     * The same 15 seconds apply to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 15000;

    private HttpUtil() {
    }

    /**
     * The body of a GET of the URL, fetched on an I/O thread when subscribed and delivered on the
     * main thread. A status outside 2xx, like any failure to fetch, ends the stream with an error.
     */
    public static Observable<String> newAndroidAsyncHttpStream(final String url) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws IOException {
                return get(url);
            }
        }).subscribeOn(Schedulers.io()).observeOn(mainThread());
    }

    /**
     * Each call builds a new Handler on the main looper. The executor hands every rx task to
     * handler.post, so delivery happens on the main thread.
     */
    private static Scheduler mainThread() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        });
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            // For example, a 304 or 404 throws here, and getInputStream is never called for it.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // The bytes are decoded only after the whole body is read, so a multi-byte UTF-8
                // character split across two 4096-byte reads is kept whole.
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // The outer finally also disconnects when the status check throws.
            connection.disconnect();
        }
    }
}
