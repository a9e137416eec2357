// Stand-in for the downloader of AgentWeb (not served): a download's settings.
package com.download.library;

public class Extra {
    private final String url;

    Extra(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
