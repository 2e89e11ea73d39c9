/*
 * Turns one Android CellInfo into a JSONObject. Both public methods build a fresh object and share
 * fill, which writes the registration flag and the identity fields for the cell's type and returns
 * the cell's signal strength. getJson passes that strength to SignalStrengthJson.put and then adds
 * the time stamp, while toJson drops the strength. Every JSONException is swallowed, so a put that
 * fails leaves the fields written before it and nothing after.
 */
package com.qihoo.antispam.cell;

import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cell as JSON: toJson gives its type, registration and identity numbers, getJson adds the
 * signal strength and the time stamp.
 */
public class CellInfoRecord {
    private final CellInfo cellInfo;

    public CellInfoRecord(CellInfo cellInfo) {
        this.cellInfo = cellInfo;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        fill(json);
        return json;
    }

    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        // fill must run first because it both fills json and yields the strength. For a cell type
        // that matches none of fill's branches, SignalStrengthJson.put receives null.
        SignalStrengthJson.put(fill(json), json);
        try {
            // The value is CellInfo.getTimeStamp as is; a cell built with 1234 ns comes out as
            // "timestamp": 1234.
            json.put("timestamp", cellInfo.getTimeStamp());
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Writes the compact fields and returns the cell's signal strength, null for an unknown type.
     */
    private CellSignalStrength fill(JSONObject json) {
        CellSignalStrength strength = null;
        try {
            // Written before the type check, so a cell of an unrecognized type, or a newer type on
            // an older SDK, still yields an object holding only "registered".
            json.put("registered", cellInfo.isRegistered());
            // GSM, LTE and CDMA need no SDK guard. WCDMA is tried only from API 18, and NR and
            // TD-SCDMA only from API 29; below those levels such cells fall through to the bare
            // object.
            if (cellInfo instanceof CellInfoGsm) {
                CellIdentityGsm id = ((CellInfoGsm) cellInfo).getCellIdentity();
                // JSONObject.put returns the same object, so the chain fills one object. Here mcc
                // and mnc are the int getters: an identity built with "460" is written as 460.
                json.put("type", "gsm").put("mcc", id.getMcc()).put("mnc", id.getMnc())
                        .put("lac", id.getLac()).put("cid", id.getCid());
                strength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
            } else if (cellInfo instanceof CellInfoLte) {
                CellIdentityLte id = ((CellInfoLte) cellInfo).getCellIdentity();
                json.put("type", "lte").put("mcc", id.getMcc()).put("mnc", id.getMnc())
                        .put("tac", id.getTac()).put("ci", id.getCi()).put("pci", id.getPci());
                strength = ((CellInfoLte) cellInfo).getCellSignalStrength();
            } else if (cellInfo instanceof CellInfoCdma) {
                CellIdentityCdma id = ((CellInfoCdma) cellInfo).getCellIdentity();
                json.put("type", "cdma").put("sid", id.getSystemId()).put("nid", id.getNetworkId())
                        .put("bid", id.getBasestationId());
                strength = ((CellInfoCdma) cellInfo).getCellSignalStrength();
            } else if (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma) {
                CellIdentityWcdma id = ((CellInfoWcdma) cellInfo).getCellIdentity();
                json.put("type", "wcdma").put("mcc", id.getMcc()).put("mnc", id.getMnc())
                        .put("lac", id.getLac()).put("cid", id.getCid()).put("psc", id.getPsc());
                strength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
            } else if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoNr) {
                // CellInfoNr.getCellIdentity is declared with the base CellIdentity type, so it is
                // cast to reach getNci and getTac.
                CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();
                // The NR and TD-SCDMA branches use the string getters. org.json's put with a null
                // value removes the key, so an unknown mcc or mnc leaves that key out instead of
                // writing null.
                json.put("type", "nr").put("mcc", id.getMccString()).put("mnc", id.getMncString())
                        .put("tac", id.getTac()).put("nci", id.getNci()).put("pci", id.getPci());
                strength = ((CellInfoNr) cellInfo).getCellSignalStrength();
            } else if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoTdscdma) {
                CellIdentityTdscdma id = ((CellInfoTdscdma) cellInfo).getCellIdentity();
                json.put("type", "tdscdma").put("mcc", id.getMccString()).put("mnc", id.getMncString())
                        .put("lac", id.getLac()).put("cid", id.getCid());
                strength = ((CellInfoTdscdma) cellInfo).getCellSignalStrength();
            }
        } catch (JSONException ignored) {
        }
        // The strength is assigned only after its branch's puts, so a JSONException in a branch
        // also makes this null.
        return strength;
    }
}
