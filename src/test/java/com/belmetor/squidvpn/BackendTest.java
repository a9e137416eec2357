/*
 * Robolectric tests of the app's start-up against a local Backend. They cover fetching location,
 * ad config and servers, uploading detect info, retrying when the backend is down, refreshing on
 * later launches, and the encrypted TCP API. One Backend is started for the whole class, and
 * system properties point the Firebase URL and the TCP host at it until the class ends. Tests
 * observe the results through values stored by SPUtils and through what the backend recorded.
 */
package com.belmetor.squidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.activities.MainActivity;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.host.AppHost;
import com.belmetor.squidvpn.host.Backend;
import com.belmetor.squidvpn.host.PlayServicesHost;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.api.ApiService;
import com.belmetor.squidvpn.net.api.RequestCallback;
import com.belmetor.squidvpn.net.tcpsocket.ProxyClient;
import com.belmetor.squidvpn.net.tcpsocket.UpTCPSocketResponse;
import com.belmetor.squidvpn.net.tcpsocket.UpTCPSocketService;
import com.belmetor.squidvpn.utils.AesUtil;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.firebase.FirebaseBackend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private static Backend backend;
    private Application app;

    @BeforeClass
    public static void startBackend() throws IOException {
        // Listens on the TCP service's own port, so the app's socket requests reach it with only
        // the host changed to loopback.
        backend = new Backend(Paths.get("stubs/backend"), UpTCPSocketService.getPort());
        System.setProperty(FirebaseBackend.URL_PROPERTY, backend.url());
        System.setProperty(UpTCPSocketService.HOST_PROPERTY, "127.0.0.1");
    }

    @AfterClass
    public static void stopBackend() throws IOException {
        // Clears both properties so test classes run later see the defaults again.
        System.clearProperty(FirebaseBackend.URL_PROPERTY);
        System.clearProperty(UpTCPSocketService.HOST_PROPERTY);
        backend.close();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static boolean stored(String key) {
        // True once the key holds a non-empty value; a missing key reads as the "" default.
        return !"".equals(SPUtils.get(key, ""));
    }

    @Test
    public void freshStartStoresLocationAdConfigAndServers() {
        // Waits up to 10000 for every value and at least one registration before checking their
        // contents.
        assertTrue(AppHost.idleUntil(() -> stored("location") && stored("ad_config") && stored("country_servers")
                && stored("fastest_server") && !backend.registrations.isEmpty(), 10000));
        assertEquals("US", JSON.parseObject((String) SPUtils.get("location", "")).getString("countryCode"));
        // A show limit of 30 and a cache time of 5,400,000 ms, which is 90 minutes, come from the
        // served ad config.
        assertEquals(30, SquidApp.sAdShowLimit);
        assertEquals(5400000, SquidApp.sCacheTime);
        assertNotNull(SquidApp.sPlacement.getP19());
        assertTrue(((String) SPUtils.get("country_servers", "")).contains("London"));
        assertEquals(1, SPUtils.getDefaultVpnModel().getVpnType());
        assertEquals("DE", SPUtils.getFastVpnModel().getCountryCode());
        // Checks the newest registration the backend recorded.
        JSONObject registration = (JSONObject) backend.registrations.get(backend.registrations.size() - 1);
        assertEquals("20003", registration.getString("ProductId"));
    }

    @Test
    public void startWithALastServerTestsItUploadsDetectInfoWithTheAdIdThenFetches() {
        // The ad id must be stored first, since the detect upload checked below carries it as
        // idfa.
        assertTrue(AppHost.idleUntil(() -> PlayServicesHost.ADVERTISING_ID.equals(SPUtils.get("google_ad_id", "")), 5000));
        // A last server on loopback port 1 makes the next start test it before fetching servers.
        VpnModel server = new VpnModel();
        server.setIp("127.0.0.1");
        server.setPort(1);
        server.setMethod("aes-256-cfb");
        server.setPassword("x");
        SPUtils.save("last_server", JSON.toJSONString(server));
        // Counting before the restart lets the wait below look only for a new detection.
        int detections = backend.detections.size();
        SPUtils.save("country_servers", "");
        // Emptying country_servers and rerunning onCreate on the same application forces a new
        // fetch.
        app.onCreate();
        assertTrue(AppHost.idleUntil(() -> backend.detections.size() > detections && stored("country_servers"), 10000));
        JSONObject detection = backend.detections.get(backend.detections.size() - 1);
        assertEquals(1, detection.getIntValue("line-port"));
        assertEquals(-1, detection.getIntValue("line-ttl"));
        assertEquals(PlayServicesHost.ADVERTISING_ID, detection.getString("idfa"));
    }

    @Test
    public void backendDownRetriesThreeTimesThenSavesTheBundledList() {
        assertTrue(AppHost.idleUntil(() -> stored("country_servers") && stored("location"), 10000));
        String url = System.getProperty(FirebaseBackend.URL_PROPERTY);
        // Nothing is expected to answer on loopback port 1, so every server-list request fails;
        // the old URL is put back in finally.
        System.setProperty(FirebaseBackend.URL_PROPERTY, "http://127.0.0.1:1");
        try {
            // Cleared so that only this run's failures are counted.
            ShadowLog.clear();
            SPUtils.save("country_servers", "");
            app.onCreate();
            assertTrue(AppHost.idleUntil(() -> ((String) SPUtils.get("country_servers", "")).contains("Singapore"), 10000));
            long failures = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                    .filter(log -> log.msg.startsWith("net_getServerList_request_failed")).count();
            // One first attempt plus three retries gives four logged failures before the bundled
            // list, which contains Singapore, is saved.
            assertEquals(4, failures);
        } finally {
            System.setProperty(FirebaseBackend.URL_PROPERTY, url);
        }
    }

    @Test
    public void laterLaunchRefreshesServersAndAdConfig() {
        assertTrue(AppHost.idleUntil(() -> stored("country_servers") && SquidApp.sPlacement != null, 10000));
        // Marks the app as already opened and clears both stored values, so the launch must fetch
        // them again.
        SPUtils.save("first_open", false);
        SPUtils.save("ad_config", "");
        SPUtils.save("country_servers", "");
        assertNotNull(AppHost.launch(MainActivity.class, 15000));
        assertTrue(AppHost.idleUntil(() -> stored("ad_config") && stored("country_servers"), 10000));
    }

    @Test
    public void tcpApiAnswersARouteAndRetriesABrokenReply() throws Exception {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        Map<String, Object> params = new HashMap<>();
        params.put("id", "");
        // Both callbacks fill reply, so the wait ends on success or on failure, and the code is
        // checked afterwards.
        ApiService.create(app, null, "/api/cv2/servers-v2", params).subscribe(new RequestCallback() {
            @Override
            public void onResponses(JSONObject response) {
                reply.set(response);
            }

            @Override
            public void onFailure(JSONObject failure) {
                reply.set(failure);
            }
        });
        assertTrue(AppHost.idleUntil(() -> reply.get() != null, 10000));
        assertEquals(0, reply.get().getIntValue("code"));
        assertTrue(reply.get().getJSONObject("data").containsKey("country_servers"));

        // a reply whose body MD5 is wrong is refused, and the request is sent again
        byte[] good = Backend.frame("{\"code\":0}");
        byte[] plain = AesUtil.Decrypt(good);
        plain[40] ^= 1;
        byte[] broken = AesUtil.Encrypt(plain);
        try {
            UpTCPSocketResponse.parseResponseHeader(broken);
            throw new AssertionError("a broken MD5 was accepted");
        } catch (IOException expected) {
            assertEquals("body md5 check error", expected.getMessage());
        }
        AtomicInteger connections = new AtomicInteger();
        // Port 0 lets the system pick a free port. This one-off server answers the first
        // connection with the broken frame and the second with the good one.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                for (byte[] answer : new byte[][]{broken, good}) {
                    try (Socket socket = server.accept()) {
                        connections.incrementAndGet();
                        // Reads the request once before answering, so the reply is not written
                        // before the client has sent its request.
                        socket.getInputStream().read(new byte[4096]);
                        OutputStream out = socket.getOutputStream();
                        out.write(answer);
                    } catch (IOException ignored) {
                    }
                }
            });
            thread.start();
            // sendRequest can return the good body only if it retried after the broken reply,
            // which the count of 2 connections confirms.
            String answer = new ProxyClient(app).sendRequest("127.0.0.1", server.getLocalPort(), "/api/cv2/detectinfo", null);
            // The join is bounded, so a stuck server thread cannot hang the test.
            thread.join(5000);
            assertEquals("{\"code\":0}", answer);
            assertEquals(2, connections.get());
        }
        // The backend is expected to have recorded routes for the requests it served during this
        // class.
        assertFalse(backend.routes.isEmpty());
    }
}
