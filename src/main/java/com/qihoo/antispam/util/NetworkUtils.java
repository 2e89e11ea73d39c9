/*
 * Reads network, SIM, Wi-Fi, signal and traffic facts from Android system services and returns
 * them as plain ints, longs and strings. Most getters catch exceptions and fall back to a default
 * such as -1, 0, false or an empty string, though isNetworkAvailable, hasSim, getConnectionType
 * and getNetworkGeneration let exceptions propagate. getNetworkGeneration builds on hasSim and
 * getConnectionType, which itself calls isNetworkAvailable. The traffic getters ask TrafficStats
 * first and, when it reports zero, read the wlan0 statistics file through
 * FileUtils.readFileContent, strip it with removeWhitespace and parse it.
 */
package com.qihoo.antispam.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtils {
    /**
     * 获取手机网络类型
     * @param ctx
     * @return
     */


    public static int getNetworkType(Context ctx) {
        // Result codes: 1 for Wi-Fi, the TelephonyManager network type constant for mobile, the
        // raw ConnectivityManager type for anything else, -1 when there is no usable connection
        // (including a null info when the permission is missing), and 0 when an exception is
        // thrown.
        int netType = -1;
        try {
            NetworkInfo networkInfo = getActiveNetworkInfo(ctx);
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                int nType = networkInfo.getType();
                if (nType == ConnectivityManager.TYPE_WIFI) {
                    netType = 1;
                } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                    netType = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
                } else {
                    netType = nType;
                }
            } else {
                netType = -1;
            }
        } catch(Throwable e) {
            netType = 0;
        }
        return netType;
    }


    public static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            // Returns null when the context is null, ACCESS_NETWORK_STATE is not granted, the
            // manager is missing, or any exception occurs; callers must handle null.
            if (context != null && PermissionUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
                if (connectivityManager != null) {
                    return connectivityManager.getActiveNetworkInfo();
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取WIFI是否已连接
     * @param ctx
     * @return
     */
    public static boolean isWifiConnected(Context ctx) {
        boolean isWifi = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                // Looks up the Wi-Fi network by type rather than the active network; false on a
                // null manager, null info or exception.
                NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(networkInfo != null) {
                    isWifi = networkInfo.isConnected();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isWifi;

    }

    /**
     * 获取SIM卡国家码
     * @param ctx
     * @return
     */
    public static String getSimCountryIso(Context ctx) {
        // Left as an empty string when the manager is missing or an exception occurs; the same
        // default applies to the other telephony string getters below.
        String simCountryIso = "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simCountryIso = tm.getSimCountryIso();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simCountryIso;

    }

    /**
     * 获取SIM卡运行商
     * @param ctx
     * @return
     */
    public static String getSimOperator(Context ctx) {
        String simOperator = "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simOperator = tm.getSimOperator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simOperator;

    }

    /**
     * 获取网络运营商国家码（漫游时）
     * @param ctx
     * @return
     */
    public static String getNetworkCountryIso(Context ctx) {
        String networkCountryIso = "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                networkCountryIso = tm.getNetworkCountryIso();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkCountryIso;

    }

    /**
     * 获取网络运营商名称(漫游时)
     * @param ctx
     * @return
     */
    public static String getNetworkOperatorName(Context ctx) {
        String networkOperatorName = "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                networkOperatorName = tm.getNetworkOperatorName();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // These three exact values are treated as no operator and replaced by an empty string;
        // other values pass through unchanged.
        if(networkOperatorName.equals("null") || networkOperatorName.equals("00000")|| networkOperatorName.equals("46011") )
        {
            networkOperatorName ="";
        }
        return networkOperatorName;

    }

    /**
     * 获取wifi信号强度，dbm为单位
     * @param ctx
     * @return
     */
    public static int getWifiRssi(Context ctx) {
        int rssi = 0;
        try {
            // Stays 0 unless Wi-Fi is connected and the manager exists, and also on any exception.
            if (isWifiConnected(ctx)) {
                WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                if(wifiMgr != null) {
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    rssi = wifiInfo.getRssi();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rssi;

    }

	public static String removeWhitespace(String msg) {
        String result = "";
        try {
            if (!TextUtils.isEmpty(msg)) {
                // \s* also matches empty runs, which are replaced with nothing, so the net effect
                // is deleting every whitespace character: " 12 34\n" becomes "1234". Null or empty
                // input returns an empty string.
                Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                Matcher m = p.matcher(msg);
                result = m.replaceAll("");
            }
        } catch (Exception e) {
            return result;
        }
        return result;
    }
	
	// TrafficStats返回0时，改为读取wlan0统计文件
    public static Long getTotalTxBytes(Context context) { 
    	Long total = 0L; 
    	try 
    	{ 
    		int uid;
    		try
    		{
    			uid = android.os.Process.myUid(); 
    		}
    		catch (Exception e)  { 
    			e.printStackTrace(); 
    			uid = 0;
    		}
    		// A uid of 0 comes from either the root uid or the failed lookup above; in both cases
    		// the application's own uid is used instead, and TrafficStats is queried only for a
    		// non-zero uid.
    		if(uid == 0)
    		{
    			ApplicationInfo applicationInfo = context.getApplicationInfo();
    			uid = applicationInfo.uid;
    		}
    		if(uid != 0)
    		{
    			total = TrafficStats.getUidTxBytes(uid); 
    		}

    		// A zero count falls back to the interface statistics file; an empty or missing file
    		// becomes "0", and a value such as "1048576\n" is stripped to "1048576" before
    		// parsing. A parse failure is caught below and leaves total at 0.
    		if(0 == total){
    			String totalTx = FileUtils.readFileContent("sys/class/net/wlan0/statistics/tx_bytes");
    			totalTx = NetworkUtils.removeWhitespace(TextUtils.isEmpty(totalTx) ? "0" : totalTx);
    			Logger.log(null, "getupTotalTx0:" + totalTx);
    			total = Long.parseLong(totalTx);
    		}
    		Logger.log(null, "getupTotalTx:" + total);
    	}
        catch (Exception e)  { 
            e.printStackTrace(); 
        }     	
      
        return total; 
    } 
    

    public static long getTotalRxBytes(Context context){ 
    	Long total = 0L; 
    	try 
    	{ 
    		// Same flow as getTotalTxBytes for received bytes, except that the uid lookup has no
    		// inner guard and TrafficStats is queried even when the uid is still 0.
    		int uid = android.os.Process.myUid(); 
    		if(uid == 0)
    		{
    			ApplicationInfo applicationInfo = context.getApplicationInfo();
    			uid = applicationInfo.uid;
    		}
    		
    		total = TrafficStats.getUidRxBytes(uid); 

    		if(0 == total){
    			String totalRx = FileUtils.readFileContent("sys/class/net/wlan0/statistics/rx_bytes");
    			totalRx = NetworkUtils.removeWhitespace(TextUtils.isEmpty(totalRx) ? "0" : totalRx);
    			Logger.log(null, "getdwTotalRx0:" + totalRx);
    			total = Long.valueOf(totalRx);

    		}
    		Logger.log(null, "getdwTotalRx:" + total);
    	}
    	catch (Exception e)  { 
    		e.printStackTrace(); 
    	}     	

    	return total; 
    } 

    public static long getMobileTxPackets(Context context){ 
    	Long total = 0L; 
    	try 
    	{ 
    		// Device-wide mobile packet count from TrafficStats; 0 if the call throws.
    		total = TrafficStats.getMobileTxPackets(); 


    	}
    	catch (Exception e)  { 
    		e.printStackTrace(); 
    	}     	

    	return total; 
    } 


    public static long getMobileRxPackets(Context context){ 
    	Long total = 0L; 
    	try 
    	{ 
    		// Same as getMobileTxPackets, for received packets.
    		total = TrafficStats.getMobileRxPackets(); 
    	}
    	catch (Exception e)  { 
    		e.printStackTrace(); 
    	}     	

    	return total; 
    } 

    
     public static boolean isNetworkAvailable(Context context) {
         ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         if (connectivity != null) {
             // Checks only isAvailable, not isConnected, so it can be true in states where
             // getNetworkType returns -1; there is no permission check here.
             NetworkInfo info = connectivity.getActiveNetworkInfo();
             if (info != null) {
                 return info.isAvailable();
             }
         }
         return false;
     }

     public static boolean hasSim(Context context) {
    	 TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	 int simState = tm.getSimState();
    	 // Only SIM_STATE_READY counts; every other SIM state returns false.
    	 if (simState == TelephonyManager.SIM_STATE_READY) {
    		 return true;
    	 }

    	 return false;
     }

     public static int getConnectionType(Context context) {
         ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	 NetworkInfo network = connectivityManager.getActiveNetworkInfo();

         // Returns 0 with no available network, 1 for Wi-Fi, 2 for mobile and 3 for any other
         // type; the active info is fetched here and again inside isNetworkAvailable.
         if (isNetworkAvailable(context)) {
        	 return ((network.getType() == ConnectivityManager.TYPE_WIFI) ? 1 : (network.getType() == ConnectivityManager.TYPE_MOBILE) ? 2 : 3);
         } else {
             return 0;
         }
     }

    /**
     * 获取手机网络类型
     * @param ctx
     * @return
     */
    public static String getNetworkGeneration(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        // A telephony type maps to a generation only when the SIM is ready; otherwise the case
        // returns wifi if Wi-Fi is the active connection. Example: LTE with a ready SIM returns 4G
        // even while Wi-Fi is active, and LTE without a SIM on Wi-Fi returns wifi.
        switch (tm.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            if (hasSim(ctx)) {
            	return "2G";
            } else {
            	if (getConnectionType(ctx) == 1) {
            		return "wifi";
            	}
            }
            break;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            if (hasSim(ctx)) {
                return "3G";
            } else {
                if (getConnectionType(ctx) == 1) {
                    return "wifi";
                }
            }
            break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                if (hasSim(ctx)) {
                    return "4G";
                } else {
                    if (getConnectionType(ctx) == 1) {
                        return "wifi";
                    }
                }
                break;
        case TelephonyManager.NETWORK_TYPE_NR:
        	if (hasSim(ctx)) {
                return "5G";
            } else {
                if (getConnectionType(ctx) == 1) {
                    return "wifi";
                }
            }
        	break;
        default:
            break;
        }

        // Types not listed, and listed types with no ready SIM and no Wi-Fi, reach this check:
        // Wi-Fi gives wifi, anything else an empty string.
        if (getConnectionType(ctx) == 1) {
            return "wifi";
        }

        return "";
    }

    // 获取基站信号强度，dbm为单位
    public static int getSignalStrength(Context context) {
        // Stays -1 below API 17, when getAllCellInfo returns null, or when no entry is a
        // recognized cell type.
        int signalStrength = -1;
        try {
            TelephonyManager tm =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                List<CellInfo> cellInfos = tm.getAllCellInfo();
                if (cellInfos != null) {
                    // Every recognized entry overwrites the value, so the result comes from the
                    // last GSM, CDMA, WCDMA or LTE entry in the list; an exception mid-loop keeps
                    // whatever was set before it.
                    for (CellInfo cellInfo : cellInfos) {

                        if (cellInfo instanceof CellInfoGsm) {
                            signalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                        } else if (cellInfo instanceof CellInfoCdma) {
                            signalStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                                && cellInfo instanceof CellInfoWcdma) {
                            // CellInfoWcdma exists only from API 18, so on API 17 it is not
                            // looked up and such entries leave the value unchanged.
                            signalStrength =((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                        } else if (cellInfo instanceof CellInfoLte) {
                            signalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return signalStrength;
    }

}
