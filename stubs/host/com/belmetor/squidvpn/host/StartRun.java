// The host's part: starts the app as a device would, through SquidApp and LaunchActivity, until
// the home screen shows the stored server; prints the screen's texts and writes its PNG.
package com.belmetor.squidvpn.host;

import android.app.Activity;

import com.belmetor.squidvpn.activities.MainActivity;
import com.belmetor.squidvpn.browser.activities.BrowserActivity;
import com.belmetor.squidvpn.net.tcpsocket.UpTCPSocketService;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.firebase.FirebaseBackend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    private static Backend backend;
    private static HttpServer web;
    private static ShadowsocksServer shadowsocks;

    @BeforeClass
    public static void startStandIns() throws Exception {
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html>Squid VPN start page</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        // the servers in stubs/backend/servers.json; the node test's www.google.com is the page above
        shadowsocks = new ShadowsocksServer(8388, "aes-256-cfb", "squid-local", Collections.singletonMap("www.google.com", web.getAddress()));
        backend = new Backend(Paths.get("stubs/backend"), UpTCPSocketService.getPort());
        System.setProperty(FirebaseBackend.URL_PROPERTY, backend.url());
        System.setProperty(UpTCPSocketService.HOST_PROPERTY, "127.0.0.1");
        System.out.println("[start] backend at " + backend.url() + " and 127.0.0.1:" + UpTCPSocketService.getPort()
                + ", shadowsocks at 127.0.0.1:" + shadowsocks.getPort());
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        backend.close();
        shadowsocks.close();
        web.stop(0);
    }

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = AppHost.launch(MainActivity.class, 20000);
        show("first start", main.get());
        if (!AppHost.idleUntil(() -> !"".equals(SPUtils.get("country_servers", "")) && !"".equals(SPUtils.get("location", "")), 20000)) {
            throw new AssertionError("no server list stored");
        }
        main.pause().stop().destroy();
        main = AppHost.launch(MainActivity.class, 20000);
        show("next start", main.get());
        File png = AppHost.screenshot(main.get(), new File(System.getProperty("start.dir"), "home.png"));
        System.out.println("[start] screen written to " + png.getAbsolutePath());
        // nothing in the app opens the private browser: it is opened here directly
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        AppHost.idleUntil(() -> false, 500);
        show("browser", browser);
        System.out.println("[start] screen written to "
                + AppHost.screenshot(browser, new File(System.getProperty("start.dir"), "browser.png")).getAbsolutePath());
    }

    private static void show(String when, Activity activity) {
        System.out.println("[start] " + when + ": " + activity.getClass().getSimpleName() + " shows "
                + AppHost.texts(activity.getWindow().getDecorView()));
    }
}
