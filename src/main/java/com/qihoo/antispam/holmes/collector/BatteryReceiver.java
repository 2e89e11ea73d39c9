/*
 * Collects battery charging state, temperature and technology into a JSONObject, writing one value
 * for each recognised name in the item list. collectBatteryInfo reads the current sticky battery
 * intent synchronously, while onReceive does the same work when a broadcast is delivered. Both
 * paths walk the same item list and write into the same batteryInfo object, creating it on first
 * write if it was null. The constructor stores the caller's JSONObject reference, so the caller
 * sees the values only when it passed a non-null object.
 */
package com.qihoo.antispam.holmes.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.qihoo.antispam.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*电量广播接收*/
public class BatteryReceiver extends BroadcastReceiver {
    /**
     * Requested item names; each entry is cast to String, so only String entries can match a case.
     */
    private List collectItems;
    /**
     * Output object shared with the caller; when it is null, the first write replaces it with a
     * private new object.
     */
    private JSONObject batteryInfo;
    public BatteryReceiver(List names,JSONObject data) {
        collectItems = names;
        batteryInfo = data;
    }
    /*注册*/
    public void collectBatteryInfo( Context context){
        Intent batteryInfoIntent = null;
        try{
            // Passing a null receiver to registerReceiver only returns the latest matching sticky
            // intent and subscribes nothing. The one intent is then reused for every item.
            IntentFilter batteryFilter = new IntentFilter();
            batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            //充电状态
            batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            batteryInfoIntent = context.registerReceiver(null, batteryFilter);
            // With an empty list nothing is written, but the unregister step below still runs.
            if(collectItems.size()>0){
                Iterator it = collectItems.iterator();
                while(it.hasNext()) {
                    // The per-item try means a JSONException from put skips only that item. Any
                    // other exception, such as a failed String cast, reaches the outer catch and
                    // ends the whole loop.
                    try{
                        String key = (String) it.next();
                        // match on the hash first, then on the key itself
                        switch (key.hashCode()) {
                            case 3387173:
                                // A hash match alone is not proof: a different string with the
                                // same hash leaves the switch here without writing anything.
                                if (!key.equals(""))
                                    break;
                                boolean isCharging = false;
                                // When no sticky intent came back, the default false is written.
                                if(batteryInfoIntent!=null) {
                                    try {
                                        // A missing status extra defaults to
                                        // BATTERY_STATUS_UNKNOWN, which makes isCharging false.
                                        int status = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                                        Logger.log(null, "isCharging:" + status);
                                        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL; //充电中或满电状态
                                    } catch (Exception e) {
                                    }
                                }
                                if(batteryInfo==null)
                                    batteryInfo = new JSONObject();
                                batteryInfo.put("",isCharging);
                                break;
                            case 3387174:
                                if (!key.equals(""))
                                    break;
                                // This default of 1 is written when no sticky intent was returned.
                                int temperature = 1;
                                if(batteryInfoIntent!=null) {
                                    try {
                                        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and
                                        // integer division truncates, so 357 becomes 35. A missing
                                        // extra gives 0/10 = 0.
                                        temperature = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
                                    } catch (Exception e) {
                                    }
                                }
                                if(batteryInfo==null)
                                    batteryInfo = new JSONObject();
                                batteryInfo.put("",temperature);
                                break;
                            case 3387176:
                                if (!key.equals(""))
                                    break;
                                String technology = "";
                                if(batteryInfoIntent!=null){
                                    try{
                                        technology = batteryInfoIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                                    }catch(Exception e){
                                        technology = "";
                                    }
                                }
                                if(batteryInfo==null)
                                    batteryInfo = new JSONObject();
                                // Null is normalised before put, because JSONObject.put with a
                                // null value removes the key instead of storing it.
                                batteryInfo.put("",TextUtils.isEmpty(technology)?"":technology);
                                break;
                        }
                    }catch (JSONException e) {
                    }
                }
            }
        }catch (Exception e){
        }
        try{
            context.unregisterReceiver(null);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onReceive(Context context, Intent batteryInfoIntent) {
        // Only ACTION_BATTERY_CHANGED carries the extras read below, so any other action takes the
        // fallback branch.
        if (Intent.ACTION_BATTERY_CHANGED.equals(batteryInfoIntent.getAction())) {
            if(collectItems.size()>0){
                Iterator it = collectItems.iterator();
                while(it.hasNext()) {
                    try{
                        String key = (String) it.next();
                        // match on the hash first, then on the key itself
                        switch (key.hashCode()) {
                            case 3387173:
                                if (!key.equals(""))
                                    break;
                                boolean isCharging = false;
                                try {
                                    int status = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                                    Logger.log(null, "isCharging:" + status);
                                    isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL; //充电中或满电状态
                                } catch (Exception e) {
                                }
                                if(batteryInfo==null)
                                    batteryInfo = new JSONObject();
                                batteryInfo.put("", isCharging);
                                break;
                            case 3387174:
                                if (!key.equals(""))
                                    break;
                                // No null check on the intent is needed here, since the broadcast
                                // itself supplies it.
                                int temperature = 1;
                                try {
                                    temperature = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
                                } catch (Exception e) {
                                }
                                if(batteryInfo==null)
                                    batteryInfo = new JSONObject();
                                batteryInfo.put("", temperature);
                                break;
                            case 3387176:
                                if (!key.equals(""))
                                    break;
                                String technology;
                                try{
                                    technology = batteryInfoIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                                }catch(Exception e){
                                    technology = "";
                                }
                                if(batteryInfo==null)
                                    batteryInfo = new JSONObject();
                                batteryInfo.put("",TextUtils.isEmpty(technology)?"":technology);
                                break;
                        }
                    }catch (JSONException e) {
                    }
                }
            }
            try{
                // After the first battery broadcast the receiver unregisters itself, so a
                // registered instance fills the values once. If it was never registered on this
                // context, the exception is caught and printed.
                context.unregisterReceiver(this);
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            // Any other action writes fixed fallback values (false, 0 and an empty technology)
            // regardless of collectItems, and does not unregister, so the receiver keeps
            // listening.
            try {
                if(batteryInfo==null)
                    batteryInfo = new JSONObject();
                batteryInfo.put("", false);
                batteryInfo.put("", 0);
                batteryInfo.put("", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
