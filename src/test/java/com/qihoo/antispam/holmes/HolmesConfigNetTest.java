/*
 * Robolectric tests for the configuration and networking layer. They check that RuntimeConfig
 * captures device, app and server settings from a HolmesConfig and InitParams. They check that
 * HttpClient encodes GET queries, sends POST bodies, and reports HTTP and transport failures
 * against an in-process JDK HttpServer. They also check that NetExpStats keeps per-method error
 * counters in SharedPreferences across a re-init. Device values are planted through Robolectric
 * shadows before the code under test reads them.
 */
package com.qihoo.antispam.holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qihoo.antispam.holmes.config.HolmesConfig;
import com.qihoo.antispam.holmes.config.InitParams;
import com.qihoo.antispam.holmes.config.RuntimeConfig;
import com.qihoo.antispam.holmes.config.ServerConfig;
import com.qihoo.antispam.holmes.core.NetExpStats;
import com.qihoo.antispam.holmes.net.HttpClient;
import com.qihoo.antispam.util.HashUtils;
import com.qihoo.antispam.util.SystemInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HolmesConfigNetTest {

    @Test
    public void runtimeConfigRecordsDeviceAppAndServers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Android ID is seeded because the fingerprint asserted below concatenates it after
        // the device ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The permission and the device ID are set before getInstance, since the hash and
        // fingerprint assertions below depend on the values read during construction.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        HolmesConfig config = new HolmesConfig();
        config.mAppVersionCode = "17";
        config.mAppkey = "key1";
        config.mcloudserverUrl = "https://cloud.test/c";
        config.mlogserverUrl = "https://log.test/l";
        config.melog_Server_url = "https://elog.test/e";
        InitParams params = new InitParams();
        params.userAgent = "holmes-ua";

        // Everything checked below comes from this one getInstance call, including the side
        // effects on SharedPreferences and on the static ServerConfig fields.
        RuntimeConfig first = RuntimeConfig.getInstance(app, config, params);
        assertEquals(HashUtils.md5("860000000000001"), first.deviceIdHash);
        // The fingerprint is the MD5 of device ID, Android ID and serial joined with no separator,
        // here "860000000000001" + "a1b2c3" + serial.
        assertEquals(HashUtils.md5("860000000000001a1b2c3" + SystemInfo.getSerial(app)), first.fingerprint);
        assertEquals(app.getPackageName(), first.packageName);
        // An organization left unset in the config comes out as an empty string, not null.
        assertEquals("", first.organization);
        assertEquals("holmes-ua", first.userAgent);
        // Construction persists the app version code into the "holmes" preferences under
        // "appVersion".
        assertEquals("17", app.getSharedPreferences("holmes", 0).getString("appVersion", null));
        // The three server URLs are copied into static ServerConfig fields, so they are
        // process-wide once a RuntimeConfig is built.
        assertEquals("https://cloud.test/c", ServerConfig.deviceConfigUrl);
        assertEquals("https://log.test/l", ServerConfig.pstatLogUrl);
        assertEquals("https://elog.test/e", ServerConfig.elogUrl);
        // A second instance built from the same inputs gets the same instanceId, so the id is
        // reproducible rather than fresh per object.
        assertEquals(first.instanceId, new RuntimeConfig(app, config, params).instanceId);
        // A null config makes getInstance return null instead of throwing.
        assertNull(RuntimeConfig.getInstance(app, null, params));
    }

    @Test
    public void httpClientGetsAndPosts() throws Exception {
        // Each request is logged as "METHOD path rawQuery body", so the assertions can see exactly
        // what HttpClient put on the wire.
        final List<String> seen = new ArrayList<String>();
        // Port 0 lets the OS pick a free port, and backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes());
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + exchange.getRequestURI().getRawQuery() + " " + body);
                // Only "/fail" answers 500. Every other path answers 200 and echoes the request
                // body after an "ok:" prefix.
                int status = exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200;
                byte[] answer = ("ok:" + body).getBytes();
                exchange.sendResponseHeaders(status, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The value "a b&c" is form-encoded: the space becomes "+" and "&" becomes "%26",
            // giving "k=a+b%26c". A GET has no body, so the reply is "ok:" and the log line ends
            // with a space.
            HttpClient.HttpResult get = HttpClient.doRequestGet(base + "/q", Collections.singletonMap("k", "a b&c"));
            assertEquals(200, get.statusCode);
            assertEquals("ok:", get.getBodyString());
            assertEquals("GET /q k=a+b%26c ", seen.get(0));
            // The trailing slash of "/conf/" is dropped before the query is appended, so the
            // server sees the path "/conf".
            HttpClient.doRequestGet(base + "/conf/", Collections.singletonMap("id", "5"));
            assertEquals("GET /conf id=5 ", seen.get(1));

            HttpClient.HttpResult post = HttpClient.doRequestPost(base + "/p", "payload".getBytes());
            assertEquals(200, post.statusCode);
            assertEquals("ok:payload", post.getBodyString());

            // A 500 reply still yields a result object, carrying status 500, errorCode 1 and a
            // null body.
            HttpClient.HttpResult failed = HttpClient.doRequestPost(base + "/fail", "x".getBytes());
            assertEquals(500, failed.statusCode);
            assertEquals(1, failed.errorCode);
            assertNull(failed.body);
            // A null payload makes doRequestPost return null rather than a result.
            assertNull(HttpClient.doRequestPost(base + "/p", null));
        } finally {
            server.stop(0);
        }
        // The server is stopped at this point, so the connection fails. Both errorCode and
        // statusCode are -1, which tells a transport failure apart from an HTTP error (errorCode
        // 1).
        HttpClient.HttpResult unreachable = HttpClient.doRequestGet(base + "/q", Collections.<String, String>emptyMap());
        assertEquals(-1, unreachable.errorCode);
        assertEquals(-1, unreachable.statusCode);
    }

    @Test
    public void netExpStatsCountsResetsAndSurvivesRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With nothing persisted yet, init leaves the GET stats as the empty JSON "{}".
        NetExpStats.init(app);
        assertEquals("{}", NetExpStats.getGetJson());
        // After two GET failures, the stats hold the latest code (503) and a running count of 2.
        // The single POST failure gives a POST count of 1.
        NetExpStats.recordGet(404);
        NetExpStats.recordGet(503);
        NetExpStats.recordPost(500);

        // Calling init again acts as a restart: the counters must come back from the "netexp"
        // preferences, not from memory.
        NetExpStats.init(app);
        JSONObject get = new JSONObject(NetExpStats.getGetJson());
        assertEquals(503, get.getLong("get_code"));
        assertEquals(2, get.getLong("get_errorindex"));
        assertEquals(1, new JSONObject(NetExpStats.getPostJson()).getLong("post_errorindex"));
        assertEquals(2, app.getSharedPreferences("netexp", 0).getLong("get_errorindex", 0));

        // The two resets clear the GET and POST stats independently, each back to "{}".
        NetExpStats.resetGet();
        NetExpStats.resetPost();
        assertEquals("{}", NetExpStats.getGetJson());
        assertEquals("{}", NetExpStats.getPostJson());
    }
}
