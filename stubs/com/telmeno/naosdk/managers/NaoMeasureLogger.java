/*
 * Stand-in for the measure logger of the native positioning engine of the NAO SDK: while logging
 * is on, each measure a sensor reports to the core is written to a file, one line per value,
 * "<time ms>;<sensor type>;<value>".
 */
package com.telmeno.naosdk.managers;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class NaoMeasureLogger {

    private static final String TAG = "NaoMeasureLogger";
    private final File dir;
    private Writer writer;

    NaoMeasureLogger(File dir) {
        this.dir = dir;
    }

    /**
     * Logs into <data folder>/measures/<fileName>, "measures.log" when fileName is empty; append
     * keeps what the file already holds.
     */
    public synchronized void startLoggingMeasurements(String fileName, boolean append) {
        stopLoggingMeasurements();
        File file = new File(dir, fileName == null || fileName.isEmpty() ? "measures.log" : fileName);
        try {
            dir.mkdirs();
            writer = new FileWriter(file, append);
            Log.writeToLog(TAG, "logging measurements to " + file);
        } catch (IOException e) {
            Log.alwaysError(TAG, "cannot log measurements: " + e);
        }
    }

    public synchronized void stopLoggingMeasurements() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.alwaysError(TAG, e.toString());
            }
            writer = null;
        }
    }

    synchronized void log(TSENSORTYPE type, String data) {
        if (writer == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            for (String value : data.split("\n")) {
                writer.write(now + ";" + type + ";" + value + "\n");
            }
            writer.flush();
        } catch (IOException e) {
            Log.alwaysError(TAG, e.toString());
        }
    }
}
