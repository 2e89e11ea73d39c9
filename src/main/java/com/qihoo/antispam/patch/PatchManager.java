/*
 * Keeps a process-wide singleton that remembers the application context and a qpatch directory
 * under the app's data directory. It runs a patch by building a PatchConfig, publishing it through
 * PatchContextHolder and then instantiating and running a loader class. init must be called first,
 * because getInstance returns null until then. Callers can pass paths directly or fill in a
 * PatchRequest, which also receives the result of the run.
 */
package com.qihoo.antispam.patch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.qihoo.antispam.patch.config.PatchConfig;
import com.qihoo.antispam.patch.config.PatchContextHolder;
import com.qihoo.antispam.patch.config.PatchRunner;
import com.qihoo.antispam.patch.loader.PatchDexProcessor;
import com.qihoo.antispam.patch.loader.PatchFile;
import com.qihoo.antispam.patch.loader.NativeLibPatchLoader;
import com.qihoo.antispam.file.util.FileHolder;

import java.io.File;

/**
 * Patch入口
 *  1、提供对外的API接口
 *
 * Patch 管理类（持有 Application 上下文）
 *  提供 PatchRequest 请求类，并针对某个 request 的实体对象内容分发 run 请求
 */
public class PatchManager {
    /**
     * Null until init runs; getInstance returns it as it is.
     */
    private static PatchManager instance = null;

    private static Context appContext = null;
    /**
     * Stays empty if the package lookup in the constructor fails.
     */
    private static String cacheDir = "";

    /**
     * Only the first call creates the instance; contexts passed in later calls are ignored.
     */
    public static void init(Context context) {
        if(instance== null) {
            instance = new PatchManager(context);
        }
    }

    private PatchManager(Context context) {
        // The application context is kept rather than the caller's, in a static field that
        // runPatch passes to every PatchConfig.
        appContext = context.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            cacheDir = appInfo.dataDir + File.separator + "qpatch";
            File dirFile = new File(PatchManager.cacheDir);
            if (!dirFile.exists()) {
                // Creates the directory along with any missing parent directories.
                dirFile.mkdirs();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static PatchManager getInstance() {
        return instance;
    }

    public String getCacheDir() {
        return PatchManager.cacheDir;
    }

    public int getVersion(String patchPath) {
        // Reads the version through a PatchFile built with its second argument set to false.
        return new PatchFile(patchPath, false).getVersion();
    }

    public boolean runPatch(String patchPath, String sourcePath, Class loaderClass, String patchName)
            throws IllegalAccessException, InstantiationException {
        // 补丁路径句柄
        File patchFile = new File(patchPath);
        FileHolder patchHolder = new FileHolder(patchFile);
        // 原始路径句柄
        FileHolder sourceHolder = new FileHolder(sourcePath);
        // 补丁配置
        PatchConfig patchConfig = PatchConfig.create(loaderClass, patchName, patchFile.getName(), patchHolder, sourceHolder, appContext);
        // 持有配置
        PatchContextHolder.PatchContextSlot contextSlot = new PatchContextHolder.PatchContextSlot(patchConfig);
        // The configuration is published before the loader class is instantiated and run.
        PatchContextHolder.contextSlot.set(contextSlot);
        // 运行补丁
        PatchRunner runner = (PatchRunner) loaderClass.newInstance();
        // loaderClass must be a PatchRunner with an accessible no-argument constructor; otherwise
        // newInstance throws one of the declared exceptions or the cast throws ClassCastException.
        // The boolean from run is returned unchanged.
        return runner.run();
    }

    public boolean runPatch(PatchRequest request) throws IllegalAccessException, InstantiationException {

        // Passes the request's fields to the path-based overload and stores its result on the
        // request; versionCode is not passed on.
        request.setSuccess(runPatch(request.patchPath, request.sourcePath, request.loaderClass, request.patchName));
        return request.isSuccess();
    }

    public Class getLoaderClass() {
        return NativeLibPatchLoader.class;
    }

    public Class getExecutorClass() {
        return PatchDexProcessor.class;
    }

    public static class PatchRequest{
        Class loaderClass;
        String patchName;
        String sourcePath;
        String patchPath;
        int versionCode;
        boolean success;
        /**
         * The constructor is private, so requests come only from create with every field null; any
         * field the setters leave null reaches runPatch as null.
         */
        private PatchRequest(String patchPath, String sourcePath, String patchName, Class loaderClass){
            this.patchPath = patchPath;
            this.sourcePath = sourcePath;
            this.patchName = patchName;
            this.loaderClass = loaderClass;
        }
        public static PatchRequest create(){
            return new PatchRequest(null, null,null, null);
        }
        public void setLoaderClass(Class loaderClass) {
            this.loaderClass = loaderClass;
        }
        public void setPatchName(String patchName) {
            this.patchName = patchName;
        }
        public void setSourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
        }
        public void setPatchPath(String patchPath) {
            this.patchPath = patchPath;
        }
        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }
        public int getVersionCode() {
            return versionCode;
        }
        public void setSuccess(boolean success) {
            this.success = success;
        }
        public boolean isSuccess() {
            return success;
        }

        public String getPatchPath() {
            return this.patchPath;
        }
    }
}
