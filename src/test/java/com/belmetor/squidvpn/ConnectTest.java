/*
 * Exercises the VPN end to end under Robolectric. A loopback HTTP page sits behind a local
 * ShadowsocksServer, and the app's LocalVpnService is reached through a FakeTun that the test
 * reads and writes as raw IPv4 packets. setUp waits for the app's start-up probe to store
 * country_servers before any test replaces that value, and tearDown destroys the home screen and
 * resets the static VPN and ad state. The tests cover connecting with consent, relaying TCP and
 * answering DNS through the tun, the report and failed screens, server list ordering, probing, and
 * each supported cipher. httpGet and tcp build the device's side of a TCP exchange by hand.
 */
package com.belmetor.squidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.activities.ConnectFailedActivity;
import com.belmetor.squidvpn.activities.ConnectReportActivity;
import com.belmetor.squidvpn.activities.MainActivity;
import com.belmetor.squidvpn.activities.ServerListActivity;
import com.belmetor.squidvpn.adapters.ServerListAdapter;
import com.belmetor.squidvpn.host.AppHost;
import com.belmetor.squidvpn.host.FakeTun;
import com.belmetor.squidvpn.host.ShadowVpnServiceBuilder;
import com.belmetor.squidvpn.host.ShadowsocksServer;
import com.belmetor.squidvpn.model.LocalAdShowModel;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.api.ApiService;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.net.tunnel.shadowsocks.CryptFactory;
import com.belmetor.squidvpn.net.tunnel.shadowsocks.ICrypt;
import com.belmetor.squidvpn.utils.DetectUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.gms.ads.MobileAds;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The body of every reply; data coming back through the tunnel must end with it, and at least
     * its length must be counted as downloaded.
     */
    private static final String PAGE = "<html>a page from this machine</html>";
    private Application app;
    private HttpServer http;
    private ShadowsocksServer shadowsocks;
    /** The home screen of the test; it is destroyed after it, so that it hears no later test's VPN. */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With no consent intent, VPN preparation counts as already granted unless a test sets
        // one, as connect() does.
        ShadowVpnService.setPrepareResult(null);
        MobileAds.noFill = true;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // Every path gets the same page.
            byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        http.start();
        shadowsocks = new ShadowsocksServer(0, "aes-256-cfb", "squid", Collections.singletonMap("www.google.com", http.getAddress()));
        // A static flag, cleared again in tearDown.
        LocalVpnService.IsRunning = false;
        // the app's own start (no backend: the bundled list, then its probe) is over first
        assertTrue(AppHost.idleUntil(() -> ((String) SPUtils.get("country_servers", "")).contains("\"speed\":3000"), 10000));
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            // Runs pause, stop and destroy in the order a real finish would.
            main.pause().stop().destroy();
        }
        LocalVpnService.IsRunning = false;
        MobileAds.noFill = false;
        // Static state is reset first; the ShadowsocksServer is then closed before the HTTP server
        // it forwards to.
        ShadowVpnServiceBuilder.reset();
        shadowsocks.close();
        http.stop(0);
    }

    private VpnModel server(String countryCode, String city, int port) {
        VpnModel server = new VpnModel();
        server.setIp("127.0.0.1");
        server.setPort(port);
        server.setMethod("aes-256-cfb");
        server.setPassword("squid");
        server.setCountryCode(countryCode);
        // Only US gets a full name, which gives "United States · New York" on the report screen;
        // other codes serve as their own name.
        server.setCountryName(countryCode.equals("US") ? "United States" : countryCode);
        server.setCity(city);
        return server;
    }

    private static String text(Activity activity, int id) {
        // Reads a view's text by id; the view must be a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> ActivityController<T> awaitStarted(Class<T> type) {
        Intent[] next = new Intent[1];
        // Polls the application's started activities by peeking, for up to 15 s; the type's simple
        // name labels a failed assertion.
        assertTrue(type.getSimpleName(), AppHost.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(type.getName()), 15000));
        // Once that activity is queued, the rest is handed to AppHost.startNext for that type.
        return AppHost.startNext(type);
    }

    /** Connects from the home screen, the user agreeing to the VPN; returns the running service's tun. */
    private FakeTun connect(ActivityController<MainActivity> main) throws Exception {
        // With this consent intent set, preparing the VPN asks for consent, so pressing connect
        // leads to an activity started for a result.
        Intent consent = new Intent("com.android.vpndialogs.CONFIRM");
        ShadowVpnService.setPrepareResult(consent);
        main.get().findViewById(R.id.lav_connect).performClick();
        Intent[] asked = {null};
        assertTrue(AppHost.idleUntil(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
            // Each call takes the next started intent off the queue, so other activities started
            // in between are dropped; only the consent action with request code 1985 is kept.
            if (next != null && consent.getAction().equals(next.intent.getAction()) && next.requestCode == 1985) {
                asked[0] = next.intent;
            }
            return asked[0] != null;
        }, 15000));
        // Cleared before answering, so any later prepare call finds consent already given.
        ShadowVpnService.setPrepareResult(null);
        // Delivers the user's OK for that request.
        shadowOf(main.get()).receiveResult(asked[0], Activity.RESULT_OK, null);
        assertNotNull(AppHost.startService(LocalVpnService.class, 15000));
        // The tun the service built, awaited for up to 5 s.
        FakeTun tun = ShadowVpnServiceBuilder.awaitTun(5000);
        assertNotNull(tun);
        // the P2 ad, when one shows, is closed as a user does
        assertTrue(AppHost.idleClosingAdsUntil(() -> "Connected".equals(text(main.get(), R.id.tv_connect)), 15000));
        return tun;
    }

    @Test
    public void connectRelaysTrafficAndDisconnectEndsIt() throws Exception {
        // The selected server points at the local ShadowsocksServer, so the tunnel can reach the
        // HTTP server.
        SPUtils.saveSelectVpnModel(server("US", "New York", shadowsocks.getPort()));
        main = AppHost.launch(MainActivity.class, 15000);
        // Ads are allowed here; local_ad_show starts at count 5 with the current time, and the
        // connect interstitial brings it to 6.
        MobileAds.noFill = false;
        SPUtils.save("local_ad_show", JSON.toJSONString(new LocalAdShowModel(5, System.currentTimeMillis())));
        List<String> logs = new ArrayList<>();
        long[] down = {0};
        // Registered through a static method; logs collects each log line and down sums the bytes
        // received.
        LocalVpnService.addOnStatusChangedListener(new LocalVpnService.onStatusChangedListener() {
            public void onStatusChanged(String status, Boolean isRunning) {
            }

            public void onLogReceived(String log) {
                logs.add(log);
            }

            public void onSpeedChanged(long upBytes, long downBytes) {
                down[0] += downBytes;
            }
        });
        FakeTun tun = connect(main);
        assertTrue(LocalVpnService.IsRunning);
        // the P2 interstitial on connect counted one show
        assertEquals(6, JSON.parseObject((String) SPUtils.get("local_ad_show", ""), LocalAdShowModel.class).getShowAdCount());
        // All IPv4 traffic is routed into the tun.
        assertEquals(Collections.singletonList("0.0.0.0/0"), tun.routes);

        ActivityController<ConnectReportActivity> report = awaitStarted(ConnectReportActivity.class);
        assertEquals("United States · New York", text(report.get(), R.id.tv_server_info));
        // Within 5 s the duration reaches 00:00:02.
        assertTrue(AppHost.idleUntil(() -> "00:00:02".equals(text(report.get(), R.id.tv_duration)), 5000));
        // a home screen opened while connected counts on until it is destroyed
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        // A second home screen counts time while connected; its text is read after 1 s, the screen
        // is destroyed, and two seconds later the text must be unchanged.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String counted = text(other.get(), R.id.tv_connect);
        other.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(counted, text(other.get(), R.id.tv_connect));

        // an HTTP GET, as the device's TCP packets, comes back through the tunnel
        byte[] page = httpGet(tun, http.getAddress().getPort());
        // The received text is the assertion message, so a failure shows what came back.
        assertTrue(new String(page, StandardCharsets.UTF_8), new String(page, StandardCharsets.UTF_8).endsWith(PAGE));
        assertTrue(shadowsocks.prefixes.get(shadowsocks.prefixes.size() - 1).contains("||android||"));
        assertTrue(AppHost.idleUntil(() -> down[0] >= PAGE.length(), 5000));
        assertTrue(logs.toString(), logs.contains("TCP 10.8.0.2:40000 -> 127.0.0.1:" + http.getAddress().getPort()));

        // a DNS query to any address is answered here
        byte[] query = ByteBuffer.allocate(27).putShort((short) 7).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0)
                .putInt(0).put((byte) 9).put("localhost".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).putShort((short) 1).putShort((short) 1).array();
        // The 27-byte query is a 12-byte DNS header (id 7, recursion desired, one question), then
        // localhost as one 9-byte label, a zero end byte, type A and class IN; with 20 bytes of
        // IPv4 and 8 of UDP the packet is 55 bytes.
        ByteBuffer udp = ByteBuffer.allocate(28 + query.length);
        udp.put((byte) 0x45).put((byte) 0).putShort((short) (28 + query.length)).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0)
                .put(new byte[]{10, 8, 0, 2}).put(new byte[]{8, 8, 8, 8}).putShort((short) 5353).putShort((short) 53)
                .putShort((short) (8 + query.length)).putShort((short) 0).put(query);
        tun.send(udp.array());
        byte[] answer;
        // Packets other than UDP, such as leftover TCP from httpGet, are skipped by the protocol
        // byte at offset 9.
        do {
            answer = tun.receive(5000);
            assertNotNull(answer);
        } while (answer[9] != 17);
        // Offset 22 is the UDP destination port, which must be the query's source port, 5353.
        assertEquals(5353, ByteBuffer.wrap(answer, 22, 2).getShort());
        // Offset 28 + 6 is the DNS answer count: one record.
        assertEquals(1, ByteBuffer.wrap(answer, 28 + 6, 2).getShort());
        // The last four bytes are the A record's address.
        assertEquals("127.0.0.1", InetAddress.getByAddress(java.util.Arrays.copyOfRange(answer, answer.length - 4, answer.length)).getHostAddress());

        // back leaves the report through p4, and home then points at the server row
        report.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Waits until the report finishes, closing any ad on the way.
        assertTrue(AppHost.idleClosingAdsUntil(report.get()::isFinishing, 10000));
        // The report's result is delivered to the home screen under the request the home screen
        // made for it.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(report.get()).getResultIntent());
        assertTrue(AppHost.idleUntil(() -> AppHost.find(main.get().getWindow().getDecorView(), "Tap here to pick another server") != null, 5000));
        report.pause().stop().destroy();
        // Pressing connect while connected disconnects, and a report opens with the total duration
        // in seconds.
        main.get().findViewById(R.id.lav_connect).performClick();
        assertTrue(AppHost.idleClosingAdsUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
        ActivityController<ConnectReportActivity> total = awaitStarted(ConnectReportActivity.class);
        assertTrue(text(total.get(), R.id.tv_duration).matches("\\d+s"));
        total.pause();
        // After the report pauses, the tun is closed and the button reads Connect again.
        assertTrue(AppHost.idleUntil(() -> tun.isClosed() && "Connect".equals(text(main.get(), R.id.tv_connect)), 10000));
    }

    @Test
    public void aServerThatDoesNotAnswerTriesTheCountryThenFails() {
        JSONObject countries = new JSONObject();
        // Two US servers on ports 1 and 2, plus a selected US server on port 3; none of these is
        // expected to answer.
        countries.put("US", JSON.parseArray(JSON.toJSONString(new VpnModel[]{server("US", "Dallas", 1), server("US", "Miami", 2)})));
        SPUtils.save("country_servers", countries.toJSONString());
        SPUtils.saveSelectVpnModel(server("US", "New York", 3));
        main = AppHost.launch(MainActivity.class, 15000);
        // Cleared so that only this connection's analytics logs are counted.
        ShadowLog.clear();
        main.get().findViewById(R.id.lav_connect).performClick();
        ActivityController<ConnectFailedActivity> failed = awaitStarted(ConnectFailedActivity.class);
        long retries = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith("net_ttl_connect_US")).count();
        // Two US connect events, one for each server in the saved US list.
        assertEquals(2, retries);
        assertEquals("Connect", text(main.get(), R.id.tv_connect));
        // once the p16 ad has failed, its timeout opens no second failed screen
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // After six seconds no further activity start is queued.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Change server sets a result that, handed back to the home screen, opens
        // ServerListActivity.
        failed.get().findViewById(R.id.tv_change_server).performClick();
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(failed.get()).getResultIntent());
        assertNotNull(awaitStarted(ServerListActivity.class));
    }

    @Test
    public void serverListOrdersByTypeAndSpeedAndAPickConnects() {
        VpnModel free = server("US", "New York", shadowsocks.getPort());
        free.setVpnType(1);
        VpnModel fast = server("DE", "Berlin", shadowsocks.getPort());
        fast.setVpnType(2);
        SPUtils.save("default_server", JSON.toJSONString(free));
        SPUtils.save("fastest_server", JSON.toJSONString(fast));
        // true keeps insertion order, so the saved JSON lists FR, US, JP and DE in that order; the
        // list must still come out sorted by speed.
        JSONObject countries = new JSONObject(true);
        // Each row gives country, speed and server count: FR 80 with 1, US 10 with 2, JP 20 with
        // 3, DE 50 with 1.
        for (Object[] c : new Object[][]{{"FR", 80, 1}, {"US", 10, 2}, {"JP", 20, 3}, {"DE", 50, 1}}) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < (int) c[2]; i++) {
                VpnModel s = server((String) c[0], "City" + i, shadowsocks.getPort());
                s.setSpeed((int) c[1]);
                list.add(s);
            }
            countries.put((String) c[0], list);
        }
        SPUtils.save("country_servers", countries.toJSONString());
        main = AppHost.launch(MainActivity.class, 15000);
        main.get().findViewById(R.id.ll_server).performClick();
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, request).setup().get();
        ServerListAdapter adapter = (ServerListAdapter) ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.rv_server_list)).getAdapter();
        // The Free and Fast rows come first, then the countries by rising speed: US 10, JP 20, DE
        // 50, FR 80.
        assertEquals("Free2 Fast1 US2 JP3 DE1 FR1 ", order(adapter));

        // Position 3 is the JP row; picking it finishes the list with a result.
        adapter.getOnItemClickListener().onItemClick(adapter, null, 3);
        assertTrue(AppHost.idleUntil(list::isFinishing, 10000));
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("JP", text(main.get(), R.id.tv_country));
        assertEquals("JP", SPUtils.getSelectVpnModel().getCountryCode());
        // Picking a server also starts LocalVpnService.
        assertNotNull(AppHost.startService(LocalVpnService.class, 15000));

        // with no free server and only the US, the US row follows the fast one
        SPUtils.save("default_server", "");
        // default_server is cleared and only the US is left, so the free row is gone.
        JSONObject us = new JSONObject();
        us.put("US", countries.get("US"));
        SPUtils.save("country_servers", us.toJSONString());
        // Built without an intent; it reads the stored lists again.
        ServerListActivity fewer = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        assertEquals("Fast0 US2 ", order((ServerListAdapter) ((androidx.recyclerview.widget.RecyclerView) fewer.findViewById(R.id.rv_server_list)).getAdapter()));
    }

    private static String order(ServerListAdapter adapter) {
        StringBuilder order = new StringBuilder();
        for (VpnModel m : adapter.getData()) {
            // Type 1 prints Free, type 2 prints Fast, and other types their country code, each
            // followed by getCount and a space.
            order.append(m.getVpnType() == 1 ? "Free" : m.getVpnType() == 2 ? "Fast" : m.getCountryCode()).append(m.getCount()).append(' ');
        }
        return order.toString();
    }

    @Test
    public void detectProbesAndRegroupsFastestFirst() {
        JSONObject countries = new JSONObject();
        // Nothing is expected on port 1; the other entries point at the live ShadowsocksServer.
        countries.put("US", JSON.parseArray(JSON.toJSONString(new VpnModel[]{server("US", "Closed", 1), server("US", "Open", shadowsocks.getPort())})));
        countries.put("JP", JSON.parseArray(JSON.toJSONString(new VpnModel[]{server("JP", "Tokyo", shadowsocks.getPort())})));
        // Emptied, so the poll below can tell when the probe stores its result.
        SPUtils.save("country_servers", "");
        DetectUtils.getInstance().start(countries);
        assertTrue(AppHost.idleUntil(() -> !"".equals(SPUtils.get("country_servers", "")), 10000));
        JSONObject probed = JSON.parseObject((String) SPUtils.get("country_servers", ""));
        List<VpnModel> us = probed.getJSONArray("US").toJavaList(VpnModel.class);
        // The reachable US server sorts first with a speed below 299, and the unreachable one is
        // stored with 3000.
        assertEquals("Open", us.get(0).getCity());
        assertTrue(us.get(0).getSpeed() < 299);
        assertEquals(3000, us.get(1).getSpeed());
        assertEquals(1, probed.getJSONArray("JP").size());
    }

    @Test
    public void everyCipherTalksToAnIndependentServer() throws Exception {
        // Each supported cipher gets its own ShadowsocksServer with that cipher and password.
        for (String method : CryptFactory.getSupportedCiphers()) {
            try (ShadowsocksServer server = new ShadowsocksServer(0, method, "squid", Collections.singletonMap("www.google.com", http.getAddress()))) {
                VpnModel model = server("US", "New York", server.getPort());
                model.setMethod(method);
                // A positive connect time shows the probe completed against that server.
                assertTrue(method, ApiService.getConnectTime(model) > 0);
                ICrypt crypt = CryptFactory.get(method, "squid");
                byte[] sent = crypt.encrypt("split across calls".getBytes(StandardCharsets.UTF_8));
                ICrypt other = CryptFactory.get(method, "squid");
                // One instance encrypts and a fresh one decrypts, so the IV at the start of the
                // stream has to be read first: fed one byte short of the IV, decrypt returns
                // nothing, and the remaining bytes then yield the whole text.
                byte[] first = other.decrypt(java.util.Arrays.copyOf(sent, crypt.getIVLength() - 1));
                byte[] rest = other.decrypt(java.util.Arrays.copyOfRange(sent, crypt.getIVLength() - 1, sent.length));
                assertEquals(0, first.length);
                assertEquals("split across calls", new String(rest, StandardCharsets.UTF_8));
                // encryptOnce and decryptOnce round-trip a single message between two instances.
                assertEquals("once", new String(other.decryptOnce(crypt.encryptOnce("once".getBytes())), StandardCharsets.UTF_8));
            }
        }
        // Eight ciphers are supported, so the loop above ran eight times.
        assertEquals(8, CryptFactory.getSupportedCiphers().size());

        // a server whose reply comes in two writes and then ends the stream passes the node check
        try (java.net.ServerSocket raw = new java.net.ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // A bare socket server: it reads the probe's request, sends the encrypted status line
            // in two writes 50 ms apart, closes its output, then reads until the probe closes.
            Thread answering = new Thread(() -> {
                try (java.net.Socket s = raw.accept()) {
                    s.getInputStream().read(new byte[1024]);
                    byte[] reply = CryptFactory.get("aes-256-cfb", "squid").encrypt("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // The first 16 bytes go out alone, so the reply is split at byte 16 of the
                    // stream.
                    s.getOutputStream().write(reply, 0, 16);
                    s.getOutputStream().flush();
                    Thread.sleep(50);
                    s.getOutputStream().write(reply, 16, reply.length - 16);
                    s.shutdownOutput();
                    while (s.getInputStream().read() != -1) {
                        // until the probe closes
                    }
                } catch (Exception e) {
                    // the probe's own assertion tells
                }
            });
            answering.start();
            VpnModel server = server("US", "Split", raw.getLocalPort());
            // The probe must gather both writes and treat the end of the stream as the end of the
            // reply.
            assertTrue(ApiService.getConnectTime(server) > 0);
            // A bounded wait, so a stuck answering thread cannot hang the test.
            answering.join(5000);
        }
    }

    /** A TCP client on the device side of the tun: connects, sends a GET and reads to the server's FIN. */
    private static byte[] httpGet(FakeTun tun, int port) throws Exception {
        byte[] device = {10, 8, 0, 2}, target = {127, 0, 0, 1};
        int localPort = 40000;
        // A SYN (flag 0x02) with sequence 1000 and no ack.
        tun.send(tcp(device, target, localPort, port, 1000, 0, 0x02, new byte[0]));
        byte[] synAck = tun.receive(5000);
        assertNotNull(synAck);
        // Byte 33 holds the TCP flags (20 IP bytes plus 13); 0x12 is SYN+ACK.
        assertEquals(0x12, synAck[33]);
        // The server's sequence number at offset 24, read as unsigned.
        long serverSeq = ByteBuffer.wrap(synAck, 24, 4).getInt() & 0xffffffffL;
        byte[] get = ("GET /page HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        // PSH+ACK (0x18) carrying the GET at sequence 1001, acknowledging the server's SYN.
        tun.send(tcp(device, target, localPort, port, 1001, serverSeq + 1, 0x18, get));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The next expected server byte, advanced by the length of each payload.
        long next = serverSeq + 1;
        // Reads until the server sends FIN or no packet arrives for 5 s.
        for (byte[] p; (p = tun.receive(5000)) != null; ) {
            int flags = p[33];
            // The payload starts after 20 IP bytes plus the TCP data offset: a byte of 0x50 gives
            // 20 + 20 = 40.
            int data = 20 + ((p[32] & 0xf0) >> 2);
            if (p.length > data) {
                body.write(p, data, p.length - data);
                next += p.length - data;
            }
            // On FIN, answers with FIN+ACK (0x11) at 1001 plus the 39-byte GET, which is 1040,
            // acknowledging next + 1, then stops reading.
            if ((flags & 0x01) != 0) {
                tun.send(tcp(device, target, localPort, port, 1001 + get.length, next + 1, 0x11, new byte[0]));
                break;
            }
        }
        return body.toByteArray();
    }

    private static byte[] tcp(byte[] src, byte[] dst, int srcPort, int dstPort, long seq, long ack, int flags, byte[] payload) {
        // 40 bytes of headers, 20 for IPv4 and 20 for TCP, followed by the payload.
        ByteBuffer p = ByteBuffer.allocate(40 + payload.length);
        // IPv4 part: version 4 with a 5-word header, the total length, zero id and fragment
        // fields, TTL 64, protocol 6 (TCP), checksum 0. TCP part: ports, sequence and ack cut to
        // 32 bits, a data offset of 5 words, the flags, window 65535, and checksum and urgent
        // pointer 0.
        p.put((byte) 0x45).put((byte) 0).putShort((short) (40 + payload.length)).putInt(0).put((byte) 64).put((byte) 6)
                .putShort((short) 0).put(src).put(dst)
                .putShort((short) srcPort).putShort((short) dstPort).putInt((int) seq).putInt((int) ack)
                .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(payload);
        return p.array();
    }
}
