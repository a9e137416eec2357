// Stand-in for AgentWeb (not served): puts a real android.webkit.WebView into the given parent
// with the clients, middleware, settings, downloader and error view the builder names, and hands
// out its loader and lifecycle.
package com.just.agentweb;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class AgentWeb {
    private final WebView webView;
    private final PermissionInterceptor permissionInterceptor;

    public enum SecurityType {
        STRICT_CHECK
    }

    public static AgentBuilder with(Fragment fragment) {
        return new AgentBuilder(fragment);
    }

    private AgentWeb(AgentBuilder builder) {
        webView = builder.webView != null ? builder.webView : new WebView(builder.fragment.requireContext());
        permissionInterceptor = builder.permissionInterceptor;
        builder.parent.addView(webView, Math.min(builder.index, builder.parent.getChildCount()), builder.layoutParams);
        View errorView = builder.errorView;
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
            builder.parent.addView(errorView, new ViewGroup.LayoutParams(builder.layoutParams));
        }
        // the error view first, then the app's middleware, then the app's client
        MiddlewareWebClientBase client = new MiddlewareWebClientBase() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (errorView != null && request.isForMainFrame()) {
                    errorView.setVisibility(View.VISIBLE);
                }
                super.onReceivedError(view, request, error);
            }
        };
        if (builder.middlewareWebClient != null) {
            client.next(builder.middlewareWebClient.next(builder.webViewClient));
        } else {
            client.next(builder.webViewClient);
        }
        webView.setWebViewClient(client);
        webView.setWebChromeClient(builder.middlewareWebChrome != null
                ? builder.middlewareWebChrome.next(builder.webChromeClient) : builder.webChromeClient);
        if (builder.settings != null) {
            builder.settings.toSetting(webView);
            if (builder.settings instanceof AbsAgentWebSettings) {
                AbsAgentWebSettings settings = (AbsAgentWebSettings) builder.settings;
                settings.bindAgentWebSupport(this);
                settings.setDownloader(webView, new DefaultDownloadImpl(builder.fragment.getActivity(), webView, permissionInterceptor));
            }
        }
    }

    public WebCreator getWebCreator() {
        return () -> webView;
    }

    public UrlLoader getUrlLoader() {
        return new UrlLoader();
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    public PermissionInterceptor getPermissionInterceptor() {
        return permissionInterceptor;
    }

    public void clearWebCache() {
        webView.clearCache(true);
        webView.clearHistory();
    }

    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public interface WebCreator {
        WebView getWebView();
    }

    public class UrlLoader {
        public void loadUrl(String url) {
            webView.loadUrl(url);
        }

        public void reload() {
            webView.reload();
        }

        public void stopLoading() {
            webView.stopLoading();
        }
    }

    public class WebLifeCycle {
        public void onResume() {
            webView.onResume();
        }

        public void onPause() {
            webView.onPause();
        }

        public void onDestroy() {
            webView.destroy();
        }
    }

    public static class PreAgentWeb {
        private final AgentBuilder builder;

        PreAgentWeb(AgentBuilder builder) {
            this.builder = builder;
        }

        /**
         * Does nothing here, since all setup happens in go(), while AgentWeb does its setup in
         * ready().
         */
        public PreAgentWeb ready() {
            return this;
        }

        public AgentWeb go(String url) {
            AgentWeb agentWeb = new AgentWeb(builder);
            agentWeb.webView.loadUrl(url);
            return agentWeb;
        }
    }

    public static class AgentBuilder {
        private final Fragment fragment;
        private ViewGroup parent;
        private int index;
        private ViewGroup.LayoutParams layoutParams;
        private WebView webView;
        private IAgentWebSettings settings;
        private WebViewClient webViewClient;
        private WebChromeClient webChromeClient;
        private PermissionInterceptor permissionInterceptor;
        private View errorView;
        private MiddlewareWebChromeBase middlewareWebChrome;
        private MiddlewareWebClientBase middlewareWebClient;

        AgentBuilder(Fragment fragment) {
            this.fragment = fragment;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.index = index;
            this.layoutParams = layoutParams;
            return this;
        }

        /**
         * The color and height are ignored and no progress indicator is drawn, while AgentWeb
         * shows a progress bar with them.
         */
        public AgentBuilder useDefaultIndicator(int color, int height) {
            return this;
        }

        public AgentBuilder setWebView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public AgentBuilder setAgentWebWebSettings(IAgentWebSettings settings) {
            this.settings = settings;
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient client) {
            webViewClient = client;
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient client) {
            webChromeClient = client;
            return this;
        }

        public AgentBuilder setPermissionInterceptor(PermissionInterceptor interceptor) {
            permissionInterceptor = interceptor;
            return this;
        }

        /**
         * Ignored here, as are the UI controller, the other-page ways and the unknown-URL
         * interception below, each of which changes behavior in AgentWeb.
         */
        public AgentBuilder setSecurityType(SecurityType type) {
            return this;
        }

        public AgentBuilder setAgentWebUIController(AgentWebUIControllerImplBase controller) {
            return this;
        }

        public AgentBuilder setMainFrameErrorView(View errorView) {
            this.errorView = errorView;
            return this;
        }

        public AgentBuilder useMiddlewareWebChrome(MiddlewareWebChromeBase middleware) {
            middlewareWebChrome = middleware;
            return this;
        }

        public AgentBuilder useMiddlewareWebClient(MiddlewareWebClientBase middleware) {
            middlewareWebClient = middleware;
            return this;
        }

        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public AgentBuilder interceptUnkownUrl() {
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(this);
        }
    }
}
