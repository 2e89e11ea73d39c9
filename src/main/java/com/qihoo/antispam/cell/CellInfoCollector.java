/*
 * Reads the serving cell's network code, area code and cell id from the TelephonyManager, and
 * lists every visible cell as JSON when fine-location permission is held. getCid and getLac each
 * call getMnc and use its value to choose a GSM or CDMA cell-location cast, so all three fall back
 * to -1 when the operator string or the location is unusable. The inner CellRecorder polls those
 * three getters on a Timer and appends a JSON record only when the triple changes, guarding its
 * shared list with a lock that toJsonArray also takes. Each public method first asks PatchProxy
 * and returns its result instead when isSupported is set.
 */
package com.qihoo.antispam.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.qihoo.antispam.util.PermissionUtils;
import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellInfoCollector extends CellCollectorBase {
    public static ChangeQuickRedirect changeQuickRedirect;
    // 基站数据收集

    private TelephonyManager telephonyManager = null;
    /**
     * Created lazily by getCellRecorder and null until then.
     */
    private CellRecorder cellRecorder = null;
    private Context context = null;


    /**
     * Keeps the given context for the permission check in getCellInfos and fetches the telephony
     * service once; every getter reads through that manager.
     */
    public CellInfoCollector(Context context) {
        this.context = context;
        telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public CellRecorder getCellRecorder() {
        // When the proxy reports the call as supported, its result replaces the lazy creation
        // below.
        PatchProxyResult result = PatchProxy.proxy(new Object[]{},this,changeQuickRedirect,false,92,new Class[]{},CellRecorder.class);
        if(result.isSupported) {
            return (CellRecorder) result.result;
        }
        // The first call creates the recorder and later calls return the same one, so all polling
        // shares one timer and one record list.
        if (cellRecorder == null) {
            cellRecorder = new CellRecorder();
        }
        return cellRecorder;
    }

    /**
     * Holds the last seen mnc, lac and cid, starting at 0, 0 and 0, plus the history of changes
     * that toJsonArray exports.
     */
    public class CellRecorder {
        public static ChangeQuickRedirect changeQuickRedirect;
        int mnc = 0;
        int lac = 0;
        int cid = 0;

        /**
         * One timer serves every startPolling call; each call adds another repeating task to it,
         * and the tasks run on the timer's single background thread.
         */
        private final Timer timer = new Timer();
        /**
         * Raw list of JSONObject records; every read and write goes through synchronized(records).
         */
        private final ArrayList records = new ArrayList();

        public void startPolling(int interval) {
            if(!PatchProxy.proxy(new Object[]{interval},this,changeQuickRedirect,false,98,new Class[]{int.class},Void.TYPE).isSupported) {

                TimerTask timerTask = new TimerTask() {
                    public static ChangeQuickRedirect changeQuickRedirect;
                    JSONObject pending = new JSONObject();

                    @Override
                    public void run() {
                        if(!PatchProxy.proxy(new Object[]{},this,changeQuickRedirect,false,100,new Class[]{},Void.TYPE).isSupported) {

                            synchronized (records) {
                                JSONObject record = new JSONObject();
                                int mnc = getMnc();
                                int lac = getLac();
                                int cid = getCid();
                                // A record is added only when any of the three values differs from
                                // the last stored triple. Example: with no readable operator the
                                // first poll reads -1, -1, -1, which differs from the initial 0,
                                // 0, 0, so one record is added and later identical polls add none.
                                if ((mnc != CellRecorder.this.mnc) || (lac != CellRecorder.this.lac) || (cid != CellRecorder.this.cid)) {
                                    CellRecorder.this.mnc = mnc;
                                    CellRecorder.this.lac = lac;
                                    CellRecorder.this.cid = cid;
                                    try {
                                        record.put("mnc", CellRecorder.this.mnc);
                                        record.put("lac", CellRecorder.this.lac);
                                        record.put("cid", CellRecorder.this.cid);
                                    } catch (JSONException e) {
                                        // The record is appended even if a put fails, so it may
                                        // hold fewer keys.
                                        e.printStackTrace();
                                    }
                                    records.add(record);
                                }
                            }
                        }
                    }
                };
                // The task first runs after 1 ms and then every interval milliseconds; Timer
                // rejects a non-positive interval with IllegalArgumentException.
                timer.schedule(timerTask, 1, interval);
            }
        }

        public JSONArray toJsonArray() {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{},this,changeQuickRedirect,false,99,new Class[]{},JSONArray.class);
            if(result.isSupported) {
                return (JSONArray) result.result;
            }
            JSONArray array = new JSONArray();
            // Copies under the same lock as the polling task, so a poll cannot add during the
            // iteration; the returned array holds the same JSONObject instances as the list.
            synchronized (records) {
                Iterator it = records.iterator();
                while (it.hasNext()) {
                    JSONObject object = (JSONObject) it.next();
                    array.put(object);
                }
            }
            return array;
        }
    }

    /**
     * 返回网络运营商代码中的 mnc，失败返回 -1
     */
    public int getMnc() {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{},this,changeQuickRedirect,false,94,new Class[]{},int.class);
        if(result.isSupported) {
            return (Integer) result.result;
        }
        int mnc = -1;
        // The operator string is the MCC followed by the MNC, so dropping the first three
        // characters leaves the MNC: a string of 12345 gives 45.
        String operator = telephonyManager.getNetworkOperator();
        if (!TextUtils.isEmpty(operator)) {

            try {
                // A string of exactly three characters leaves an empty tail, a shorter one throws
                // here, and a non-numeric tail fails parseInt; each of these cases keeps -1.
                String str = operator.substring(3);
                if (!TextUtils.isEmpty(str)) {
                    mnc = Integer.parseInt(str);
                }
            } catch (Exception e) {

            }
        }
        return mnc;
    }

    /**
     * GSM 返回 cid，CDMA 返回基站 ID，失败返回 -1
     */
    @SuppressLint("MissingPermission")
    public int getCid() {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{},this,changeQuickRedirect,false,95,new Class[]{},int.class);
        if(result.isSupported) {
            return (Integer) result.result;
        }
        int cid = -1;
        try {
            // The MNC chooses the cell-location type: 0 and 1 are read as GSM, 2 as CDMA, and any
            // other value, including -1, leaves cid at -1.
            switch (getMnc()) {

                case 0:
                case 1: {
                    try {
                        // If the location is null or is not a GsmCellLocation, the call or the
                        // cast throws; the exception is caught and cid stays -1.
                        GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                        cid = cellLocation.getCid();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
                case 2: {

                    try {
                        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
                        // For CDMA the base station id is returned as the cell id.
                        cid = cdmaCellLocation.getBaseStationId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            }


        } catch (Exception e) {

        }
        return cid;
    }

    @SuppressLint("MissingPermission")
    public int getLac() {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{},this,changeQuickRedirect,false,96,new Class[]{},int.class);
        if(result.isSupported) {
            return (Integer) result.result;
        }
        int lac = -1;

        try {
            // Only an MNC of 0 or 1 yields an area code; there is no CDMA branch here, so an MNC
            // of 2 returns -1.
            switch (getMnc()) {

                case 0:
                case 1: {
                    try {
                        GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                        lac = cellLocation.getLac();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;

            }

        } catch (Exception e) {

        }
        return lac;
    }

    @SuppressLint("MissingPermission")
    public JSONArray getCellInfos(boolean isCompact) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Byte(isCompact ? (byte) 1 : (byte) 0)},this,changeQuickRedirect,false,97,new Class[]{boolean.class},JSONArray.class);
        if(result.isSupported) {
            return (JSONArray) result.result;
        }
        JSONArray cellsJson = new JSONArray();
        try {
            // Without fine-location permission the empty array is returned at once.
            if (!PermissionUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                return cellsJson;
            }
            // Below API 17 nothing is read and the array stays empty.
            if (Build.VERSION.SDK_INT>= 17) {

                List<CellInfo> cells = telephonyManager.getAllCellInfo();
                if (cells == null) {
                    return cellsJson;
                }
                for (CellInfo cell : cells) {
                    // When isCompact is true each cell is serialized with CellInfoRecord.toJson,
                    // otherwise with getJson.
                    if (isCompact) {
                        cellsJson.put(new CellInfoRecord(cell).toJson());
                    } else {
                        cellsJson.put(new CellInfoRecord(cell).getJson());
                    }

                }

            }
        } catch (Exception e) {
        }

        // An exception ends the loop early, but the cells already added are still returned.
        return cellsJson;
    }
}
