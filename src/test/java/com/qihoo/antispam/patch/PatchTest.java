/*
 * Robolectric tests for hot patching. A redirect placed in SystemInfo.changeQuickRedirect
 * intercepts a single method. PatchManager reads a version from a patch file's trailing text and
 * installs the redirects named by a PatchesInfo class. Native libraries go through
 * NativeLibPatchLoader. The holmes-side PatchManager queries an update server and then downloads
 * the patch it names. Patch jars are built on the fly as zips with a dummy classes.dex and a zip
 * comment holding the version.
 */
package com.qihoo.antispam.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.antispam.holmes.config.HolmesConfig;
import com.qihoo.antispam.holmes.config.InitParams;
import com.qihoo.antispam.holmes.config.RuntimeConfig;
import com.qihoo.antispam.patch.loader.NativeLibPatchLoader;
import com.qihoo.antispam.patch.loader.PatchDexProcessor;
import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchesInfo;
import com.qihoo.antispam.util.SystemInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatchTest {

    /** The patch class for SystemInfo: replaces getCpuCount (method 282) only. */
    public static class CpuCountPatch implements ChangeQuickRedirect {
        /**
         * Only method number 282 is routed to accessDispatch; every other number keeps its own
         * implementation.
         */
        public boolean isSupported(int methodNumber, Object[] args) {
            return methodNumber == 282;
        }

        public Object accessDispatch(int methodNumber, Object current, Object[] args) {
            // The fixed 64 makes a patched result easy to tell apart from the real processor
            // count.
            return 64;
        }
    }

    public static class Info implements PatchesInfo {
        public Map<String, String> getPatchedClasses() {
            // Maps the target class name to its patch class name; runPatch is given this class's
            // name to learn which redirect to install where.
            return Collections.singletonMap(SystemInfo.class.getName(), CpuCountPatch.class.getName());
        }
    }

    @After
    public void tearDown() {
        // The redirect field is static, so it is cleared after each test to keep one test's patch
        // from changing another's results.
        SystemInfo.changeQuickRedirect = null;
    }

    private static File patchFile(File dir, String comment) throws Exception {
        // The file name carries the comment length, so the versioned and unversioned jars
        // ("patch-9.jar", "patch-0.jar") do not overwrite each other.
        File file = new File(dir, "patch-" + comment.length() + ".jar");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write(new byte[]{1, 2, 3});
        zip.closeEntry();
        // The zip comment is written at the end of the archive, which is where getVersion finds
        // text such as "version=3".
        zip.setComment(comment);
        zip.close();
        return file;
    }

    @Test
    public void redirectReplacesOnlyItsMethod() {
        // The real count is captured first so the unpatched value can be compared after the
        // redirect is removed.
        int own = Runtime.getRuntime().availableProcessors();
        SystemInfo.changeQuickRedirect = new CpuCountPatch();
        assertEquals(64, SystemInfo.getCpuCount());
        // formatDouble is unaffected because isSupported rejects its method number.
        assertEquals("1.500000", SystemInfo.formatDouble(1.5));
        SystemInfo.changeQuickRedirect = null;
        assertEquals(own, SystemInfo.getCpuCount());
    }

    @Test
    public void runPatchInstallsRedirectsOfAVersionedPatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PatchManager.init(app);
        PatchManager manager = PatchManager.getInstance();
        File dir = app.getCacheDir();
        File unversioned = patchFile(dir, "");
        File patch = patchFile(dir, "version=3");

        // getVersion gives 3 for "version=3", and 0 both when no marker is present and when the
        // file does not exist.
        assertEquals(3, manager.getVersion(patch.getPath()));
        assertEquals(0, manager.getVersion(unversioned.getPath()));
        assertEquals(0, manager.getVersion(new File(dir, "missing.jar").getPath()));

        // Both loaders reject a patch whose version is 0, and no redirect gets installed, as the
        // unchanged CPU count below shows.
        assertFalse(manager.runPatch(unversioned.getPath(), dir.getPath(), PatchDexProcessor.class, Info.class.getName()));
        assertFalse(manager.runPatch(unversioned.getPath(), dir.getPath(), NativeLibPatchLoader.class, Info.class.getName()));
        assertEquals(Runtime.getRuntime().availableProcessors(), SystemInfo.getCpuCount());

        // With a version present, the dex loader installs CpuCountPatch into SystemInfo through
        // the Info mapping.
        assertTrue(manager.runPatch(patch.getPath(), dir.getPath(), PatchDexProcessor.class, Info.class.getName()));
        assertEquals(64, SystemInfo.getCpuCount());
    }

    @Test
    public void soPatchLoadsALibraryAndRejectsOtherFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PatchManager.init(app);
        File dir = app.getCacheDir();
        File library = new File(dir, "libpatch.so");
        OutputStream out = new FileOutputStream(library);
        // A real shared library from the running JDK is copied and "version=4" is appended, giving
        // a library file that carries a version marker.
        out.write(Files.readAllBytes(new File(System.getProperty("java.home"), "lib/libprefs.so").toPath()));
        out.write("version=4".getBytes());
        out.close();
        File text = new File(dir, "text.so");
        // This file has a version marker but is not a library, so loading it must fail.
        Files.write(text.toPath(), "not a library version=2".getBytes());

        // The native loader accepts a null patches-info class name.
        assertTrue(PatchManager.getInstance().runPatch(library.getPath(), dir.getPath(), NativeLibPatchLoader.class, null));
        assertFalse(PatchManager.getInstance().runPatch(text.getPath(), dir.getPath(), NativeLibPatchLoader.class, null));
    }

    @Test
    public void requestPatchUpdatesQueriesServerAndFetchesPatch() throws Exception {
        final List<String> requests = new ArrayList<String>();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is known right after create because the server is already bound, so base can be
        // built before the handler that uses it.
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requests.add(exchange.getRequestURI().toString());
                // "/query" answers with JSON whose jver field holds the dex download URL and whose
                // spver is empty; any other path returns three raw bytes.
                byte[] body = exchange.getRequestURI().getPath().equals("/query")
                        ? ("{\"code\":0,\"data\":{\"jver\":\"" + base + "/dex\",\"spver\":\"\"}}").getBytes()
                        : new byte[]{1, 2, 3};
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            HolmesConfig config = new HolmesConfig();
            config.mAppkey = "key1";
            config.mChannel = "ch1";
            RuntimeConfig rc = new RuntimeConfig(app, config, new InitParams());
            com.qihoo.antispam.holmes.patch.PatchManager.init(app, "sdk134", rc);
            com.qihoo.antispam.holmes.patch.PatchManager manager =
                    com.qihoo.antispam.holmes.patch.PatchManager.getInstance();
            manager.setServerUrl(base + "/query");
            // Exactly two requests are expected: the query, then the download of "/dex". An empty
            // spver triggers no library download.
            manager.requestPatchUpdates();

            assertEquals(2, requests.size());
            String query = requests.get(0);
            // With nothing installed yet, both jver and sover go out as 0, after the sver value
            // passed to init.
            assertTrue(query, query.startsWith("/query?sver=sdk134&jver=0&sover=0"));
            assertTrue(query, query.contains("&channel=ch1&appkey=key1&package=" + app.getPackageName()));
            assertEquals("/dex", requests.get(1));
            // The downloaded three bytes carry no version, so applying the dex patch fails, and
            // there is no library patch to apply.
            assertFalse(manager.applyDexPatch());
            assertFalse(manager.applySoPatch());
        } finally {
            server.stop(0);
        }
    }
}
