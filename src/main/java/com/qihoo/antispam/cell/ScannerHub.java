/*
 * Lazily builds one process-wide set of three collectors, all constructed on the application
 * context taken from the first caller. getInstance is synchronized, so concurrent first calls
 * still build one set, and every later call ignores its context argument. The getters hand out the
 * same collector objects each time.
 */
package com.qihoo.antispam.cell;

import android.content.Context;

/**
 * One set of collectors per process, built on the application context.
 */
public class ScannerHub {
    private static ScannerHub instance = null;

    private final SensorCollector sensorCollector;
    private final CellInfoCollector cellInfoCollector;
    private final RotationCollector rotationCollector;

    private ScannerHub(Context context) {
        sensorCollector = new SensorCollector(context);
        cellInfoCollector = new CellInfoCollector(context);
        rotationCollector = new RotationCollector(context);
    }

    public static synchronized ScannerHub getInstance(Context context) {
        if (instance == null) {
            instance = new ScannerHub(context.getApplicationContext());
        }
        return instance;
    }

    public SensorCollector getSensorCollector() {
        return sensorCollector;
    }

    public CellInfoCollector getCellInfoCollector() {
        return cellInfoCollector;
    }

    public RotationCollector getRotationCollector() {
        return rotationCollector;
    }
}
