/*
 * Returns device identifiers (IMEI, per-slot IMEI, MEID) through a process-wide cache keyed by
 * IdType, giving an empty string when none is available. Each method first lets a patch redirect
 * answer; otherwise a getter reuses or registers a CachedDeviceInfo whose get override queries
 * SystemInfo. CachedDeviceInfo.getInfo prefers a value decrypted from files on external storage or
 * in the app directory. It queries the system only while its query count stays below max_times and
 * every listed permission is granted, and it writes any non-empty result back to both files.
 */
package com.qihoo.antispam.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DeviceIdentifier {
    /**
     * Redirect slot checked by PatchProxy at the start of each static method; when the proxy
     * reports the call as supported, its result is returned instead of running the body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    static boolean enabled = false;
    /**
     * Read when a CachedDeviceInfo is constructed, so changing it leaves the max_times of already
     * registered entries as they are unless a later constructor for the same key copies its value
     * over.
     */
    static int defaultMaxTimes = 1;

    /**
     * Sets how often each id may be queried from the system per cache entry.
     *
     * @param defaultMaxTimes maximum number of system queries
     */
    public static void setDefaultMaxTimes(int defaultMaxTimes) {
        DeviceIdentifier.defaultMaxTimes = defaultMaxTimes;
    }


    /**
     * Returns the stored or freshly queried IMEI, or an empty string when the cache yields null; a
     * new cache entry is built only when none is registered for IMEI.
     */
    public static String getImei(Context context) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 235, new Class[]{Context.class}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }

        CachedDeviceInfo cached = CachedDeviceInfo.get(IdType.IMEI);
        if (cached == null) {
            // The anonymous subclass registers itself in the shared map from its constructor, so
            // later calls find it through CachedDeviceInfo.get instead of building another one.
            cached = new CachedDeviceInfo(IdType.IMEI, new Permission[]{Permission.READ_PHONE}, context, defaultMaxTimes) {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public Object get(Object... args) {
                    PatchProxyResult proxy = PatchProxy.proxy(new Object[]{args}, this, changeQuickRedirect, false, 238, new Class[]{Object[].class}, Object.class);
                    if (proxy.isSupported) {
                        return proxy.result;
                    }
                    String imei = SystemInfo.getDeviceId(mContext);
                    // Empty results become null, which getInfo does not save and the caller turns
                    // into an empty string.
                    if (TextUtils.isEmpty(imei))
                        imei = null;
                    return imei;
                }
            };
        }

        Object obj = cached.getInfo();
        return obj != null ? (String) obj : "";
    }

    /**
     * Slot 0 maps to IMEI_0 and every other slot, such as 1, 2 or -1, maps to IMEI_1, so all slots
     * other than 0 share one cache entry.
     */
    public static String getImeiBySlot(Context context, final int slot) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context, new Integer(slot)}, null, changeQuickRedirect, true, 236, new Class[]{Context.class, int.class}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }

        IdType idType;
        if (slot == 0) {
            idType = IdType.IMEI_0;
        } else {
            idType = IdType.IMEI_1;
        }

        CachedDeviceInfo cached = CachedDeviceInfo.get(idType);
        if (cached == null) {
            // slot is captured by the anonymous class, so the entry keeps querying the slot of the
            // call that created it; a later call with slot 3 reuses the IMEI_1 entry made for slot
            // 1.
            cached = new CachedDeviceInfo(idType, new Permission[]{Permission.READ_PHONE}, context, defaultMaxTimes) {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public Object get(Object... args) {
                    PatchProxyResult proxy = PatchProxy.proxy(new Object[]{args}, this, changeQuickRedirect, false, 239, new Class[]{Object[].class}, Object.class);
                    if (proxy.isSupported) {
                        return proxy.result;
                    }
                    String imei = SystemInfo.getSlotDeviceId(mContext, slot);
                    if (TextUtils.isEmpty(imei))
                        imei = null;
                    return imei;
                }
            };
        }

        Object obj = cached.getInfo();
        return obj != null ? (String) obj : "";
    }

    /**
     * Same flow as getImei, keyed by MEID and backed by SystemInfo.getMeid.
     */
    public static String getMeid(Context context) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 237, new Class[]{Context.class}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }

        CachedDeviceInfo cached = CachedDeviceInfo.get(IdType.MEID);
        if (cached == null) {
            cached = new CachedDeviceInfo(IdType.MEID, new Permission[]{Permission.READ_PHONE}, context, defaultMaxTimes) {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public Object get(Object... args) {
                    PatchProxyResult proxy = PatchProxy.proxy(new Object[]{args}, this, changeQuickRedirect, false, 240, new Class[]{Object[].class}, Object.class);
                    if (proxy.isSupported) {
                        return proxy.result;
                    }
                    String meid = SystemInfo.getMeid(mContext);

                    if (TextUtils.isEmpty(meid))
                        meid = null;
                    return meid;
                }
            };
        }

        Object obj = cached.getInfo();
        return obj != null ? (String) obj : "";
    }

    /**
     * Cache keys whose ordinals also name the storage files, so reordering the constants changes
     * which files existing values are read from.
     */
    public enum IdType {
        IMEI, IMEI_0, IMEI_1, MEID, QDAS_M1, QDAS_M2;

        public static ChangeQuickRedirect changeQuickRedirect;
    }

    /**
     * value is the permission name that checkPermissions passes to PermissionUtils.hasPermission.
     */
    public enum Permission {
        READ_PHONE("android.permission.READ_PHONE_STATE", 1);

        public static ChangeQuickRedirect changeQuickRedirect;
        private int level;
        private String value;

        public String getValue() {
            return value;
        }

        Permission(String value, int level) {
            this.value = value;
            this.level = level;
        }
    }

    /**
     * One cached identifier. The static map holds one registered instance per IdType, and other
     * instances built for the same key delegate to it in getInfo.
     */
    public static abstract class CachedDeviceInfo {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * Shared by all instances and keys for the life of the process.
         */
        private static Map infos = new HashMap();
        /**
         * Last value read from storage or returned by get; it persists between calls and is what
         * getInfo returns when no new query is allowed.
         */
        public Object value = null;
        protected Context mContext;
        private int max_times = 1;
        /**
         * Number of system queries this instance has made, compared with max_times in onGet.
         */
        private int times;
        private IdType key;
        private Permission[] permissions;
        /**
         * Set only on the instance that registers itself; an unregistered instance keeps null
         * directories but delegates in getInfo before any file access.
         */
        private String appPath = null;
        private String sdPath = null;


        /**
         * Subclasses perform the actual system query; a null or empty result is not saved.
         */
        public abstract Object get(Object... args);

        public CachedDeviceInfo(IdType key, Permission[] permissions, Context context) {
            this(key, permissions, context, DeviceIdentifier.defaultMaxTimes);
        }

        /**
         * The first instance for a key becomes the registered one and computes the storage
         * directories; a later one syncs counters with the registered entry instead.
         */
        public CachedDeviceInfo(IdType key, Permission[] permissions, Context context, int maxTimes) {
            this.key = key;
            this.max_times = maxTimes;
            this.permissions = permissions;
            mContext = context;

            if (infos.get(key) == null) {
                appPath = context.getFilesDir().getParent() + File.separator + ".sdk/";
                sdPath = Environment.getExternalStorageDirectory() + File.separator + ".sdk/";
                infos.put(key, this);
            } else {
                updateObject((CachedDeviceInfo) infos.get(key));
            }
        }

        public Object getInfo(Object... args) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{args}, this, changeQuickRedirect, false, 241, new Class[]{Object[].class}, Object.class);
            if (proxy.isSupported) {
                return proxy.result;
            }
            // An unregistered instance forwards to the registered one, so all lookups for a key
            // share one counter and one value.
            if (this != infos.get(key)) {
                return get().getInfo();
            } else {
                // A readable stored value wins over a system query and does not advance times.
                boolean hasInfo = readInfo();
                if (hasInfo)
                    return value;

                // With max_times 1, the first call without a stored file queries the system and
                // sets times to 1; if that returned null, later calls skip the query and return
                // null, which the getters turn into an empty string.
                if (onGet()) {
                    times++;
                    value = get(args);
                    // Only non-empty results are persisted.
                    if (value != null && !TextUtils.isEmpty(value.toString())) {
                        saveInfo();
                    }
                }
            }
            return value;
        }

        /**
         * Copies this instance's max_times onto the registered one and takes the registered times,
         * so the newest constructor's limit applies to the shared counter.
         */
        private void updateObject(CachedDeviceInfo cachedDeviceInfo) {
            if (cachedDeviceInfo != this) {
                cachedDeviceInfo.max_times = max_times;
                times = cachedDeviceInfo.times;
            }
        }

        /**
         * Returns the registered instance for this key, registering this one when the key has
         * none.
         */
        public CachedDeviceInfo get() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 242, new Class[0], CachedDeviceInfo.class);
            if (proxy.isSupported) {
                return (CachedDeviceInfo) proxy.result;
            }
            if (infos.get(key) == null) {
                infos.put(key, this);
            }
            return (CachedDeviceInfo) infos.get(key);
        }

        public static CachedDeviceInfo get(IdType key) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{key}, null, changeQuickRedirect, true, 243, new Class[]{IdType.class}, CachedDeviceInfo.class);
            if (proxy.isSupported) {
                return (CachedDeviceInfo) proxy.result;
            }
            return (CachedDeviceInfo) infos.get(key);
        }

        private boolean onGet() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 244, new Class[0], Boolean.TYPE);
            if (proxy.isSupported) {
                return ((Boolean) proxy.result).booleanValue();
            }
            // Permissions are checked only while queries remain, since && stops once times has
            // reached max_times.
            boolean ret = times < max_times && checkPermissions();
            return ret;
        }

        private boolean checkPermissions() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 245, new Class[0], Boolean.TYPE);
            if (proxy.isSupported) {
                return ((Boolean) proxy.result).booleanValue();
            }
            // An empty or missing permission list imposes no restriction.
            if (permissions == null || permissions.length == 0) {
                return true;
            }

            boolean result = true;
            // Every permission must be granted; the loop stops at the first missing one.
            for (Permission p : permissions) {
                result = PermissionUtils.hasPermission(mContext, p.getValue());
                if (!result) {
                    break;
                }
            }
            return result;
        }

        private void saveInfo() {
            if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 246, new Class[0], Void.TYPE).isSupported)
                return;

            if (value != null) {
                // stored both in the app directory and on external storage
                String app_path = appPath + "ceea167_" + String.valueOf(this.key.ordinal());
                String sd_path = sdPath + "ceea167_" + String.valueOf(this.key.ordinal() + 7);

                String appKey = "";
                String sdKey = "";

                // Each copy is encrypted with its own directory's key, and readInfo must use the
                // same names and keys to recover the value.
                FileUtils.writeFileAtomically(app_path, StringCipher.encrypt(value.toString(), appKey));
                FileUtils.writeFileAtomically(sd_path, StringCipher.encrypt(value.toString(), sdKey));
            }
        }

        private boolean readInfo() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 247, new Class[0], Boolean.TYPE);
            if (proxy.isSupported) {
                return ((Boolean) proxy.result).booleanValue();
            }
            // Same names as saveInfo, so a value saved for a key is found here.
            String app_path = appPath + "ceea167_" + String.valueOf(this.key.ordinal());
            String sd_path = sdPath + "ceea167_" + String.valueOf(this.key.ordinal() + 7);

            String appKey = "";
            String sdKey = "";

            String app_value = "";
            // The external copy is read first; the app copy is read only when the external one is
            // empty or missing.
            String sd_value = FileUtils.readFileContent(sd_path);

            if (TextUtils.isEmpty(sd_value))
                app_value = FileUtils.readFileContent(app_path);

            if (!TextUtils.isEmpty(sd_value) || !TextUtils.isEmpty(app_value)) {
                String decoded;
                // Decryption uses the key belonging to whichever copy was read.
                if (!TextUtils.isEmpty(sd_value))
                    decoded = StringCipher.decrypt(sd_value, sdKey);
                else
                    decoded = StringCipher.decrypt(app_value, appKey);

                // A copy that decrypts to an empty string counts as absent, and the app copy is
                // not tried in that case.
                if (!TextUtils.isEmpty(decoded)) {
                    value = decoded;
                    return true;
                }
            }

            return false;
        }
    }

}
