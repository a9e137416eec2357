package com.belmetor.squidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.core.LocalVpnService;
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
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private static final String PAGE = "<html>a page from this machine</html>";
    private Application app;
    private HttpServer http;
    private ShadowsocksServer shadowsocks;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
        MobileAds.noFill = true;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        http.start();
        shadowsocks = new ShadowsocksServer(0, "aes-256-cfb", "squid", Collections.singletonMap("www.google.com", http.getAddress()));
        LocalVpnService.IsRunning = false;
        // the app's own start (no backend: the bundled list, then its probe) is over first
        assertTrue(AppHost.idleUntil(() -> ((String) SPUtils.get("country_servers", "")).contains("\"speed\":299"), 10000));
    }

    @After
    public void tearDown() throws Exception {
        LocalVpnService.IsRunning = false;
        MobileAds.noFill = false;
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
        server.setCountryName(countryCode.equals("US") ? "United States" : countryCode);
        server.setCity(city);
        return server;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> ActivityController<T> awaitStarted(Class<T> type) {
        Intent[] next = new Intent[1];
        assertTrue(type.getSimpleName(), AppHost.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(type.getName()), 15000));
        return AppHost.startNext(type);
    }

    /** Connects from the home screen; returns the running service's tun. */
    private FakeTun connect(ActivityController<MainActivity> main) throws Exception {
        main.get().findViewById(R.id.lav_connect).performClick();
        assertNotNull(AppHost.startService(LocalVpnService.class, 15000));
        FakeTun tun = ShadowVpnServiceBuilder.awaitTun(5000);
        assertNotNull(tun);
        assertTrue(AppHost.idleUntil(() -> "Connected".equals(text(main.get(), R.id.tv_connect)), 15000));
        return tun;
    }

    @Test
    public void connectRelaysTrafficAndDisconnectEndsIt() throws Exception {
        SPUtils.saveSelectVpnModel(server("US", "New York", shadowsocks.getPort()));
        ActivityController<MainActivity> main = AppHost.launch(MainActivity.class, 15000);
        FakeTun tun = connect(main);
        assertTrue(LocalVpnService.IsRunning);
        assertEquals(Collections.singletonList("0.0.0.0/0"), tun.routes);

        ActivityController<ConnectReportActivity> report = awaitStarted(ConnectReportActivity.class);
        assertEquals("United States · New York", text(report.get(), R.id.tv_server_info));
        assertTrue(AppHost.idleUntil(() -> "00:00:02".equals(text(report.get(), R.id.tv_duration)), 5000));

        // an HTTP GET, as the device's TCP packets, comes back through the tunnel
        byte[] page = httpGet(tun, http.getAddress().getPort());
        assertTrue(new String(page, StandardCharsets.UTF_8), new String(page, StandardCharsets.UTF_8).endsWith(PAGE));
        assertTrue(shadowsocks.prefixes.get(shadowsocks.prefixes.size() - 1).contains("||android||"));

        report.pause().stop().destroy();
        main.get().findViewById(R.id.lav_connect).performClick();
        ActivityController<ConnectReportActivity> total = awaitStarted(ConnectReportActivity.class);
        assertTrue(text(total.get(), R.id.tv_duration).matches("\\d+s"));
        total.pause();
        assertTrue(AppHost.idleUntil(() -> tun.isClosed() && "Connect".equals(text(main.get(), R.id.tv_connect)), 10000));
    }

    @Test
    public void aServerThatDoesNotAnswerTriesTheCountryThenFails() {
        JSONObject countries = new JSONObject();
        countries.put("US", JSON.parseArray(JSON.toJSONString(new VpnModel[]{server("US", "Dallas", 1), server("US", "Miami", 2)})));
        SPUtils.save("country_servers", countries.toJSONString());
        SPUtils.saveSelectVpnModel(server("US", "New York", 3));
        ActivityController<MainActivity> main = AppHost.launch(MainActivity.class, 15000);
        ShadowLog.clear();
        main.get().findViewById(R.id.lav_connect).performClick();
        ActivityController<ConnectFailedActivity> failed = awaitStarted(ConnectFailedActivity.class);
        long retries = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith("net_ttl_connect_US")).count();
        assertEquals(2, retries);
        assertEquals("Connect", text(main.get(), R.id.tv_connect));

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
        JSONObject countries = new JSONObject(true);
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
        ActivityController<MainActivity> main = AppHost.launch(MainActivity.class, 15000);
        main.get().findViewById(R.id.ll_server).performClick();
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, request).setup().get();
        ServerListAdapter adapter = (ServerListAdapter) ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.rv_server_list)).getAdapter();
        StringBuilder order = new StringBuilder();
        for (VpnModel m : adapter.getData()) {
            order.append(m.getVpnType() == 1 ? "Free" : m.getVpnType() == 2 ? "Fast" : m.getCountryCode()).append(m.getCount()).append(' ');
        }
        assertEquals("Free2 Fast1 US2 JP3 DE1 FR1 ", order.toString());

        adapter.getOnItemClickListener().onItemClick(adapter, null, 3);
        assertTrue(AppHost.idleUntil(list::isFinishing, 10000));
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("JP", text(main.get(), R.id.tv_country));
        assertEquals("JP", SPUtils.getSelectVpnModel().getCountryCode());
        assertNotNull(AppHost.startService(LocalVpnService.class, 15000));
    }

    @Test
    public void detectProbesAndRegroupsFastestFirst() {
        JSONObject countries = new JSONObject();
        countries.put("US", JSON.parseArray(JSON.toJSONString(new VpnModel[]{server("US", "Closed", 1), server("US", "Open", shadowsocks.getPort())})));
        countries.put("JP", JSON.parseArray(JSON.toJSONString(new VpnModel[]{server("JP", "Tokyo", shadowsocks.getPort())})));
        SPUtils.save("country_servers", "");
        DetectUtils.getInstance().start(countries);
        assertTrue(AppHost.idleUntil(() -> !"".equals(SPUtils.get("country_servers", "")), 10000));
        JSONObject probed = JSON.parseObject((String) SPUtils.get("country_servers", ""));
        List<VpnModel> us = probed.getJSONArray("US").toJavaList(VpnModel.class);
        assertEquals("Open", us.get(0).getCity());
        assertTrue(us.get(0).getSpeed() < 299);
        assertEquals(299, us.get(1).getSpeed());
        assertEquals(1, probed.getJSONArray("JP").size());
    }

    /** A TCP client on the device side of the tun: connects, sends a GET and reads to the server's FIN. */
    private static byte[] httpGet(FakeTun tun, int port) throws Exception {
        byte[] device = {10, 8, 0, 2}, target = {127, 0, 0, 1};
        int localPort = 40000;
        tun.send(tcp(device, target, localPort, port, 1000, 0, 0x02, new byte[0]));
        byte[] synAck = tun.receive(5000);
        assertNotNull(synAck);
        assertEquals(0x12, synAck[33]);
        long serverSeq = ByteBuffer.wrap(synAck, 24, 4).getInt() & 0xffffffffL;
        byte[] get = ("GET /page HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        tun.send(tcp(device, target, localPort, port, 1001, serverSeq + 1, 0x18, get));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long next = serverSeq + 1;
        for (byte[] p; (p = tun.receive(5000)) != null; ) {
            int flags = p[33];
            int data = 20 + ((p[32] & 0xf0) >> 2);
            if (p.length > data) {
                body.write(p, data, p.length - data);
                next += p.length - data;
            }
            if ((flags & 0x01) != 0) {
                tun.send(tcp(device, target, localPort, port, 1001 + get.length, next + 1, 0x11, new byte[0]));
                break;
            }
        }
        return body.toByteArray();
    }

    private static byte[] tcp(byte[] src, byte[] dst, int srcPort, int dstPort, long seq, long ack, int flags, byte[] payload) {
        ByteBuffer p = ByteBuffer.allocate(40 + payload.length);
        p.put((byte) 0x45).put((byte) 0).putShort((short) (40 + payload.length)).putInt(0).put((byte) 64).put((byte) 6)
                .putShort((short) 0).put(src).put(dst)
                .putShort((short) srcPort).putShort((short) dstPort).putInt((int) seq).putInt((int) ack)
                .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(payload);
        return p.array();
    }
}
