/*
 * Copies the readings of an Android CellSignalStrength into a JSONObject, choosing fields by both
 * the runtime class of the strength and the device API level. put writes the three generic values
 * first and then dispatches to one type-specific writer; those writers are public and can also be
 * called directly. Every method first consults PatchProxy and returns early when it reports the
 * call as supported. JSON errors are swallowed, so a key that fails is simply absent.
 */
package com.qihoo.antispam.cell;

import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalStrengthJson {
    public static ChangeQuickRedirect changeQuickRedirect;
    public static void put(CellSignalStrength strength, JSONObject json) {
        if(PatchProxy.proxy(new Object[]{strength,json},null,changeQuickRedirect,true,86,new Class[]{CellSignalStrength.class,JSONObject.class}, Void.TYPE).isSupported) {
            return;
        }
        // A null strength or a null target writes nothing.
        if (strength == null || json == null) {
            return;
        }
        // CellSignalStrength arrived in API 17, so below that nothing at all is written; the LTE,
        // GSM and CDMA subclasses share that level.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                json.put("AsuLevel", strength.getAsuLevel());
                json.put("Dbm", strength.getDbm());
                json.put("Level", strength.getLevel());
            } catch (JSONException ignored) {}

            // A JSONException in the generic block is swallowed, and the type-specific writer
            // below still runs.
            if (strength instanceof CellSignalStrengthLte) {
                putLte((CellSignalStrengthLte) strength, json);
            } else if (strength instanceof CellSignalStrengthGsm) {
                putGsm((CellSignalStrengthGsm) strength, json);
            } else if (strength instanceof CellSignalStrengthCdma) {
                putCdma((CellSignalStrengthCdma) strength, json);
            }
        }

        // WCDMA is tested in its own block because its class needs API 18; it adds no fields
        // beyond the generic three.
        if (Build.VERSION.SDK_INT >= 18) {
            if (strength instanceof CellSignalStrengthWcdma) {
                putWcdma((CellSignalStrengthWcdma) strength, json);
            }
        }

        // The TD-SCDMA and NR classes need API 29. Example: an NR strength on API 29 gets
        // AsuLevel, Dbm and Level, matches none of the earlier branches, and then receives the six
        // Csi and Ss fields.
        if (Build.VERSION.SDK_INT >= 29) {
            if (strength instanceof CellSignalStrengthTdscdma) {
                putTdscdma((CellSignalStrengthTdscdma) strength, json);
            } else if (strength instanceof CellSignalStrengthNr) {
                putNr((CellSignalStrengthNr) strength, json);
            }
        }
    }

    public static void putTdscdma(CellSignalStrengthTdscdma strength, JSONObject json) {
        if(PatchProxy.proxy(new Object[]{strength,json},null,changeQuickRedirect,true,87,new Class[]{CellSignalStrengthTdscdma.class,JSONObject.class}, Void.TYPE).isSupported) {
            return;
        }
        try {
            // The level is checked again so that a direct call below 29 writes nothing.
            if (Build.VERSION.SDK_INT >= 29) {
                json.put("Rscp", strength.getRscp());
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Does nothing for any input, so put leaves a WCDMA strength with only the generic fields.
     */
    public static void putWcdma(CellSignalStrengthWcdma strength, JSONObject json) {
        // WCDMA 不写入额外字段
    }

    public static void putNr(CellSignalStrengthNr strength, JSONObject json) {
        if(PatchProxy.proxy(new Object[]{strength,json},null,changeQuickRedirect,true,88,new Class[]{CellSignalStrengthNr.class,JSONObject.class}, Void.TYPE).isSupported) {
            return;
        }
        try {
            // Writes the CSI and SS values as six separate keys, all gated on API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                json.put("CsiRsrp", strength.getCsiRsrp());
                json.put("CsiRsrq", strength.getCsiRsrq());
                json.put("CsiSinr", strength.getCsiSinr());
                json.put("SsRsrp", strength.getSsRsrp());
                json.put("SsRsrq", strength.getSsRsrq());
                json.put("SsSinr", strength.getSsSinr());
            }
        } catch (JSONException ignored) {
        }
    }

    public static void putLte(CellSignalStrengthLte lte, JSONObject json) {
        if(PatchProxy.proxy(new Object[]{lte,json},null,changeQuickRedirect,true,89,new Class[]{CellSignalStrengthLte.class,JSONObject.class}, Void.TYPE).isSupported) {
            return;
        }
        try {
            // Rssi needs API 29 while the other three need API 26; on API 28 an LTE entry gets
            // Cqi, Rsrp and Rssnr but no Rssi.
            if (Build.VERSION.SDK_INT >= 29) {
                json.put("Rssi", lte.getRssi());
            }
            if (Build.VERSION.SDK_INT >= 26) {
                json.put("Cqi", lte.getCqi());
                json.put("Rsrp", lte.getRsrp());
                json.put("Rssnr", lte.getRssnr());
            }
        } catch (JSONException ignored) {}
    }

    public static void putGsm(CellSignalStrengthGsm gsm, JSONObject json) {
        if(PatchProxy.proxy(new Object[]{gsm,json},null,changeQuickRedirect,true,90,new Class[]{CellSignalStrengthGsm.class,JSONObject.class}, Void.TYPE).isSupported) {
            return;
        }
        try {
            // Below API 26 a GSM strength adds nothing beyond the generic fields.
            if (Build.VERSION.SDK_INT >= 26) {
                json.put("TimingAdvance", gsm.getTimingAdvance());
            }
        } catch (JSONException ignored) {}
    }

    public static void putCdma(CellSignalStrengthCdma cdma, JSONObject json) {
        if(PatchProxy.proxy(new Object[]{cdma,json},null,changeQuickRedirect,true,91,new Class[]{CellSignalStrengthCdma.class,JSONObject.class}, Void.TYPE).isSupported) {
            return;
        }
        // There is no API check here; put only reaches this method at API 17 or above, where these
        // getters exist with the class.
        try {
            json.put("CdmaDbm", cdma.getCdmaDbm());
            json.put("CdmaEcio", cdma.getCdmaEcio());
            json.put("CdmaLevel", cdma.getCdmaLevel());
            json.put("EvdoDbm", cdma.getEvdoDbm());
            json.put("EvdoEcio", cdma.getEvdoEcio());
            json.put("EvdoLevel", cdma.getEvdoLevel());
            json.put("EvdoSnr", cdma.getEvdoSnr());
        } catch (JSONException ignored) {
        }
    }
}
