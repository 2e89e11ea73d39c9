/*
 * Manages two hot patches, a native-library patch and a dex patch, by delegating to the
 * lower-level patch library's manager. init must run before getInstance, which throws otherwise.
 * The constructor builds a PatchRequest for each patch, with the version read from its file under
 * the cache directory plus sdkRootPath. requestPatchUpdates needs a URL from setServerUrl; it asks
 * that server for new patch links and overwrites the patch files in place. applySoPatch and
 * applyDexPatch each run their patch only when isPatchUsable approves the file on disk.
 */
package com.qihoo.antispam.holmes.patch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.antispam.holmes.config.RuntimeConfig;
import com.qihoo.antispam.holmes.net.HttpClient;
import com.qihoo.antispam.util.FileUtils;
import com.qihoo.antispam.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class PatchManager {
    private static PatchManager instance = null;
    /**
     * The library manager is named in full because this class shares its simple name.
     */
    private com.qihoo.antispam.patch.PatchManager patchManager;

    private com.qihoo.antispam.patch.PatchManager.PatchRequest soPatchInfo;
    private com.qihoo.antispam.patch.PatchManager.PatchRequest dexPatchInfo;

    /**
     * Until setServerUrl is called, requestPatchUpdates does nothing.
     */
    private String serverUrl="";
    private Context context;
    private String sdkRootPath;
    private RuntimeConfig runtimeConfig;
    private String abi;
    /**
     * Set as the last constructor step; until then, isPatchUsable always returns false.
     */
    private boolean initialized=false;

    private PatchManager(Context context, String sdkRootPath, RuntimeConfig runtimeConfig){
        this.context = context;
        this.sdkRootPath = sdkRootPath;
        this.runtimeConfig = runtimeConfig;
        // The ABI is detected first because requestPatchUpdates sends it in its query string.
        this.abi = detectAbi();

        patchManager = com.qihoo.antispam.patch.PatchManager.getInstance();
        String root_path = patchManager.getCacheDir() + "" + sdkRootPath;
        String source_root = patchManager.getCacheDir() + "" + sdkRootPath;
        File dir = new File(root_path);
        // The directory is created up front so that later downloads have a parent to write into.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String so_path = root_path + "";
        String dex_path = root_path + "";

        // isPatchUsable treats a version of 0 as no usable patch file.
        int so_version = patchManager.getVersion(so_path);
        int dex_version = patchManager.getVersion(dex_path);

        this.soPatchInfo = com.qihoo.antispam.patch.PatchManager.PatchRequest.create();
        this.dexPatchInfo = com.qihoo.antispam.patch.PatchManager.PatchRequest.create();

        // These construction-time versions are what requestPatchUpdates reports to the server
        // until an apply call refreshes them.
        this.soPatchInfo.setVersionCode(so_version);
        this.soPatchInfo.setPatchPath(so_path);
        this.soPatchInfo.setLoaderClass(patchManager.getLoaderClass());
        this.soPatchInfo.setSourcePath(source_root+"");

        this.dexPatchInfo.setVersionCode(dex_version);
        this.dexPatchInfo.setPatchPath(dex_path);
        this.dexPatchInfo.setLoaderClass(patchManager.getExecutorClass());
        this.dexPatchInfo.setSourcePath(source_root+"");
        // Only the dex request gets a patch name.
        this.dexPatchInfo.setPatchName("com.qihoo.antispam.robust.PatchesInfoImpl");
        this.initialized = true;
    }

    public void setServerUrl(String url){
        this.serverUrl = url;
    }

    /**
     * Tries three sources in order: the header of the bundled libHolmes.so, the primaryCpuAbi
     * field read by reflection, then the Build ABI values. The first non-empty result wins, and
     * any exception moves on to the next source.
     */
    private String detectAbi() {
        String abi = "";
        PackageManager pm = this.context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(this.context.getPackageName(), 0);
            File native_lib_dir = new File(ai.nativeLibraryDir);
            File[] files = native_lib_dir.listFiles();
            assert files != null;
            // If listFiles returned null, this loop throws, the catch below swallows it, and the
            // reflection source is tried.
            for (File f : files) {
                if (f.getName().equals("libHolmes.so")) {
                    FileInputStream fi = new FileInputStream(f);
                    DataInputStream di = new DataInputStream(fi);
// 读取ELF头偏移量为18的16位数字来判断是哪个abi
                    int num;
                    try {
                        di.skipBytes(18);
                        // The two bytes are combined little-endian as low + high × 256, so bytes
                        // 0x28 and 0x00 give 40.
                        num = di.readUnsignedByte() + (di.readUnsignedByte() * 256);
                    } finally {
                        FileUtils.closeQuietly(di);
                    }
                    // An unmatched value leaves abi empty, so the next source is tried.
                    switch (num) {
                        case 183 :
                            abi = "";
                            break;
                        case 62:
                            abi = "";
                            break;
                        case 40:
                            abi = "";
                            break;
                        case 3:
                            abi = "";
                            break;
                    }
                    break;
                }
            }
            if (!TextUtils.isEmpty(abi)) {
                return abi;
            }
        } catch (Exception e) {
        }
        try {
            ApplicationInfo ai = pm.getApplicationInfo(this.context.getPackageName(), 0);
            // The field is read by reflection; if it is absent or inaccessible, the exception is
            // caught and the Build fallback runs.
            abi = (String) ai.getClass().getDeclaredField("primaryCpuAbi").get(ai);
            if (!TextUtils.isEmpty(abi)) {
                return abi;
            }
        } catch (Exception e) {
        }
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                String[] abis = Build.SUPPORTED_ABIS;
                // On API 21 and later, the first entry of SUPPORTED_ABIS is the device's preferred
                // ABI.
                abi = abis[0];
            } else {
                abi = Build.CPU_ABI;
            }
        } catch (Exception e) {
        }
        return abi;
    }

    public boolean applyDexPatch(){
        if(isPatchUsable(this.dexPatchInfo)){
            try{
                // The version is re-read just before running, so the request carries the version
                // of the file being loaded. After a success, isPatchUsable returns false until a
                // newer file arrives.
                this.dexPatchInfo.setVersionCode(patchManager.getVersion(dexPatchInfo.getPatchPath()));
                return patchManager.runPatch(this.dexPatchInfo);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns false before init or when the on-disk version is 0. If the request has not yet
     * succeeded, it returns true. After a success, it returns true only when the file version
     * exceeds the request's version: for example, a recorded 3 with file 4 returns true, and file
     * 3 returns false.
     */
    private boolean isPatchUsable(com.qihoo.antispam.patch.PatchManager.PatchRequest patchInfo){
        boolean can_use = false;
        if (initialized) {
            int target_version_code = patchInfo.getVersionCode();
            int now_version_code = patchManager.getVersion(patchInfo.getPatchPath());
            if (now_version_code != 0) {
// 补丁未加载成功时候, 直接加载补丁
                if (!patchInfo.isSuccess()) {
                    can_use = true;
                } else if (now_version_code <= target_version_code) {
                    can_use = false;
// 待执行补丁code大于本地已执行的code
                } else {
                    can_use = true;
                }
            }
        }
        return can_use;
    }

    public boolean applySoPatch(){
        boolean patchResult = false;
        if(isPatchUsable(this.soPatchInfo)){
            try {
                // As in applyDexPatch, the request is updated to the file's version before the
                // run.
                this.soPatchInfo.setVersionCode(patchManager.getVersion(this.soPatchInfo.getPatchPath()));
                patchResult = patchManager.runPatch(this.soPatchInfo);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is logged only when a load was attempted.
            Logger.log(null,"", "loadSoPatch: " + patchResult);
        }
        return patchResult;
    }

    public void requestPatchUpdates(){
        if(!this.serverUrl.isEmpty()){
// 查询参数: sdk版本, java/so补丁版本, abi, 渠道, appkey, 包名, 系统版本, 设备型号
            String url = this.serverUrl + "?sver="+this.sdkRootPath+"&jver="+this.dexPatchInfo.getVersionCode()+"&sover="+this.soPatchInfo.getVersionCode()+""+ abi +"&channel="+
                this.runtimeConfig.channel+"&appkey="+this.runtimeConfig.appKey+"&package="+
                this.runtimeConfig.packageName+""+this.runtimeConfig.systemVersion+"&devicemodel="+this.runtimeConfig.deviceModel;

            try{
                // A null result counts as a failed request, and nothing is downloaded.
                HttpClient.HttpResult result = HttpClient.doRequestGet(url, new HashMap<String, String>());
                if(result==null){
                    Logger.log(null, "download fail");
                    return;
                }
                String json = result.getBodyString();
                if(!TextUtils.isEmpty(json)){
                    JSONObject jsonObject = new JSONObject(json);
                    // Both links are read before any download, so if either key is missing,
                    // getString throws, the catch below handles it, and neither patch is fetched.
                    int code = jsonObject.getInt("code");
                    if(code==0){
                        JSONObject data = jsonObject.getJSONObject("data");
                        String java_link = data.getString("jver");
                        String so_link = data.getString("spver");
                        // An empty link means no update for that patch. A download only replaces
                        // the file; it is loaded by a later apply call.
                        if(!java_link.isEmpty())
                            downloadPatch(java_link, this.dexPatchInfo.getPatchPath());
                        if(!so_link.isEmpty())
                            downloadPatch(so_link, this.soPatchInfo.getPatchPath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void downloadPatch(String url, String patchSavePath){
        try{
            // The whole body is read into memory before anything is written to disk.
            HttpClient.HttpResponse response = new HttpClient(new URL(url), new HashMap<String, String>()).get();
            int httpCode = -1;
            byte[] patchBytes = null;
            if (response != null) {
                try {
                    patchBytes = response.readBytes();
                    httpCode = response.getResponseCode();
                } finally {
                    FileUtils.closeQuietly(response);
                }
            }
            // Only an HTTP 200 with a body writes the file; any other outcome leaves the existing
            // patch untouched.
            if(httpCode==200&&patchBytes!=null){
                File patchFile = new File(patchSavePath);
                if(!patchFile.getParentFile().exists()) {
                    patchFile.getParentFile().mkdirs();
                }
                // FileOutputStream truncates the existing patch file before the new bytes are
                // written.
                FileOutputStream fos = new FileOutputStream(patchFile);
                try {
                    fos.write(patchBytes);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void init(Context context,String sdkRootPath,RuntimeConfig rc){
        // Only the first call builds the instance, and later calls with another sdkRootPath are
        // ignored. The library is initialised first because the constructor calls its getInstance.
        if (instance == null){
            com.qihoo.antispam.patch.PatchManager.init(context);
            instance = new PatchManager(context,sdkRootPath,rc);
        }
    }

    public static PatchManager getInstance() throws Exception{
        // Calling getInstance before init throws instead of returning null.
        if (instance == null){
            throw new Exception("manager not init");
        }
        return instance;
    }
}
