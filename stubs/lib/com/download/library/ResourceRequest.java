// Stand-in for the downloader of AgentWeb (not served): one download. enqueue() fetches the URL on
// a thread of its own into the app's Download folder, retrying as set, and reports start,
// progress and the result on the main looper.
package com.download.library;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ResourceRequest {
    private final Context context;
    private final String url;
    private final Map<String, String> headers = new HashMap<>();
    private int retry = 1;
    private long blockMaxTime = 60000;

    ResourceRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public ResourceRequest quickProgress() {
        return this;
    }

    public ResourceRequest addHeader(String name, String value) {
        if (!name.isEmpty()) {
            headers.put(name, value);
        }
        return this;
    }

    /**
     * The argument is ignored, so no progress indicator appears, whereas AgentWeb's downloader
     * shows download progress in a notification when the indicator is enabled.
     */
    public ResourceRequest setEnableIndicator(boolean enableIndicator) {
        return this;
    }

    public ResourceRequest autoOpenIgnoreMD5() {
        return this;
    }

    public ResourceRequest setRetry(int retry) {
        this.retry = Math.max(1, retry);
        return this;
    }

    public ResourceRequest setBlockMaxTime(long blockMaxTime) {
        this.blockMaxTime = blockMaxTime;
        return this;
    }

    public void enqueue(DownloadListenerAdapter listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Extra extra = new Extra(url);
        new Thread(() -> {
            IOException failure = null;
            for (int attempt = 0; attempt < retry; attempt++) {
                try {
                    File file = fetch(main, listener, extra);
                    main.post(() -> listener.onResult(null, Uri.fromFile(file), url, extra));
                    return;
                } catch (IOException e) {
                    failure = e;
                }
            }
            IOException error = failure;
            main.post(() -> listener.onResult(error, null, url, extra));
        }, "download").start();
    }

    private File fetch(Handler main, DownloadListenerAdapter listener, Extra extra) throws IOException {
        long started = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout((int) blockMaxTime);
        headers.forEach(connection::setRequestProperty);
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        String disposition = connection.getHeaderField("Content-Disposition");
        String mimetype = connection.getContentType();
        long length = connection.getContentLengthLong();
        String name = disposition != null && disposition.contains("filename=")
                ? disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "")
                : Uri.parse(url).getLastPathSegment();
        File dir = new File(context.getFilesDir(), "Download");
        dir.mkdirs();
        File file = new File(dir, name == null || name.isEmpty() ? "download" : name);
        main.post(() -> listener.onStart(url, connection.getRequestProperty("User-Agent"), disposition, mimetype, length, extra));
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                long downloaded = done;
                main.post(() -> listener.onProgress(url, downloaded, length, System.currentTimeMillis() - started));
            }
        }
        return file;
    }
}
