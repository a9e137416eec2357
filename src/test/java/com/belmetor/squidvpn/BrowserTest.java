/*
 * Drives the in-app browser under Robolectric against a loopback HTTP server started fresh for
 * each test. The tests cover search, navigation, tabs, bookmarks, cache clearing, downloads,
 * quitting, and connecting a VPN from the browser. setUp serves an HTML page titled "Page <path>"
 * for every path, except paths ending in .bin, which come back as a file attachment; it then
 * builds BrowserActivity. Tests wait for a page through loaded(), which compares that title with
 * the WebView's. Helpers find views in the live window, type into the search dialog and dispatch
 * finger gestures, so touch handling runs as it would on a device.
 */
package com.belmetor.squidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.belmetor.squidvpn.activities.ConnectFailedActivity;
import com.belmetor.squidvpn.activities.ConnectReportActivity;
import com.belmetor.squidvpn.activities.ServerListActivity;
import com.belmetor.squidvpn.activities.MainActivity;
import com.belmetor.squidvpn.browser.activities.BrowserActivity;
import com.belmetor.squidvpn.browser.activities.CollectionActivity;
import com.belmetor.squidvpn.browser.common.CollectionBean;
import com.belmetor.squidvpn.browser.database.CollectionDao;
import com.belmetor.squidvpn.browser.database.DownloadDao;
import com.belmetor.squidvpn.browser.fragment.WebFragment;
import com.belmetor.squidvpn.browser.widgets.ClearCacheDialog;
import com.belmetor.squidvpn.host.AppHost;
import com.belmetor.squidvpn.host.ShadowVpnServiceBuilder;
import com.belmetor.squidvpn.host.ShadowsocksServer;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.gms.ads.MobileAds;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Loopback server whose replies depend only on the request path; it is stopped in tearDown.
     */
    private HttpServer http;
    private String base;
    /**
     * Activity under test, fully set up in setUp before each test runs.
     */
    private BrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        // Saved before BrowserActivity is built, so the config is already stored when the activity
        // starts.
        SPUtils.saveAdConfig(CommonsUtils.is2Json("ad_config.json"));
        // A static flag, set for the whole test and cleared in tearDown, so it does not carry into
        // later tests.
        MobileAds.noFill = true;
        // Port 0 lets the system pick a free port on loopback only; the second 0 takes the default
        // backlog.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // Only the path decides the reply: a .bin path is answered as a file, anything else as
            // a page.
            boolean file = exchange.getRequestURI().getPath().endsWith(".bin");
            // The title carries the path, so /news yields a page titled "Page /news", which
            // loaded("Page /news") later matches.
            byte[] body = (file ? "file bytes" : "<html><head><title>Page " + exchange.getRequestURI().getPath() + "</title></head></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", file ? "application/octet-stream" : "text/html");
            if (file) {
                // Marks the body as an attachment named report.bin; clearCacheAndDownloads expects
                // a download record for this URL.
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.bin\"");
            }
            // The exact body length is sent, so the reply has a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        // Built from the port actually bound, since port 0 was requested.
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // The condition never holds, so this lets the new activity's queued work run for the full
        // 300 ms before a test starts.
        AppHost.idleUntil(() -> false, 300);
    }

    @After
    public void tearDown() {
        MobileAds.noFill = false;
        // Stops at once, without waiting for exchanges in flight.
        http.stop(0);
    }

    private View root() {
        // Lookups start from the decor view, so views anywhere in the activity's window are found.
        return browser.getWindow().getDecorView();
    }

    private WebView webView() {
        // The first WebView under the decor; it may be null, hence the check in loaded().
        return (WebView) AppHost.find(root(), v -> v instanceof WebView);
    }

    /** Types into the search dialog and presses search. */
    private void search(String typed) {
        ((TextView) browser.findViewById(R.id.tv_search)).performClick();
        // The click opens a dialog; ShadowDialog returns the most recently shown one, taken here
        // as the search dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText keyword = dialog.findViewById(R.id.et_keyword);
        keyword.setText(typed);
        // Fires the search action on the field itself, as a keyboard's search key would, so no
        // input method is needed.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private boolean loaded(String title) {
        WebView web = webView();
        // Compares against the title the server embeds, so this turns true only once that path's
        // page has loaded.
        return web != null && title.equals(web.getTitle());
    }

    @Test
    public void homePageSearchAndKeywordHistory() {
        // The home page lists three recommended sites, the last being the Add entry.
        RecyclerView sites = browser.findViewById(R.id.rv_recommend_url);
        assertEquals(3, sites.getAdapter().getItemCount());
        assertTrue(AppHost.texts(sites).containsAll(List.of("Youtube", "Facebook", "Add")));

        search("127.0.0.1:" + http.getAddress().getPort() + "/news");
        assertTrue(AppHost.idleUntil(() -> loaded("Page /news"), 5000));
        assertEquals(base + "/news", ((TextView) browser.findViewById(R.id.tv_address_bar)).getText().toString());
        // Pages are loaded with mixed content allowed in compatibility mode.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView().getSettings().getMixedContentMode());

        browser.findViewById(R.id.tv_address_bar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText keyword = dialog.findViewById(R.id.et_keyword);
        // The dialog opened from the address bar is prefilled with the current URL.
        assertEquals(base + "/news", keyword.getText().toString());
        // Text that is not an address becomes a search query, with its space escaped as %20 in the
        // URL below.
        keyword.setText("squid vpn");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the URL handed to the WebView is checked, read through its shadow.
        assertEquals("https://www.google.com/search?q=squid%20vpn", shadowOf(webView()).getLastLoadedUrl());

        // Lets 300 ms of queued work run, so the keyword is in the history when the dialog
        // reopens.
        AppHost.idleUntil(() -> false, 300);
        browser.findViewById(R.id.tv_address_bar).performClick();
        View history = ShadowDialog.getLatestDialog().findViewById(R.id.rl_history_container);
        // The history section is shown and contains the keyword searched above.
        assertTrue(history.isShown());
        assertNotNull(AppHost.find(history, "squid vpn"));
    }

    @Test
    public void unreachablePageShowsTheErrorView() {
        // Nothing is expected to listen on loopback port 1, so the load fails.
        search("http://127.0.0.1:1/nowhere");
        // visible() looks the view up anew on each poll, because the error view may only appear
        // once the load has failed.
        assertTrue(AppHost.idleUntil(() -> visible(R.id.tv_err_item1) != null && visible(R.id.tv_err_item1).isShown(), 10000));
    }

    /** A finger drawn across the screen at mid height. */
    private void swipe(float fromX, float toX) {
        // All events share the down time t, and event times step by 10 ms, so the gesture lasts
        // 120 ms.
        long t = android.os.SystemClock.uptimeMillis();
        // A fixed height; only x changes during the swipe.
        float y = 300;
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves, each a further tenth of the way: on a 1080 px wide screen, from x 1070 to 780
        // they step by 29 px.
        for (int i = 1; i <= 10; i++) {
            browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        // Lifts at the end point, which completes the gesture.
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void backForwardAndEdgeSwipes() {
        search(base + "/one");
        assertTrue(AppHost.idleUntil(() -> loaded("Page /one"), 5000));
        search(base + "/two");
        assertTrue(AppHost.idleUntil(() -> loaded("Page /two"), 5000));
        // The back key, two pages deep, returns through the history to /one.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(AppHost.idleUntil(() -> loaded("Page /one"), 5000));
        // Swipes start 10 px inside an edge: from the right edge leftwards goes forward to /two,
        // from the left edge rightwards goes back to /one.
        int width = CommonsUtils.getScreenWidth();
        swipe(width - 10, width - 300);
        assertTrue(AppHost.idleUntil(() -> loaded("Page /two"), 5000));
        swipe(10, 300);
        assertTrue(AppHost.idleUntil(() -> loaded("Page /one"), 5000));
    }

    @Test
    public void tabsAddPreviewSwitchCloseAndCap() {
        search(base + "/one");
        assertTrue(AppHost.idleUntil(() -> loaded("Page /one"), 5000));
        // A new tab raises the count on the tab button to 2.
        visible(R.id.iv_new_tab).performClick();
        AppHost.idleUntil(() -> false, 300);
        assertEquals("2", visibleText(R.id.tv_page_num));

        // Opens the preview grid of open tabs, one item per tab.
        visible(R.id.iv_page_num).performClick();
        RecyclerView grid = browser.findViewById(R.id.rv_tabs_preview);
        assertTrue(grid.isShown());
        BaseQuickAdapter<?, ?> previews = (BaseQuickAdapter<?, ?>) grid.getAdapter();
        assertEquals(2, previews.getItemCount());
        // Invokes the adapter's item listener as a tap would; choosing item 0 returns to the first
        // tab and hides the grid.
        previews.getOnItemClickListener().onItemClick(previews, grid, 0);
        assertTrue(AppHost.idleUntil(() -> !grid.isShown(), 10000));
        assertTrue(loaded("Page /one"));

        visible(R.id.iv_page_num).performClick();
        // A child click on item 1 closes the second tab, so the preview drops to one item.
        previews.getOnItemChildClickListener().onItemChildClick(previews, grid, 1);
        AppHost.idleUntil(() -> false, 200);
        assertEquals(1, previews.getItemCount());

        // Leaves the preview before adding tabs.
        browser.findViewById(R.id.iv_back).performClick();
        // 25 taps, yet the count stops at 20.
        for (int i = 0; i < 25; i++) {
            visible(R.id.iv_new_tab).performClick();
            AppHost.idleUntil(() -> false, 50);
        }
        assertEquals("20", visibleText(R.id.tv_page_num));

        // closing the tab switched to shows the first one; clearing them all leaves one
        visible(R.id.iv_page_num).performClick();
        // Switches to the tab at position 5, then closes position 5, which is now the current tab.
        previews.getOnItemClickListener().onItemClick(previews, grid, 5);
        assertTrue(AppHost.idleUntil(() -> !grid.isShown(), 10000));
        visible(R.id.iv_page_num).performClick();
        previews.getOnItemChildClickListener().onItemChildClick(previews, grid, 5);
        AppHost.idleUntil(() -> false, 200);
        browser.findViewById(R.id.iv_back).performClick();
        // Closing one of the 20 tabs leaves 19.
        assertEquals("19", visibleText(R.id.tv_page_num));
        visible(R.id.iv_page_num).performClick();
        // Clearing from the preview removes the tabs, yet one WebFragment remains.
        browser.findViewById(R.id.iv_clear).performClick();
        AppHost.idleUntil(() -> false, 200);
        assertEquals(1, browser.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof WebFragment).count());
    }

    private View visible(int id) {
        // Searches the window's decor view for the first view with this id, through AppHost.find;
        // returns null if none is found.
        return AppHost.find(root(), v -> v.getId() == id);
    }

    private String visibleText(int id) {
        // Fails with ClassCastException if the view is not a TextView, or NullPointerException if
        // no view is found.
        return ((TextView) visible(id)).getText().toString();
    }

    /** A finger's tap at the middle of the view, as the screen shows it. */
    private void tap(View view) {
        // Filled with the view's {x, y} position in the window.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view: a 100 x 40 view at (20, 60) is tapped at (70, 80).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // Dispatched to the activity rather than calling performClick, so the view's own touch
        // handling decides whether a click happens.
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the tap's effects, such as a menu opening, run for 100 ms.
        AppHost.idleUntil(() -> false, 100);
    }

    /** Opens the menu with its icon and taps the row. */
    private void menu(String row) {
        // Both are real touches; the row is found by its visible text once the menu is open.
        tap(visible(R.id.iv_menu));
        tap(AppHost.find(root(), row));
    }

    @Test
    public void bookmarksAddPickPinEditDeleteAndClear() throws Exception {
        // Bookmarks /a first and then /b, so /b is the newer entry.
        for (String page : new String[]{"/a", "/b"}) {
            search(base + page);
            assertTrue(AppHost.idleUntil(() -> loaded("Page " + page), 5000));
            // Opens the menu and taps its bookmark icon; a Bookmarked text then shows.
            visible(R.id.iv_menu).performClick();
            visible(R.id.iv_collect).performClick();
            assertTrue(AppHost.idleUntil(() -> AppHost.find(root(), "Bookmarked") != null, 5000));
            // Closed with a touch through tap rather than performClick.
            tap(visible(R.id.iv_close));
        }
        menu("Bookmarks");
        // Bookmarks is opened for a result, and its intent is reused to build CollectionActivity
        // directly.
        Intent open = shadowOf(browser).getNextStartedActivityForResult().intent;
        ActivityController<CollectionActivity> bookmarks = Robolectric.buildActivity(CollectionActivity.class, open).setup();
        RecyclerView list = bookmarks.get().findViewById(R.id.rv_collection);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        // The list is newest first, with /b at position 0.
        assertEquals("Page /b", ((CollectionBean) adapter.getItem(0)).getTitle());

        // pin the older one: it comes first
        adapter.getOnItemLongClickListener().onItemLongClick(adapter, list, 1);
        // Pin is item 1 of the popup; the pinned /a moves to the top of both the list and the
        // stored order.
        operation(bookmarks.get(), 1);
        assertEquals("Page /a", ((CollectionBean) adapter.getItem(0)).getTitle());
        // Gives the store 100 ms before it is read back.
        AppHost.idleUntil(() -> false, 100);
        assertEquals("Page /a", CollectionDao.getInstance().findAll().get(0).getTitle());

        // edit its title
        adapter.getOnItemLongClickListener().onItemLongClick(adapter, list, 0);
        // Edit is item 0; it opens an editor in the bookmarks window with a title field.
        operation(bookmarks.get(), 0);
        View decor = bookmarks.get().getWindow().getDecorView();
        EditText title = decor.findViewById(R.id.et_title);
        title.setText("Squid news");
        // The confirm button stores the new title under /a's URL.
        decor.findViewById(R.id.tv_right_btn).performClick();
        AppHost.idleUntil(() -> false, 100);
        assertEquals("Squid news", CollectionDao.getInstance().find(base + "/a").getTitle());

        // pick it: the browser loads it
        adapter.getOnItemClickListener().onItemClick(adapter, list, 0);
        // Choosing a bookmark sets a result on CollectionActivity; handing it back to the browser
        // under the original request makes the browser load /a.
        shadowOf(browser).receiveResult(open, Activity.RESULT_OK, shadowOf(bookmarks.get()).getResultIntent());
        assertEquals(base + "/a", shadowOf(webView()).getLastLoadedUrl());

        // delete one, then clear all: the empty view shows
        ActivityController<CollectionActivity> again = Robolectric.buildActivity(CollectionActivity.class, open).setup();
        // A second instance reloads from the store, with /a at 0 and /b at 1.
        RecyclerView list2 = again.get().findViewById(R.id.rv_collection);
        BaseQuickAdapter<?, ?> adapter2 = (BaseQuickAdapter<?, ?>) list2.getAdapter();
        adapter2.getOnItemLongClickListener().onItemLongClick(adapter2, list2, 1);
        // Delete is item 2; removing /b leaves one bookmark.
        operation(again.get(), 2);
        AppHost.idleUntil(() -> false, 100);
        assertEquals(1, CollectionDao.getInstance().findAll().size());
        ((androidx.appcompat.widget.Toolbar) again.get().findViewById(R.id.mt)).getMenu().performIdentifierAction(R.id.action_clear, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the toolbar's clear action is confirmed with the positive button, the store is
        // empty and the empty-list text appears.
        AppHost.idleUntil(() -> false, 100);
        assertEquals(0, CollectionDao.getInstance().findAll().size());
        assertNotNull(AppHost.find(again.get().getWindow().getDecorView(), "No bookmarks yet"));
    }

    /** Taps an item of the bookmark operations popup: 0 edit, 1 pin, 2 delete. */
    private static void operation(Activity bookmarks, int item) {
        // A one-element array, because the lambda can write into a captured array but not into a
        // local variable.
        View[] grid = {null};
        // Polls for up to 2 s, since the popup grid and its three entries may appear only after
        // the long click returns.
        assertTrue(AppHost.idleUntil(() -> (grid[0] = bookmarks.getWindow().getDecorView().findViewById(R.id.gridview)) != null
                && ((GridView) grid[0]).getChildCount() == 3, 2000));
        ((GridView) grid[0]).performItemClick(((GridView) grid[0]).getChildAt(item), item, item);
    }

    @Test
    public void clearCacheAndDownloads() throws Exception {
        search(base + "/cached");
        assertTrue(AppHost.idleUntil(() -> loaded("Page /cached"), 5000));
        // The WebView's cache directory under the app cache, which exists after a page load.
        File cache = new File(browser.getCacheDir(), "webview");
        assertTrue(cache.exists());
        // The Clear cache row deletes that directory and then shows a ClearCacheDialog.
        menu("Clear cache");
        assertFalse(cache.exists());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ClearCacheDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        search(base + "/report.bin");
        // A download record for the .bin URL appears once the file has been fetched; errors from
        // the lookup while polling count as not yet.
        assertTrue(AppHost.idleUntil(() -> {
            try {
                return DownloadDao.getInstance().find(base + "/report.bin") != null;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        // The saved file must hold exactly the server's body.
        File file = new File(DownloadDao.getInstance().find(base + "/report.bin").realmGet$filePath());
        assertEquals("file bytes", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void quitGoesHomeWithIsBrowser() {
        // Quit asks for confirmation; the positive button finishes the browser and starts
        // MainActivity with isBrowser set to true.
        menu("Quit");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(browser::isFinishing, 10000));
        Intent home = shadowOf(browser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("isBrowser", false));
    }

    private void pick(com.belmetor.squidvpn.model.VpnModel server) {
        // The server row opens ServerListActivity for a result; the chosen server is returned in
        // the selectVpn extra.
        visible(R.id.ll_servers).performClick();
        Intent pick = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(ServerListActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectVpn", server));
    }

    private static com.belmetor.squidvpn.model.VpnModel server(int port) {
        // A loopback server with the cipher and password the test ShadowsocksServer uses; the port
        // decides which server answers, if any.
        com.belmetor.squidvpn.model.VpnModel server = new com.belmetor.squidvpn.model.VpnModel();
        server.setIp("127.0.0.1");
        server.setPort(port);
        server.setMethod("aes-256-cfb");
        server.setPassword("squid");
        server.setCountryCode("JP");
        server.setCountryName("Japan");
        return server;
    }

    private boolean started(Class<?> type) {
        // Peeks without consuming, so repeated polls see the same intent; the test consumes it
        // with getNextStartedActivity before waiting for the next one.
        Intent next = shadowOf(browser).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(type.getName());
    }

    @Test
    public void connectAndDisconnectFromTheBrowser() throws Exception {
        // A null result means no consent screen is needed, so the service can start right away.
        ShadowVpnService.setPrepareResult(null);
        try (ShadowsocksServer shadowsocks = new ShadowsocksServer(0, "aes-256-cfb", "squid", Collections.singletonMap("www.google.com", http.getAddress()))) {
            pick(server(shadowsocks.getPort()));
            // Waits for LocalVpnService to be started, then for the connect report screen.
            assertNotNull(AppHost.startService(LocalVpnService.class, 10000));
            assertTrue(AppHost.idleUntil(() -> started(ConnectReportActivity.class), 10000));
            assertTrue(LocalVpnService.IsRunning);
            // The browser's server row shows the picked server's country name.
            assertEquals("Japan", visibleText(R.id.tv_country));

            // another server that does not answer: the tunnel ends and the failed screen opens
            shadowOf(browser).getNextStartedActivity();
            // The servers on ports 1 to 4 are not expected to answer; only their countries and the
            // saved lists differ.
            com.belmetor.squidvpn.model.VpnModel us = server(3), otherUs = server(4);
            us.setCountryCode("US");
            otherUs.setCountryCode("US");
            // country_servers maps JP to a server on port 2 and US to otherUs on port 4.
            SPUtils.save("country_servers", "{\"JP\":[" + JSON.toJSONString(server(2)) + "],\"US\":[" + JSON.toJSONString(otherUs) + "]}");
            // Neither port 1 nor the JP entry answers, so the attempt ends in
            // ConnectFailedActivity with the service not running.
            pick(server(1));
            assertTrue(AppHost.idleUntil(() -> started(ConnectFailedActivity.class), 10000));
            assertFalse(LocalVpnService.IsRunning);

            // then a server of another country: that country's servers are tried
            shadowOf(browser).getNextStartedActivity();
            // Cleared so that only this attempt's analytics logs are counted.
            ShadowLog.clear();
            pick(us);
            assertTrue(AppHost.idleUntil(() -> started(ConnectFailedActivity.class), 10000));
            // Exactly one US connect event, matching the single server saved for US.
            assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith("net_ttl_connect_US")).count());
        } finally {
            // Static state is reset even when an assertion fails, so later tests start
            // disconnected.
            LocalVpnService.IsRunning = false;
            ShadowVpnServiceBuilder.reset();
        }
    }
}
