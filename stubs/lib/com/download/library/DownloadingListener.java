// Stand-in for the downloader of AgentWeb (not served).
package com.download.library;

public interface DownloadingListener {
    void onProgress(String url, long downloaded, long length, long usedTime);

    /** Marks a callback that runs on the main thread. */
    @interface MainThread {
    }
}
