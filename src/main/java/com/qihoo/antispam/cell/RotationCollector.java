/*
 * Tracks rotation changes of the default display. The constructor records the current rotation,
 * startSampling polls it on a Timer thread and appends a value only when it differs from the last
 * one, and takeRotations hands back and clears the recorded values. The list and lastRotation are
 * guarded by the list's monitor. Stored values are Display.getRotation() plus one, so 1 to 4 for
 * the four rotations and 0 when the read failed.
 */
package com.qihoo.antispam.cell;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class RotationCollector extends CellCollectorBase {
    public static ChangeQuickRedirect changeQuickRedirect;

    private final Timer timer = new Timer();
    private final ArrayList rotations = new ArrayList();
    WindowManager windowManager;
    /**
     * Holds the last stored value, not a raw rotation. It survives takeRotations, so after a drain
     * the current rotation is not recorded again until it changes.
     */
    int lastRotation = -1;
    Context context;

    public RotationCollector(Context ctx) {
        super();
        try {
            this.context = ctx;
            windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

            // Shifted by one like every stored value: ROTATION_90 (1) is stored as 2.
            lastRotation = getRotation() + 1;
            rotations.add(lastRotation);
        } catch (Exception e) {
            windowManager = null;
        }

    }

    public JSONArray takeRotations() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 30, new Class[0],
                JSONArray.class);
        if (result.isSupported) {
            return (JSONArray) result.result;
        }
        JSONArray jsonArray = new JSONArray();
        synchronized (this.rotations) {
            for (Object rotation : this.rotations) {
                // The list is cleared under the same lock the timer task holds, so a change
                // recorded concurrently is not lost between copy and clear.
                jsonArray.put((int) (Integer) rotation);
            }
            this.rotations.clear();
        }

        return jsonArray;
    }

    public void startSampling(int checkInterval) {
        if (PatchProxy.proxy(new Object[]{new Integer(checkInterval)}, this, changeQuickRedirect, false, 31,
                new Class[]{int.class}, void.class).isSupported) {
            return;
        }
        TimerTask timerTask = new TimerTask() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 33, new Class[0],
                        void.class).isSupported) {
                    return;
                }
                synchronized (rotations) {
                    int newRotation = getRotation() + 1;
                    if (lastRotation != newRotation) {
                        lastRotation = newRotation;
                        rotations.add(lastRotation);
                    }
                }
            }
        };
        // The first check runs after 1 ms, then repeats with checkInterval ms between runs. Each
        // call adds another task to the same timer thread.
        timer.schedule(timerTask, 1L, checkInterval);
    }

    public int getRotation() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 32, new Class[0],
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        // -1 means no manager or a failed read, and becomes 0 once callers add one.
        if (windowManager == null)
            return -1;
        try {
            Display display = windowManager.getDefaultDisplay();
            return display.getRotation();
        } catch (Throwable e) {
            return -1;
        }
    }
}
