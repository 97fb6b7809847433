package com.telmeno.models;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;

/**
 * A sensor that runs on its own thread (run() prepares its looper) and reports its data to an
 * observer, the positioning engine.
 */
public abstract class Sensor implements Runnable {

    protected Thread thread;
    /** Set by the subclass: -1 unusable, 0 not ready, 1 ready, 2 running. */
    protected int state;
    protected ContextWrapper context;
    protected ISensorObserver observer;
    /** The looper of the sensor's thread, set by run(). */
    protected volatile Looper looper;
    /** 0 while started, 1 while stopped. */
    protected int mode;
    protected boolean started;

    public void setObserver(ISensorObserver observer) {
        this.observer = observer;
    }

    /**
     * mode 0 asks the scanner to start, mode 1 stops it and waits. The start request is posted on
     * the sensor's own looper, so it runs once run() has finished its setup. The second argument
     * is not used.
     */
    public void setMode(int mode, int unused) {
        if (mode == 1) {
            awaitStop();
            return;
        }
        for (int i = 0; looper == null && i < 100; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (looper != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    requestScannerStart();
                }
            });
        }
    }

    public abstract boolean requestScannerStart();

    public abstract void awaitStop();

    public abstract boolean isActive();

    public abstract boolean isRunning();

    public abstract void pause();

    public abstract void reset();

    public abstract void resume();

    public abstract void setPowerMode(TSENSORPOWERMODE mode);

    public abstract void start();

    public abstract void stop();
}
