// Device stand-in: the WebView's engine, which Robolectric leaves out. An http(s) URL is fetched on
// a thread of its own and the page's title, the history, the clients' page events and the disk
// cache (cache/webview) follow as on a device; a response that is no HTML page goes to the
// download listener, a failed connect to onReceivedError; about:blank is an empty page. Nothing is
// rendered.
package com.belmetor.squidvpn.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowWebViewHost extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    @RealObject
    private WebView webView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String[]> history = new ArrayList<>();
    private int index = -1;
    private String loading;

    /** Robolectric's loadUrl(String) comes here too. */
    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        load(url, -1);
    }

    @Implementation
    protected void reload() {
        super.reload();
        if (index >= 0) {
            load(history.get(index)[0], index);
        }
    }

    @Implementation
    protected void stopLoading() {
        // Unlike a device WebView, nothing is cancelled: the fetch thread runs on and only its
        // page result is dropped, as finish and fail ignore a URL that is no longer the one
        // loading.
        loading = null;
    }

    @Implementation
    protected String getUrl() {
        return index >= 0 ? history.get(index)[0] : null;
    }

    @Implementation
    protected String getOriginalUrl() {
        return getUrl();
    }

    @Implementation
    protected String getTitle() {
        return index >= 0 ? history.get(index)[1] : null;
    }

    @Implementation
    protected boolean canGoBack() {
        return index > 0;
    }

    @Implementation
    protected boolean canGoForward() {
        return index < history.size() - 1;
    }

    @Implementation
    protected void goBack() {
        if (canGoBack()) {
            load(history.get(index - 1)[0], index - 1);
        }
    }

    @Implementation
    protected void goForward() {
        if (canGoForward()) {
            load(history.get(index + 1)[0], index + 1);
        }
    }

    /** Loads the URL; once it is in, the history moves to the entry, or to a new one when -1. */
    private void load(String url, int entry) {
        loading = url;
        if (getWebViewClient() != null) {
            getWebViewClient().onPageStarted(webView, url, null);
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            finish(url, entry, url);
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.connect();
                String type = connection.getContentType();
                String disposition = connection.getHeaderField("Content-Disposition");
                // A device WebView also shows types such as text/plain or images inline; here any
                // type other than text/html, or a missing type, goes to the download listener.
                if (type == null || !type.startsWith("text/html") || disposition != null && disposition.startsWith("attachment")) {
                    long length = connection.getContentLengthLong();
                    connection.disconnect();
                    main.post(() -> {
                        if (getDownloadListener() != null) {
                            getDownloadListener().onDownloadStart(url, webView.getSettings().getUserAgentString(), disposition, type, length);
                        }
                    });
                    return;
                }
                byte[] page;
                try (InputStream in = connection.getInputStream()) {
                    page = in.readAllBytes();
                }
                File cache = new File(webView.getContext().getCacheDir(), "webview");
                cache.mkdirs();
                Files.write(new File(cache, Integer.toHexString(url.hashCode())).toPath(), page);
                Matcher title = TITLE.matcher(new String(page, StandardCharsets.UTF_8));
                String pageTitle = title.find() ? title.group(1).trim() : url;
                main.post(() -> finish(url, entry, pageTitle));
            } catch (Exception e) {
                main.post(() -> fail(url, e));
            }
        }, "webview-load").start();
    }

    private void finish(String url, int entry, String title) {
        if (!url.equals(loading)) {
            return;
        }
        if (entry < 0) {
            history.subList(index + 1, history.size()).clear();
            history.add(new String[]{url, title});
            index++;
        } else {
            index = entry;
        }
        if (getWebChromeClient() != null) {
            getWebChromeClient().onProgressChanged(webView, 100);
            getWebChromeClient().onReceivedTitle(webView, title);
        }
        if (getWebViewClient() != null) {
            // Back, forward and reload all pass true as isReload here, where a device passes true
            // only for a reload.
            getWebViewClient().doUpdateVisitedHistory(webView, url, entry >= 0);
            getWebViewClient().onPageFinished(webView, url);
        }
    }

    private void fail(String url, Exception e) {
        if (!url.equals(loading) || getWebViewClient() == null) {
            return;
        }
        getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        }, new WebResourceError() {
            public int getErrorCode() {
                // Every failure reports ERROR_CONNECT, whatever the exception, where a device uses
                // other codes such as ERROR_HOST_LOOKUP or ERROR_TIMEOUT.
                return android.webkit.WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return String.valueOf(e.getMessage());
            }
        });
    }
}
